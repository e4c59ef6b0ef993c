/*
 * Parses one Tender fragment in its constructor and afterwards only exposes the values;
 * XmlTendering creates one per Tender element.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * One payment of an invoice; AccountsReceivable marks a charge to the customer's account.
 */
public class XmlTender
{

    private String tenderCode;
    private String tenderDescription;
    private String glAccountNumber;
    private double amount;
    private boolean accountsReceivable;

    public XmlTender(String xml)
    {
        tenderCode = Utility.getElement("TenderCode", xml);
        tenderDescription = Utility.getElement("TenderDescription", xml);
        glAccountNumber = Utility.getElement("GlAccountNumber", xml);
        // A double read as sent; its sign is not checked, so a negative amount passes through
        // unchanged.
        amount = Utility.getDoubleElement("Amount", xml);
        // Each Tender carries its own flag, so a single invoice can mix account charges with other
        // payments.
        accountsReceivable = Utility.getBooleanElement("AccountsReceivable", xml);
    }

    public String getTenderCode()
    {
        return tenderCode;
    }

    public String getTenderDescription()
    {
        return tenderDescription;
    }

    public String getGlAccountNumber()
    {
        return glAccountNumber;
    }

    public double getAmount()
    {
        return amount;
    }

    public boolean isAccountsReceivable()
    {
        return accountsReceivable;
    }
}
