/*
 * Holds the data for one item line. SalesSummary creates a node for the first line with a given
 * item code, sales account and taxability, then adds each later matching line's quantity and total
 * to it.
 */
package ApAdapterLive;

import java.util.GregorianCalendar;

/*
 * One item line of a sales summary: an item sold to one account, taxable or not.
 */
public class ItemNode
{

    /**
     * The date, description, serial number, VAT values and item type all come from the line that
     * created the node.
     */
    public GregorianCalendar date;

    public String code;

    public String description;

    public double quantity;

    public double total;

    public String salesAccount;

    public boolean taxable;

    public String serialNumber;

    public double vat1;

    public double vat2;

    public String itemType;

    public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total,
            String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2, String itemType)
    {
        this.date = date;
        this.code = code;
        this.description = description;
        this.quantity = quantity;
        this.total = total;
        this.salesAccount = salesAccount;
        this.taxable = taxable;
        this.serialNumber = serialNumber;
        this.vat1 = vat1;
        this.vat2 = vat2;
        this.itemType = itemType;
    }
}
