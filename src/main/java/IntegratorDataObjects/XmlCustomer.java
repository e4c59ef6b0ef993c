/*
 * Moves one customer's fields between XML text and objects. The string constructor reads each
 * field from the first element with that name through Utility, while the full constructor and the
 * setters fill fields from other sources. toXml writes every field back out as child elements in a
 * fixed order, and XmlARCustomers calls it for each customer in its list. Apart from parsing
 * numbers and booleans from XML, values are neither checked nor converted.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * A customer: read from an invoice's Customer element, or filled from Sage 50 (CSV export or database)
 * and written as a Customer element of XmlARCustomers. Text values are never null.
 * AccountingRef is the customer's GUID in Sage 50, "" when not yet there.
 */
public class XmlCustomer
{

    /**
     * Text fields get their initial value here, so after the no-argument or XML constructor no
     * text field is null.
     */
    private String customerId = "";
    private String accountingRef = "";
    /**
     * Both flags are false unless set; read from XML, only the text true, in any case and with
     * surrounding spaces, makes them true, so 1 or yes give false.
     */
    private boolean active;
    private boolean taxable;
    private String customerName = "";
    private String customerCompanyName = "";
    private String customerContact = "";
    private String customerFirstName = "";
    private String customerMiddleName = "";
    private String customerLastName = "";
    private String customerAddress1 = "";
    private String customerAddress2 = "";
    private String customerCity = "";
    private String customerState = "";
    private String customerZip = "";
    private String customerCountry = "";
    private String customerType = "";
    private String customerPhone = "";
    private String customerFax = "";
    private String customerEmail = "";
    /**
     * Numeric fields start at 0, which is also what the XML constructor stores for a missing or
     * unparsable element.
     */
    private int customerPriceLevel;
    private double customerCreditLimit;
    private String customerTaxCode = "";
    /**
     * Balance, due days, discount days and discount percent are not parameters of the full
     * constructor; there they stay 0 until their setters are called.
     */
    private double customerBalance;
    private int customerDueDays;
    private int customerDiscountDays;
    private double customerDiscountPercent;

    /**
     * Leaves every field at its initial value, for callers that fill it field by field through the
     * setters.
     */
    public XmlCustomer()
    {
    }

    /**
     * Takes 23 values in the order the fields are declared and stores them as given, without
     * trimming.
     */
    public XmlCustomer(String customerId, String accountingRef, boolean active, boolean taxable,
            String customerName, String customerCompanyName, String customerContact, String customerFirstName,
            String customerMiddleName, String customerLastName, String customerAddress1, String customerAddress2,
            String customerCity, String customerState, String customerZip, String customerCountry,
            String customerType, String customerPhone, String customerFax, String customerEmail,
            int customerPriceLevel, double customerCreditLimit, String customerTaxCode)
    {
        this.customerId = customerId;
        this.accountingRef = accountingRef;
        this.active = active;
        this.taxable = taxable;
        this.customerName = customerName;
        this.customerCompanyName = customerCompanyName;
        this.customerContact = customerContact;
        this.customerFirstName = customerFirstName;
        this.customerMiddleName = customerMiddleName;
        this.customerLastName = customerLastName;
        this.customerAddress1 = customerAddress1;
        this.customerAddress2 = customerAddress2;
        this.customerCity = customerCity;
        this.customerState = customerState;
        this.customerZip = customerZip;
        this.customerCountry = customerCountry;
        this.customerType = customerType;
        this.customerPhone = customerPhone;
        this.customerFax = customerFax;
        this.customerEmail = customerEmail;
        this.customerPriceLevel = customerPriceLevel;
        this.customerCreditLimit = customerCreditLimit;
        this.customerTaxCode = customerTaxCode;
    }

