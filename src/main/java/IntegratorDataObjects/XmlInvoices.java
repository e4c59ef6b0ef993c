/*
 * Reads the shared GlDepartment and CashAccount, then builds one XmlInvoice per Invoice element,
 * in document order.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.List;

/*
 * The Invoices of a sales request: GlDepartment, CashAccount and one Invoice each.
 */
public class XmlInvoices
{

    private String glDepartment;
    private String cashAccount;
    private List<XmlInvoice> invoices = new ArrayList<XmlInvoice>();

    public XmlInvoices(String xml)
    {
        glDepartment = Utility.getElement("GlDepartment", xml);
        cashAccount = Utility.getElement("CashAccount", xml);
        // Unlike the other lists, Invoice elements are taken from the whole fragment given, which
        // XmlSales supplies as the content of Invoices.
        for (Object invoiceXml : Utility.getElementList("Invoice", xml)) {
            invoices.add(new XmlInvoice((String) invoiceXml));
        }
    }

    public String getGlDepartment()
    {
        return glDepartment;
    }

    public String getCashAccount()
    {
        return cashAccount;
    }

    public List<XmlInvoice> getInvoices()
    {
        return invoices;
    }
}
