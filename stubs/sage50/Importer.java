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

public class Importer extends AutomationObject
{
    private final Application application;
    private final int type;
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
            case "AddToImportFieldList":
            case "SetFileType":
            case "SetFileIncludesHeadersFlag":
                // the layout settings: the stand-in records the file as it is given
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
