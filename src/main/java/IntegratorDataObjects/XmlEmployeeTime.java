/*
 * Reads one EmployeeTime fragment in its constructor and afterwards only exposes the parsed
 * values; XmlEmployeeTimes creates one per EmployeeTime element and groups them by the lower-cased
 * employee id.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.GregorianCalendar;

/*
 * One shift of an employee: ClockOut, PayLevel and Total (the worked time in milliseconds).
 */
public class XmlEmployeeTime
{

    private String employeeId;
    private GregorianCalendar clockOut;
    private int payLevel;
    private long total;

    public XmlEmployeeTime(String xml)
    {
        employeeId = Utility.getElement("EmployeeId", xml);
        // ClockOut and Total are converted by XmlValues, while PayLevel is read as an int directly
        // by Utility.
        clockOut = XmlValues.toCalendar(Utility.getElement("ClockOut", xml));
        payLevel = Utility.getIntElement("PayLevel", xml);
        total = XmlValues.toLong(Utility.getElement("Total", xml));
    }

    public String getEmployeeId()
    {
        return employeeId;
    }

    public GregorianCalendar getClockOut()
    {
        return clockOut;
    }

    public int getPayLevel()
    {
        return payLevel;
    }

    public long getTotal()
    {
        return total;
    }
}
