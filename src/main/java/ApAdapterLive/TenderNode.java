/*
 * Holds one non-accounts-receivable payment of a summarized invoice; SalesSummary appends a node
 * per payment without merging, so a code can appear more than once.
 */
package ApAdapterLive;

import java.util.GregorianCalendar;

/*
 * A payment of one tender code in a sales summary.
 */
public class TenderNode
{

    public GregorianCalendar date;

    public String code;

    public double total;

    public String glAccount;

    public String description;

    public TenderNode(GregorianCalendar date, String code, double total, String glAccount, String description)
    {
        this.date = date;
        this.code = code;
        this.total = total;
        this.glAccount = glAccount;
        this.description = description;
    }
}
