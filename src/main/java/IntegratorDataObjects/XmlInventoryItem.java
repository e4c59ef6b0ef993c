/*
 * Collects one item's values through setters and turns them into an Item element with toXml, which
 * XmlInventory calls for each item in its list before wrapping the results in Items. Strings and
 * prices are objects that stay null until set. The four flags are primitives that start as false,
 * so toXml always has a value for Active, IsStock, Scale and Discountable, even when no setter
 * ran.
 */
package IntegratorDataObjects;

import java.math.BigDecimal;

/*
 * An item the adapter sends to the Integrator, filled from Sage 50 (CSV export or database).
 * A value that was never set (e.g. the prices and accounts of an excluded item class) is left out
 * of the Item element.
 */
public class XmlInventoryItem
{

    /**
     * Only itemId has a getter, so it is the one value other code can read back; every other field
     * is write-only until toXml.
     */
    private String itemId;
    private String itemName;
    private String accountingRef;
    private boolean active;
    private boolean isStock;
    private String itemClass;
    private String itemType;
    private String itemDescription;
    private String itemSalesDescription;
    /**
     * Five price tiers are held as BigDecimal and passed to toXml as given, without rounding or
     * scaling here.
     */
    private BigDecimal itemSalesPrice1;
    private BigDecimal itemSalesPrice2;
    private BigDecimal itemSalesPrice3;
    private BigDecimal itemSalesPrice4;
    private BigDecimal itemSalesPrice5;
    private String unitOfMeasure;
    private boolean scale;
    private boolean discountable;
    private String itemGLSalesAccount;
    private String itemGLInventoryAccount;
    private String itemGLCOGSAccount;
    /**
     * No setter checks the sign, so a negative cost or quantity on hand goes into the XML as
     * given.
     */
    private BigDecimal lastUnitCost;
    private BigDecimal quantityOnHand;
    private String itemTaxType;
    private String location;
    private String vendor;
    private String vendorName;
    private String choiceGroup;
    private String manufacturerPartNumber;
    private String productCategory;

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public void setAccountingRef(String accountingRef)
    {
        this.accountingRef = accountingRef;
    }

    /**
     * A plain assignment; calling a setter twice keeps only the last value.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setIsStock(boolean isStock)
    {
        this.isStock = isStock;
    }

    public void setItemClass(String itemClass)
    {
        this.itemClass = itemClass;
    }

    public void setItemType(String itemType)
    {
        this.itemType = itemType;
    }

    public void setItemDescription(String itemDescription)
    {
        this.itemDescription = itemDescription;
    }

    public void setItemSalesDescription(String itemSalesDescription)
    {
        this.itemSalesDescription = itemSalesDescription;
    }

    public void setItemSalesPrice1(BigDecimal itemSalesPrice1)
    {
        this.itemSalesPrice1 = itemSalesPrice1;
    }

    public void setItemSalesPrice2(BigDecimal itemSalesPrice2)
    {
        this.itemSalesPrice2 = itemSalesPrice2;
    }

    public void setItemSalesPrice3(BigDecimal itemSalesPrice3)
    {
        this.itemSalesPrice3 = itemSalesPrice3;
    }

    public void setItemSalesPrice4(BigDecimal itemSalesPrice4)
    {
        this.itemSalesPrice4 = itemSalesPrice4;
    }

    public void setItemSalesPrice5(BigDecimal itemSalesPrice5)
    {
        this.itemSalesPrice5 = itemSalesPrice5;
    }

    public void setUnitOfMeasure(String unitOfMeasure)
    {
        this.unitOfMeasure = unitOfMeasure;
    }

    public void setScale(boolean scale)
    {
        this.scale = scale;
    }

    public void setDiscountable(boolean discountable)
    {
        this.discountable = discountable;
    }

    public void setItemGLSalesAccount(String itemGLSalesAccount)
    {
        this.itemGLSalesAccount = itemGLSalesAccount;
    }

    public void setItemGLInventoryAccount(String itemGLInventoryAccount)
    {
        this.itemGLInventoryAccount = itemGLInventoryAccount;
    }

    public void setItemGLCOGSAccount(String itemGLCOGSAccount)
    {
        this.itemGLCOGSAccount = itemGLCOGSAccount;
    }

    public void setLastUnitCost(BigDecimal lastUnitCost)
    {
        this.lastUnitCost = lastUnitCost;
    }

    public void setQuantityOnHand(BigDecimal quantityOnHand)
    {
        this.quantityOnHand = quantityOnHand;
    }

    public void setItemTaxType(String itemTaxType)
    {
        this.itemTaxType = itemTaxType;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public void setVendorName(String vendorName)
    {
        this.vendorName = vendorName;
    }

    public void setChoiceGroup(String choiceGroup)
    {
        this.choiceGroup = choiceGroup;
    }

    /**
     * The setter name starts with a lower-case m, so callers must use setmanufacturerPartNumber,
     * while toXml writes the element as ManufacturerPartNumber.
     */
    public void setmanufacturerPartNumber(String manufacturerPartNumber)
    {
        this.manufacturerPartNumber = manufacturerPartNumber;
    }

