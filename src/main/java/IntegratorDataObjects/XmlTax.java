package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * One tax authority's part of a sale, or of a tax code when the codes are listed.
 * The amount is written as TaxAmount: an element Tax inside the element Tax could not be read.
 */
public class XmlTax
{

    private String taxingAuthorityCode;
    private double tax;
    private double rate;
    private String glAccountNumber;
    private String taxCode;

    public XmlTax(String taxingAuthorityCode, double tax, double rate, String glAccountNumber, String taxCode)
    {
        this.taxingAuthorityCode = taxingAuthorityCode;
        this.tax = tax;
        this.rate = rate;
        this.glAccountNumber = glAccountNumber;
        this.taxCode = taxCode;
    }

    public XmlTax(String xml)
    {
        this(Utility.getElement("TaxingAuthorityCode", xml), Utility.getDoubleElement("TaxAmount", xml),
                Utility.getDoubleElement("Rate", xml), Utility.getElement("GlAccountNumber", xml),
                Utility.getElement("TaxCode", xml));
    }

    public String getTaxingAuthorityCode()
    {
        return taxingAuthorityCode;
    }

    public double getTax()
    {
        return tax;
    }

    public String getGlAccountNumber()
    {
        return glAccountNumber;
    }

    /**
     * Returns the Tax element; withHeader puts the XML declaration before it (false for a fragment
     * that goes inside another document).
     */
    public String toXml(boolean withHeader)
    {
        StringBuilder xml = new StringBuilder(withHeader ? XmlValues.HEADER : "");
        xml.append("<Tax>");
        XmlValues.append(xml, "TaxingAuthorityCode", taxingAuthorityCode);
        XmlValues.append(xml, "TaxAmount", tax);
        XmlValues.append(xml, "Rate", rate);
        XmlValues.append(xml, "GlAccountNumber", glAccountNumber);
        XmlValues.append(xml, "TaxCode", taxCode);
        xml.append("</Tax>\r\n");
        return xml.toString();
    }
}
