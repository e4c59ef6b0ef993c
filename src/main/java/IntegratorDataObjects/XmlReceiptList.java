/*
 * Parses one Receipt fragment: its vendor and purchase order, then one XmlReceiptItem per Item
 * inside Items, in document order. XmlInventoryReceipts builds one per Receipt element.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.List;

/*
 * One receipt of goods: VendorId, PurchaseOrder and Items with one Item each.
 */
public class XmlReceiptList
{

    private String vendorId;
    private String purchaseOrder;
    private List<XmlReceiptItem> items = new ArrayList<XmlReceiptItem>();

    public XmlReceiptList(String xml)
    {
        vendorId = Utility.getElement("VendorId", xml);
        purchaseOrder = Utility.getElement("PurchaseOrder", xml);
        // Item elements are looked up only within Items, so the lookup stays inside this receipt's
        // item list.
        for (Object itemXml : Utility.getElementList("Item", Utility.getElement("Items", xml))) {
            items.add(new XmlReceiptItem((String) itemXml));
        }
    }

    public String getVendorId()
    {
        return vendorId;
    }

    public String getPurchaseOrder()
    {
        return purchaseOrder;
    }

    public List<XmlReceiptItem> getItems()
    {
        return items;
    }
}