    public void setProductCategory(String productCategory)
    {
        this.productCategory = productCategory;
    }

    /**
     * Package-private and called from XmlInventory.toXml. Writes the elements in the same order as
     * the fields, ItemId first and ProductCategory last, and ends with CRLF so each item
     * concatenated into Items sits on its own line.
     */
    String toXml()
    {
        StringBuilder xml = new StringBuilder("<Item>");
        XmlValues.append(xml, "ItemId", itemId);
        XmlValues.append(xml, "ItemName", itemName);
        XmlValues.append(xml, "AccountingRef", accountingRef);
        // Active, IsStock, Scale and Discountable come from primitives and so are always written,
        // as false when their setters never ran.
        XmlValues.append(xml, "Active", active);
        XmlValues.append(xml, "IsStock", isStock);
        XmlValues.append(xml, "ItemClass", itemClass);
        XmlValues.append(xml, "ItemType", itemType);
        XmlValues.append(xml, "ItemDescription", itemDescription);
        XmlValues.append(xml, "ItemSalesDescription", itemSalesDescription);
        // The five prices are passed in tier order, 1 to 5, each under its own element name.
        XmlValues.append(xml, "ItemSalesPrice1", itemSalesPrice1);
        XmlValues.append(xml, "ItemSalesPrice2", itemSalesPrice2);
        XmlValues.append(xml, "ItemSalesPrice3", itemSalesPrice3);
        XmlValues.append(xml, "ItemSalesPrice4", itemSalesPrice4);
        XmlValues.append(xml, "ItemSalesPrice5", itemSalesPrice5);
        XmlValues.append(xml, "UnitOfMeasure", unitOfMeasure);
        XmlValues.append(xml, "Scale", scale);
        XmlValues.append(xml, "Discountable", discountable);
        XmlValues.append(xml, "ItemGLSalesAccount", itemGLSalesAccount);
        XmlValues.append(xml, "ItemGLInventoryAccount", itemGLInventoryAccount);
        XmlValues.append(xml, "ItemGLCOGSAccount", itemGLCOGSAccount);
        XmlValues.append(xml, "LastUnitCost", lastUnitCost);
        XmlValues.append(xml, "QuantityOnHand", quantityOnHand);
        XmlValues.append(xml, "ItemTaxType", itemTaxType);
        XmlValues.append(xml, "Location", location);
        XmlValues.append(xml, "Vendor", vendor);
        XmlValues.append(xml, "VendorName", vendorName);
        XmlValues.append(xml, "ChoiceGroup", choiceGroup);
        XmlValues.append(xml, "ManufacturerPartNumber", manufacturerPartNumber);
        XmlValues.append(xml, "ProductCategory", productCategory);
        xml.append("</Item>\r\n");
        return xml.toString();
    }
}
