/*
 * Parses one Invoice fragment into its header values and child objects during construction,
 * handing Customer, Tendering, each LineItem and each Tax to their own classes. XmlInvoices
 * creates one per Invoice element. Afterwards the getters hand out the same lists and objects. The
 * constructor may leave only one child object null: the customer.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/*
 * One invoice of a sales request: its header, Customer (absent for a walk-in sale), Tendering,
 * LineItems and Taxes.
 */
public class XmlInvoice
{

    private String zTill;
    private int zSequence;
    private long invoiceNumber;
    private GregorianCalendar dateInvoiced;
    private Timestamp dateDue;
    private Timestamp discountDue;
    private boolean creditMemo;
    private XmlCustomer customer;
    private XmlTendering tendering;
    private ArrayList<XmlLineItem> lineItems = new ArrayList<XmlLineItem>();
    private List<XmlTax> taxes = new ArrayList<XmlTax>();

    public XmlInvoice(String xml)
    {
        zTill = Utility.getElement("zTill", xml);
        zSequence = Utility.getIntElement("zSequence", xml);
        // The invoice number is converted to a long by XmlValues.toLong, while zSequence is read
        // as an int by Utility.
        invoiceNumber = XmlValues.toLong(Utility.getElement("InvoiceNumber", xml));
        dateInvoiced = XmlValues.toCalendar(Utility.getElement("DateInvoiced", xml));
        // The two due dates are kept as java.sql.Timestamp, unlike DateInvoiced, which is a
        // GregorianCalendar.
        dateDue = XmlValues.toTimestamp(Utility.getElement("DateDue", xml));
        discountDue = XmlValues.toTimestamp(Utility.getElement("DiscountDue", xml));
        creditMemo = Utility.getBooleanElement("CreditMemo", xml);
        String customerXml = Utility.getElement("Customer", xml);
        // A blank or whitespace-only Customer fragment leaves customer null, so callers must check
        // getCustomer for null before using it.
        if (!customerXml.trim().isEmpty()) {
            customer = new XmlCustomer(customerXml);
        }
        // Tendering is built unconditionally, so getTendering never returns null.
        tendering = new XmlTendering(Utility.getElement("Tendering", xml));
        // LineItem and Tax elements are looked up inside their LineItems and Taxes wrappers; both
        // lists keep document order.
        for (Object lineItemXml : Utility.getElementList("LineItem", Utility.getElement("LineItems", xml))) {
            lineItems.add(new XmlLineItem((String) lineItemXml));
        }
        for (Object taxXml : Utility.getElementList("Tax", Utility.getElement("Taxes", xml))) {
            taxes.add(new XmlTax((String) taxXml));
        }
    }

    public String getZTill()
    {
        return zTill;
    }

    public int getZSequence()
    {
        return zSequence;
    }

    public long getInvoiceNumber()
    {
        return invoiceNumber;
    }

    public GregorianCalendar getDateInvoiced()
    {
        return dateInvoiced;
    }

    public Timestamp getDateDue()
    {
        return dateDue;
    }

    public Timestamp getDiscountDue()
    {
        return discountDue;
    }

    public boolean isCreditMemo()
    {
        return creditMemo;
    }

    public XmlCustomer getCustomer()
    {
        return customer;
    }

    public XmlTendering getTendering()
    {
        return tendering;
    }

    public ArrayList<XmlLineItem> getLineItems()
    {
        return lineItems;
    }

    public List<XmlTax> getTaxes()
    {
        return taxes;
    }
}
