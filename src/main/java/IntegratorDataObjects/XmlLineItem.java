/*
 * Parses one LineItem fragment in its constructor; XmlInvoice builds one per LineItem element. The
 * accounting reference is the only value with a setter, so code holding the line can replace it
 * after parsing. Every other value is read-only once constructed.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * One line of an invoice. ItemAccountingRef is "" for an item not yet in Sage 50.
 */
public class XmlLineItem
{

    private String item;
    private String itemAccountingRef;
    private String description;
    private String itemType;
    private String sku;
    private String serialNumber;
    private String salesAccount;
    private String taxCode;
    /**
     * Amounts are doubles, each parsed on its own: nothing here checks that lineTotal equals
     * quantity times price or relates price to listPrice, so each is used as sent.
     */
    private double quantity;
    private double price;
    private double listPrice;
    private double lineTotal;
    /**
     * The two VAT amounts are read from separate elements, Vat1 and Vat2, and neither is derived
     * from the other or from lineTotal.
     */
    private double vat1;
    private double vat2;
    private boolean stock;
    private boolean taxable;

    public XmlLineItem(String xml)
    {
        item = Utility.getElement("Item", xml);
        itemAccountingRef = Utility.getElement("ItemAccountingRef", xml);
        description = Utility.getElement("Description", xml);
        itemType = Utility.getElement("ItemType", xml);
        sku = Utility.getElement("Sku", xml);
        // One SerialNumber string per line, kept as raw text.
        serialNumber = Utility.getElement("SerialNumber", xml);
        salesAccount = Utility.getElement("SalesAccount", xml);
        taxCode = Utility.getElement("TaxCode", xml);
        quantity = Utility.getDoubleElement("Quantity", xml);
        price = Utility.getDoubleElement("Price", xml);
        listPrice = Utility.getDoubleElement("ListPrice", xml);
        lineTotal = Utility.getDoubleElement("LineTotal", xml);
        vat1 = Utility.getDoubleElement("Vat1", xml);
        vat2 = Utility.getDoubleElement("Vat2", xml);
        // Both flags are read by Utility.getBooleanElement, the same way CreditMemo is read on the
        // invoice.
        stock = Utility.getBooleanElement("Stock", xml);
        taxable = Utility.getBooleanElement("Taxable", xml);
    }

    public String getItem()
    {
        return item;
    }

    public String getItemAccountingRef()
    {
        return itemAccountingRef;
    }

    /**
     * The only mutator: it replaces the parsed ItemAccountingRef and leaves every other field as
     * parsed.
     */
    public void setItemAccountingRef(String itemAccountingRef)
    {
        this.itemAccountingRef = itemAccountingRef;
    }

    public String getDescription()
    {
        return description;
    }

    public String getItemType()
    {
        return itemType;
    }

    public String getSku()
    {
        return sku;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getSalesAccount()
    {
        return salesAccount;
    }

    public String getTaxCode()
    {
        return taxCode;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public double getPrice()
    {
        return price;
    }

    public double getListPrice()
    {
        return listPrice;
    }

    public double getLineTotal()
    {
        return lineTotal;
    }

    public double getVat1()
    {
        return vat1;
    }

    public double getVat2()
    {
        return vat2;
    }

    public boolean isStock()
    {
        return stock;
    }

    public boolean isTaxable()
    {
        return taxable;
    }
}
