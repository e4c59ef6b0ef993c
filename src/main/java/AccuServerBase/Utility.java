package AccuServerBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Static helpers for reading and writing the XML texts that the adapter exchanges.
 */
public class Utility
{

    private static Pattern elementPattern(String name)
    {
        // A start tag with or without attributes, its text, and the matching end tag
        return Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * Returns the text of the first element of the passed name, "" when absent.
     */
    public static String getElement(String name, String xml)
    {
        if (xml == null) {
            return "";
        }
        Matcher matcher = elementPattern(name).matcher(xml);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "";
    }

    /**
     * Returns the text of every element of the passed name.
     */
    public static Vector getElementList(String name, String xml)
    {
        Vector list = new Vector();
        if (xml != null) {
            Matcher matcher = elementPattern(name).matcher(xml);
            while (matcher.find()) {
                list.add(matcher.group(2));
            }
        }
        return list;
    }

    public static int getIntElement(String name, String xml)
    {
        try {
            return Integer.parseInt(getElement(name, xml).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getDoubleElement(String name, String xml)
    {
        try {
            return Double.parseDouble(getElement(name, xml).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static boolean getBooleanElement(String name, String xml)
    {
        return getElement(name, xml).trim().equalsIgnoreCase("true");
    }

    /**
     * Returns the whole text of the file, null when it cannot be read.
     */
    public static String getXml(String path)
    {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void writeXml(String path, String text) throws IOException
    {
        writeXml(path, text, "UTF-8", false);
    }

    public static void writeXml(String path, String text, String encoding, boolean append) throws IOException
    {
        Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), encoding);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
