// Stand-in for Sage 50 US (Peachtree) reached through COM: an exporter. Export writes to the
// file set by SetFilename the open company's file of the same name, as Sage would write that
// list from its data; an XML export with a filter keeps only the records whose ID is in range.
package sage50;

import AccuServerBase.Utility;
import com.jacob.com.ComFailException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exporter extends AutomationObject
{
    private final Application application;
    private final int type;
    private int fileType = 0;               // 0 CSV, 1 XML
    private String filename = null;
    private String filterFrom = null;       // null: no filter
    private String filterTo = null;

    Exporter(Application application, int type)
    {
        this.application = application;
        this.type = type;
    }

    @Override
    public Object invoke(String method, Object[] args)
    {
        switch (method) {
            case "ClearExportFieldList":
            case "AddToExportFieldList":
                // the field list: the stand-in hands out the company's whole file
                return null;
            case "SetFileType":
                checkArgCount(method, args, 1);
                fileType = intArg(method, args, 0);
                return null;
            case "SetIncludeHeadersFlag":
                return null;
            case "SetFilename":
                checkArgCount(method, args, 1);
                filename = stringArg(method, args, 0);
                return null;
            case "SetFilterValue":
                // (field, filter type, from, to); field 0 is the record's ID
                checkArgCount(method, args, 4);
                if (intArg(method, args, 0) != 0) {
                    throw new ComFailException(E_FAIL, method + ": the stand-in filters on field 0 (ID) only");
                }
                intArg(method, args, 1);
                filterFrom = stringArg(method, args, 2);
                filterTo = stringArg(method, args, 3);
                return null;
            case "Export":
                checkArgCount(method, args, 0);
                export();
                return null;
            default:
                throw unknownMethod(method);
        }
    }

    private void export()
    {
        if (filename == null) {
            throw new ComFailException(E_FAIL, "Export: no file name set");
        }
        String name = Application.baseName(filename);
        File source = Application.findFile(application.companyFolder(), name);
        if (source == null) {
            throw new ComFailException(E_FAIL, "Export: the company has no data for " + name
                    + " (" + Application.TRANSFER_NAMES.get(type) + ")");
        }
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            if (filterFrom != null) {
                if (fileType != 1) {
                    throw new ComFailException(E_FAIL, "Export: the stand-in filters XML exports only");
                }
                data = filterXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            Files.write(Application.resolvePath(filename).toPath(), data);
        } catch (IOException e) {
            throw new ComFailException(E_FAIL, "Export to " + filename + " failed: " + e);
        }
    }

    /**
     * The XML list without the records whose ID lies outside filterFrom..filterTo.
     */
    private String filterXml(String xml)
    {
        Matcher rootMatcher = Pattern.compile("<([A-Za-z_][\\w.\\-]*)").matcher(xml);
        if (!rootMatcher.find()) {
            return xml;
        }
        // <PAW_Items> holds <PAW_Item> records, <PAW_PurchaseOrders> holds <PAW_PurchaseOrder> ...
        String root = rootMatcher.group(1);
        String record = root.endsWith("s") ? root.substring(0, root.length() - 1) : root;
        String idElement = type == 3 ? "PO_Number" : "ID";

        Pattern recordPattern = Pattern.compile("<" + Pattern.quote(record) + "(\\s[^>]*)?>.*?</"
                + Pattern.quote(record) + "\\s*>\\s*", Pattern.DOTALL);
        Matcher matcher = recordPattern.matcher(xml);
        StringBuilder result = new StringBuilder();
        int end = 0;
        while (matcher.find()) {
            result.append(xml, end, matcher.start());
            String id = Utility.getElement(idElement, matcher.group()).trim();
            if (filterFrom.compareTo(id) <= 0 && id.compareTo(filterTo) <= 0) {
                result.append(matcher.group());
            }
            end = matcher.end();
        }
        result.append(xml.substring(end));
        return result.toString();
    }
}
