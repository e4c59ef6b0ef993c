/*
 * Parses a Tendering fragment: CashSale, then one XmlTender per Tender inside Tenders, in document
 * order. XmlInvoice always creates one per invoice.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.List;

/*
 * How an invoice was paid: CashSale and one Tender each.
 */
public class XmlTendering
{

    private boolean cashSale;
    private List<XmlTender> tenders = new ArrayList<XmlTender>();

    public XmlTendering(String xml)
    {
        cashSale = Utility.getBooleanElement("CashSale", xml);
        // Tender elements are taken only from inside Tenders.
        for (Object tenderXml : Utility.getElementList("Tender", Utility.getElement("Tenders", xml))) {
            tenders.add(new XmlTender((String) tenderXml));
        }
    }

    public boolean isCashSale()
    {
        return cashSale;
    }

    public List<XmlTender> getTenders()
    {
        return tenders;
    }
}
