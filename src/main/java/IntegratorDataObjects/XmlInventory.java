package IntegratorDataObjects;

import java.util.ArrayList;
import java.util.List;

/*
 * The items the adapter sends to the Integrator: Items with one Item each.
 */
public class XmlInventory
{

    private List<XmlInventoryItem> items = new ArrayList<XmlInventoryItem>();

    public void setItems(List<XmlInventoryItem> items)
    {
        this.items = items;
    }

    public String toXml()
    {
        StringBuilder xml = new StringBuilder("<Items>\r\n");
        for (XmlInventoryItem item : items) {
            xml.append(item.toXml());
        }
        xml.append("</Items>\r\n");
        return xml.toString();
    }
}
