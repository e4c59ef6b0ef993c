/*
 * Holds one Adjustment fragment parsed in the constructor; XmlInventoryAdjustments builds one per
 * Adjustment element, and the values are read-only afterwards.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * One item's adjustment; SerialNumbers holds the serial numbers as a bracket list "[a][b]", or "".
 */
public class XmlInventoryAdjustment
{

    private String itemId;
    private double quantity;
    private double cost;
    private String serialNumbers;

    public XmlInventoryAdjustment(String xml)
    {
        itemId = Utility.getElement("ItemId", xml);
        quantity = Utility.getDoubleElement("Quantity", xml);
        cost = Utility.getDoubleElement("Cost", xml);
        // Kept as raw text; the bracket list is not split into single serial numbers here.
        serialNumbers = Utility.getElement("SerialNumbers", xml);
    }

    public String getItemId()
    {
        return itemId;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public double getCost()
    {
        return cost;
    }

    public String getSerialNumbers()
    {
        return serialNumbers;
    }
}
