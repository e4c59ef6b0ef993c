package IntegratorDataObjects;

import java.util.ArrayList;
import java.util.List;

/*
 * The customers the adapter sends to the Integrator: Customers with one Customer each.
 */
public class XmlARCustomers
{

    private List<XmlCustomer> customers = new ArrayList<XmlCustomer>();

    public void setCustomers(List<XmlCustomer> customers)
    {
        this.customers = customers;
    }

    /**
     * Returns the Customers element; withHeader puts the XML declaration before it (false for a
     * fragment that goes inside a response).
     */
    public String toXml(boolean withHeader)
    {
        StringBuilder xml = new StringBuilder(withHeader ? XmlValues.HEADER : "");
        xml.append("<Customers>\r\n");
        for (XmlCustomer customer : customers) {
            xml.append(customer.toXml());
        }
        xml.append("</Customers>\r\n");
        return xml.toString();
    }
}
