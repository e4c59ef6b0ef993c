package IntegratorDataObjects;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

/*
 * Helpers the Integrator data objects share for reading values and writing elements.
 * Dates are written "yyyy-MM-dd HH:mm:ss".
 */
final class XmlValues
{

    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

    private XmlValues()
    {
    }

    /**
     * Returns the date, null when absent or unreadable.
     */
    static Timestamp toTimestamp(String text)
    {
        try {
            return Timestamp.valueOf(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the date, the current time when absent or unreadable.
     */
    static GregorianCalendar toCalendar(String text)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        Timestamp timestamp = toTimestamp(text);
        if (timestamp != null) {
            calendar.setTime(timestamp);
        }
        return calendar;
    }

    static long toLong(String text)
    {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Appends <name>value</name>; a null value (never set) writes nothing.
     */
    static void append(StringBuilder xml, String name, Object value)
    {
        if (value instanceof BigDecimal) {
            value = ((BigDecimal) value).toPlainString();
        }
        if (value != null) {
            xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        }
    }
}