    /**
     * Each lookup scans the whole passed text for the first element with that name, matching the
     * name without regard to case, so the text must hold a single Customer element. Values are
     * kept exactly as found between the tags: untrimmed, with XML entities left as written.
     */
    public XmlCustomer(String xml)
    {
        // A missing element gives "" rather than null, and so does a null xml.
        customerId = Utility.getElement("CustomerId", xml);
        accountingRef = Utility.getElement("AccountingRef", xml);
        active = Utility.getBooleanElement("Active", xml);
        taxable = Utility.getBooleanElement("Taxable", xml);
        customerName = Utility.getElement("CustomerName", xml);
        customerCompanyName = Utility.getElement("CustomerCompanyName", xml);
        customerContact = Utility.getElement("CustomerContact", xml);
        customerFirstName = Utility.getElement("CustomerFirstName", xml);
        customerMiddleName = Utility.getElement("CustomerMiddleName", xml);
        customerLastName = Utility.getElement("CustomerLastName", xml);
        customerAddress1 = Utility.getElement("CustomerAddress1", xml);
        customerAddress2 = Utility.getElement("CustomerAddress2", xml);
        customerCity = Utility.getElement("CustomerCity", xml);
        customerState = Utility.getElement("CustomerState", xml);
        customerZip = Utility.getElement("CustomerZip", xml);
        customerCountry = Utility.getElement("CustomerCountry", xml);
        customerType = Utility.getElement("CustomerType", xml);
        customerPhone = Utility.getElement("CustomerPhone", xml);
        customerFax = Utility.getElement("CustomerFax", xml);
        customerEmail = Utility.getElement("CustomerEmail", xml);
        // Numbers are trimmed before parsing, and anything that fails to parse gives 0: " 30 "
        // gives 30, but "2.0" in this int field gives 0.
        customerPriceLevel = Utility.getIntElement("CustomerPriceLevel", xml);
        customerCreditLimit = Utility.getDoubleElement("CustomerCreditLimit", xml);
        customerTaxCode = Utility.getElement("CustomerTaxCode", xml);
        customerBalance = Utility.getDoubleElement("CustomerBalance", xml);
        customerDueDays = Utility.getIntElement("CustomerDueDays", xml);
        customerDiscountDays = Utility.getIntElement("CustomerDiscountDays", xml);
        customerDiscountPercent = Utility.getDoubleElement("CustomerDiscountPercent", xml);
    }

    /**
     * Not every field has a getter: in this class, active, taxable, the first, middle and last
     * names, country, balance, due days, discount days and discount percent are read only by
     * toXml.
     */
    public String getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId(String customerId)
    {
        this.customerId = customerId;
    }

    public String getAccountingRef()
    {
        return accountingRef;
    }

