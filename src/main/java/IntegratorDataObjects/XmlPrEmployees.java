package IntegratorDataObjects;

import java.util.ArrayList;
import java.util.List;

/*
 * The employees the adapter sends to the Integrator: Employees with one Employee each.
 */
public class XmlPrEmployees
{

    private List<XmlEmployee> employees = new ArrayList<XmlEmployee>();

    public void setEmployees(List<XmlEmployee> employees)
    {
        this.employees = employees;
    }

    public String toXml()
    {
        StringBuilder xml = new StringBuilder("<Employees>\r\n");
        for (XmlEmployee employee : employees) {
            xml.append(employee.toXml());
        }
        xml.append("</Employees>\r\n");
        return xml.toString();
    }
}
