package ApAdapterLive;

import java.util.GregorianCalendar;

/*
 * The tax of one taxing authority in a sales summary.
 */
public class TaxNode
{

    public GregorianCalendar date;

    public String code;

    public double total;

    public String glAccount;

    public TaxNode(GregorianCalendar date, String code, double total, String glAccount)
    {
        this.date = date;
        this.code = code;
        this.total = total;
        this.glAccount = glAccount;
    }
}
