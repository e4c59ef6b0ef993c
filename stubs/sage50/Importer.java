// Stand-in for Sage 50 US (Peachtree) reached through COM: an importer. Import reads the file
// set by SetFilename and appends it to the open company's record of imports, ImportLog.txt.
package sage50;

import com.jacob.com.ComFailException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Importer extends AutomationObject
{
    private final Application application;
    private final int type;
    private final List<Integer> fields = new ArrayList<>();
    private int fileType = 0;               // 0 CSV, 1 XML
    private boolean fileIncludesHeaders = false;
    private String filename = null;

    Importer(Application application, int type)
    {
        this.application = application;
        this.type = type;
    }

    @Override
    public Object invoke(String method, Object[] args)
    {
        switch (method) {
            case "ClearImportFieldList":
                checkArgCount(method, args, 0);
                fields.clear();
                return null;
            case "AddToImportFieldList":
                checkArgCount(method, args, 1);
                fields.add(intArg(method, args, 0));
                return null;
            case "SetFileType":
                checkArgCount(method, args, 1);
                fileType = intArg(method, args, 0);
                return null;
            case "SetFileIncludesHeadersFlag":
                checkArgCount(method, args, 1);
                fileIncludesHeaders = booleanArg(method, args, 0);
                return null;
            case "SetFilename":
                checkArgCount(method, args, 1);
                filename = stringArg(method, args, 0);
                return null;
            case "Import":
                checkArgCount(method, args, 0);
                importFile();
                return null;
            default:
                throw unknownMethod(method);
        }
    }

    private void importFile()
    {
        if (filename == null) {
            throw new ComFailException(E_FAIL, "Import: no file name set");
        }
        File folder = application.companyFolder();
        File file = Application.resolvePath(filename);
        if (!file.isFile()) {
            throw new ComFailException(E_FAIL, "Import: cannot open the file " + filename);
        }
        File log = Application.findFile(folder, "ImportLog.txt");
        if (log == null) {
            log = new File(folder, "ImportLog.txt");
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            String header = "=== " + Application.TRANSFER_NAMES.get(type) + " " + Application.baseName(filename) + " ===\n";
            try (OutputStream out = new FileOutputStream(log, true)) {
                out.write(header.getBytes(StandardCharsets.UTF_8));
                out.write(data);
                if (data.length > 0 && data[data.length - 1] != '\n') {
                    out.write('\n');
                }
            }
        } catch (IOException e) {
            throw new ComFailException(E_FAIL, "Import of " + filename + " failed: " + e);
        }
    }
}
