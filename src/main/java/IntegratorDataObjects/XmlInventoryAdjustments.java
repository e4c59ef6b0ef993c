/*
 * Parses an adjustment request in one pass in the constructor: the header values are read from the
 * whole request, then each Adjustment inside Adjustments becomes an XmlInventoryAdjustment, kept
 * in document order.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/*
 * An IMPORT_INVENTORY_ADJUSTMENTS request: GlClass, Reason, Date and Adjustments with one Adjustment each.
 */
public class XmlInventoryAdjustments
{

    private String glClass;
    private String reason;
    private GregorianCalendar date;
    private ArrayList<XmlInventoryAdjustment> adjustments = new ArrayList<XmlInventoryAdjustment>();

    public XmlInventoryAdjustments(String xml)
    {
        glClass = Utility.getElement("GlClass", xml);
        reason = Utility.getElement("Reason", xml);
        date = XmlValues.toCalendar(Utility.getElement("Date", xml));
        // Adjustment elements are looked up only inside Adjustments; each list entry is cast to
        // String, the fragment that XmlInventoryAdjustment parses.
        for (Object adjustmentXml : Utility.getElementList("Adjustment", Utility.getElement("Adjustments", xml))) {
            adjustments.add(new XmlInventoryAdjustment((String) adjustmentXml));
        }
    }

    public String getGlClass()
    {
        return glClass;
    }

    public String getReason()
    {
        return reason;
    }

    public GregorianCalendar getDate()
    {
        return date;
    }

    public ArrayList<XmlInventoryAdjustment> getAdjustments()
    {
        return adjustments;
    }
}
