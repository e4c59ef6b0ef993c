/*
 * Parses a receipts request in its constructor: GlClass and Date from the request, then one
 * XmlReceiptList per Receipt inside Receipts, each of which parses its own Items.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/*
 * An IMPORT_INVENTORY_RECEIPTS request: GlClass, Date and Receipts with one Receipt each.
 */
public class XmlInventoryReceipts
{

    private String glClass;
    private GregorianCalendar date;
    private ArrayList<XmlReceiptList> receipts = new ArrayList<XmlReceiptList>();

    public XmlInventoryReceipts(String xml)
    {
        glClass = Utility.getElement("GlClass", xml);
        date = XmlValues.toCalendar(Utility.getElement("Date", xml));
        // Only the content of Receipts is searched for Receipt elements, and the receipts are kept
        // in document order.
        for (Object receiptXml : Utility.getElementList("Receipt", Utility.getElement("Receipts", xml))) {
            receipts.add(new XmlReceiptList((String) receiptXml));
        }
    }

    public String getGlClass()
    {
        return glClass;
    }

    public GregorianCalendar getDate()
    {
        return date;
    }

    public ArrayList<XmlReceiptList> getReceipts()
    {
        return receipts;
    }
}
