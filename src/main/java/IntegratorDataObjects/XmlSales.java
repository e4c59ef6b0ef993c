package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.regex.Pattern;

/*
 * A sales request (IMPORT_SALES, IMPORT_LIVE_SALES, IMPORT_ITEMS): the batch's TaxCode and its Invoices.
 */
public class XmlSales
{

    private String taxCode;
    private XmlInvoices invoices;

    public XmlSales(String xml)
    {
        String invoicesXml = Utility.getElement("Invoices", xml);
        invoices = new XmlInvoices(invoicesXml);
        // the batch's own TaxCode, not one of a line item or tax
        String outside = Pattern.compile("<Invoices(\\s[^>]*)?>.*?</Invoices\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml == null ? "" : xml).replaceAll("");
        taxCode = Utility.getElement("TaxCode", outside);
        if (taxCode.isEmpty()) {
            taxCode = null;
        }
    }

    /**
     * Returns the batch's sales tax code, null when the request has none (each line's code is used).
     */
    public String getTaxCode()
    {
        return taxCode;
    }

    public XmlInvoices getInvoices()
    {
        return invoices;
    }
}
