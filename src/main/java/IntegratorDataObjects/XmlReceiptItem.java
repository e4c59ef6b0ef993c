/*
 * Parses one Item fragment of a receipt in its constructor; XmlReceiptList creates one per Item in
 * its Items element, and the values are read-only afterwards.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * One received item; SerialNumber holds the serial numbers as a bracket list "[a][b]", or "".
 */
public class XmlReceiptItem
{

    private String itemId;
    private String description;
    private String glAccount;
    private double cost;
    private double quantity;
    private String serialNumber;

    public XmlReceiptItem(String xml)
    {
        itemId = Utility.getElement("ItemId", xml);
        description = Utility.getElement("Description", xml);
        glAccount = Utility.getElement("GlAccount", xml);
        // Cost and quantity are separate doubles; nothing here multiplies them into a line amount.
        cost = Utility.getDoubleElement("Cost", xml);
        quantity = Utility.getDoubleElement("Quantity", xml);
        // Kept as raw text; the bracket list is not split into single serial numbers here.
        serialNumber = Utility.getElement("SerialNumber", xml);
    }

    public String getItemId()
    {
        return itemId;
    }

    public String getDescription()
    {
        return description;
    }

    public String getGlAccount()
    {
        return glAccount;
    }

    public double getCost()
    {
        return cost;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }
}