    public void setAccountingRef(String accountingRef)
    {
        this.accountingRef = accountingRef;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setTaxable(boolean taxable)
    {
        this.taxable = taxable;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public String getCustomerCompanyName()
    {
        return customerCompanyName;
    }

    public void setCustomerCompanyName(String customerCompanyName)
    {
        this.customerCompanyName = customerCompanyName;
    }

    public String getCustomerContact()
    {
        return customerContact;
    }

    public void setCustomerContact(String customerContact)
    {
        this.customerContact = customerContact;
    }

    public void setCustomerFirstName(String customerFirstName)
    {
        this.customerFirstName = customerFirstName;
    }

    public void setCustomerMiddleName(String customerMiddleName)
    {
        this.customerMiddleName = customerMiddleName;
    }

    public void setCustomerLastName(String customerLastName)
    {
        this.customerLastName = customerLastName;
    }

    public String getCustomerAddress1()
    {
        return customerAddress1;
    }

    public void setCustomerAddress1(String customerAddress1)
    {
        this.customerAddress1 = customerAddress1;
    }

    public String getCustomerAddress2()
    {
        return customerAddress2;
    }

    public void setCustomerAddress2(String customerAddress2)
    {
        this.customerAddress2 = customerAddress2;
    }

    public String getCustomerCity()
    {
        return customerCity;
    }

    public void setCustomerCity(String customerCity)
    {
        this.customerCity = customerCity;
    }

    public String getCustomerState()
    {
        return customerState;
    }

    public void setCustomerState(String customerState)
    {
        this.customerState = customerState;
    }

    public String getCustomerZip()
    {
        return customerZip;
    }

    public void setCustomerZip(String customerZip)
    {
        this.customerZip = customerZip;
    }

    public void setCustomerCountry(String customerCountry)
    {
        this.customerCountry = customerCountry;
    }

    public String getCustomerType()
    {
        return customerType;
    }

    public void setCustomerType(String customerType)
    {
        this.customerType = customerType;
    }

    public String getCustomerPhone()
    {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone)
    {
        this.customerPhone = customerPhone;
    }

    public String getCustomerFax()
    {
        return customerFax;
    }

    public void setCustomerFax(String customerFax)
    {
        this.customerFax = customerFax;
    }

    public String getCustomerEmail()
    {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail)
    {
        this.customerEmail = customerEmail;
    }

    public int getCustomerPriceLevel()
    {
        return customerPriceLevel;
    }

    public void setCustomerPriceLevel(int customerPriceLevel)
    {
        this.customerPriceLevel = customerPriceLevel;
    }

    public double getCustomerCreditLimit()
    {
        return customerCreditLimit;
    }

    public void setCustomerCreditLimit(double customerCreditLimit)
    {
        this.customerCreditLimit = customerCreditLimit;
    }

    public String getCustomerTaxCode()
    {
        return customerTaxCode;
    }

    public void setCustomerTaxCode(String customerTaxCode)
    {
        this.customerTaxCode = customerTaxCode;
    }

    public void setCustomerBalance(double customerBalance)
    {
        this.customerBalance = customerBalance;
    }

    public void setCustomerDueDays(int customerDueDays)
    {
        this.customerDueDays = customerDueDays;
    }

    public void setCustomerDiscountDays(int customerDiscountDays)
    {
        this.customerDiscountDays = customerDiscountDays;
    }

    public void setCustomerDiscountPercent(double customerDiscountPercent)
    {
        this.customerDiscountPercent = customerDiscountPercent;
    }

    /**
     * Package-private; XmlARCustomers.toXml calls it for each customer. It writes the child
     * elements in a fixed order with no separators between them, using the same element names the
     * XML constructor reads; how each value is formatted is left to XmlValues.append.
     */
    String toXml()
    {
        StringBuilder xml = new StringBuilder("<Customer>");
        XmlValues.append(xml, "CustomerId", customerId);
        XmlValues.append(xml, "AccountingRef", accountingRef);
        XmlValues.append(xml, "Active", active);
        XmlValues.append(xml, "Taxable", taxable);
        XmlValues.append(xml, "CustomerName", customerName);
        XmlValues.append(xml, "CustomerCompanyName", customerCompanyName);
        XmlValues.append(xml, "CustomerContact", customerContact);
        XmlValues.append(xml, "CustomerFirstName", customerFirstName);
        XmlValues.append(xml, "CustomerMiddleName", customerMiddleName);
        XmlValues.append(xml, "CustomerLastName", customerLastName);
        XmlValues.append(xml, "CustomerAddress1", customerAddress1);
        XmlValues.append(xml, "CustomerAddress2", customerAddress2);
        XmlValues.append(xml, "CustomerCity", customerCity);
        XmlValues.append(xml, "CustomerState", customerState);
        XmlValues.append(xml, "CustomerZip", customerZip);
        XmlValues.append(xml, "CustomerCountry", customerCountry);
        XmlValues.append(xml, "CustomerType", customerType);
        XmlValues.append(xml, "CustomerPhone", customerPhone);
        XmlValues.append(xml, "CustomerFax", customerFax);
        XmlValues.append(xml, "CustomerEmail", customerEmail);
        XmlValues.append(xml, "CustomerPriceLevel", customerPriceLevel);
        XmlValues.append(xml, "CustomerCreditLimit", customerCreditLimit);
        XmlValues.append(xml, "CustomerTaxCode", customerTaxCode);
        XmlValues.append(xml, "CustomerBalance", customerBalance);
        XmlValues.append(xml, "CustomerDueDays", customerDueDays);
        XmlValues.append(xml, "CustomerDiscountDays", customerDiscountDays);
        XmlValues.append(xml, "CustomerDiscountPercent", customerDiscountPercent);
        // The CRLF after each closing tag puts one customer per line inside the Customers element.
        xml.append("</Customer>\r\n");
        return xml.toString();
    }
}
