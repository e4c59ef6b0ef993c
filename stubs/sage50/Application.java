// Stand-in for Sage 50 US (Peachtree) reached through COM: the application object, which
// opens a company folder and creates the importers and exporters that work on it.
package sage50;

import AccuServerBase.Utility;
import com.jacob.com.ComFailException;

import java.io.File;
import java.util.Map;

public class Application extends AutomationObject
{
    static final int COMPANY_DOES_NOT_EXIST = 0x800436E4;
    static final int CANNOT_OPEN_COMPANY = 0x800436E6;

    // The import/export types the adapter asks for
    static final Map<Integer, String> TRANSFER_NAMES = Map.ofEntries(
            Map.entry(1, "Purchase Journal"),
            Map.entry(3, "Purchase Orders"),
            Map.entry(4, "Customer List"),
            Map.entry(5, "Sales Journal"),
            Map.entry(6, "Cash Receipts Journal"),
            Map.entry(7, "Sales Tax Codes"),
            Map.entry(9, "Sales Tax Authorities"),
            Map.entry(14, "Chart of Accounts"),
            Map.entry(15, "General Journal"),
            Map.entry(17, "Inventory Item List"),
            Map.entry(19, "Inventory Adjustments Journal"),
            Map.entry(25, "Employee List"),
            Map.entry(27, "Time Ticket Register"));

    private File companyFolder = null;

    @Override
    public Object invoke(String method, Object[] args)
    {
        switch (method) {
            case "CompanyIsOpen":
                checkArgCount(method, args, 0);
                return companyFolder != null;
            case "CompanyPath":
                checkArgCount(method, args, 0);
                return companyFolder == null ? "" : companyFolder.getPath();
            case "CheckCompanyUsesPasswords":
            {
                checkArgCount(method, args, 1);
                File folder = findCompany(stringArg(method, args, 0));
                return folder != null && !Utility.getElement("UserPassword", companyXml(folder)).isEmpty();
            }
            case "OpenCompany":
                checkArgCount(method, args, 1);
                openCompany(stringArg(method, args, 0), null, null);
                return null;
            case "OpenCompanySecure":
                checkArgCount(method, args, 3);
                openCompany(stringArg(method, args, 0), stringArg(method, args, 1), stringArg(method, args, 2));
                return null;
            case "ProductNumber":
                checkArgCount(method, args, 0);
                return System.getProperty("sage50.productNumber", "2025.0.0");
            case "CreateExporter":
                checkArgCount(method, args, 1);
                return new Exporter(this, transferType(method, intArg(method, args, 0)));
            case "CreateImporter":
                checkArgCount(method, args, 1);
                return new Importer(this, transferType(method, intArg(method, args, 0)));
            default:
                throw unknownMethod(method);
        }
    }

    private void openCompany(String path, String user, String password)
    {
        File folder = findCompany(path);
        if (folder == null) {
            throw new ComFailException(COMPANY_DOES_NOT_EXIST, "The company " + path + " does not exist.");
        }
        String xml = companyXml(folder);
        String companyPassword = Utility.getElement("UserPassword", xml);
        if (!companyPassword.isEmpty()) {
            boolean userGood = user != null && user.equalsIgnoreCase(Utility.getElement("UserName", xml));
            if (!userGood || !companyPassword.equals(password)) {
                throw new ComFailException(CANNOT_OPEN_COMPANY,
                        "Unable to open the company " + path + ": the user name or password is not valid.");
            }
        }
        companyFolder = folder;
    }

    private int transferType(String method, int type)
    {
        if (!TRANSFER_NAMES.containsKey(type)) {
            throw new ComFailException(E_FAIL, method + ": unknown type " + type);
        }
        return type;
    }

    /**
     * The folder of the open company; fails when none is open.
     */
    File companyFolder()
    {
        if (companyFolder == null) {
            throw new ComFailException(E_FAIL, "No company is open.");
        }
        return companyFolder;
    }

    /**
     * The company folder named by path (relative to user.dir), null when it holds no company.
     */
    private static File findCompany(String path)
    {
        File folder = resolvePath(path);
        if (!folder.isDirectory() && folder.getParentFile() != null) {
            folder = findFile(folder.getParentFile(), folder.getName());
        }
        if (folder == null || !folder.isDirectory() || findFile(folder, "Company.xml") == null) {
            return null;
        }
        return folder;
    }

    private static String companyXml(File folder)
    {
        return Utility.getXml(findFile(folder, "Company.xml").getPath());
    }

    /**
     * The file of the passed path string; a relative one is taken from user.dir. As on Windows,
     * an existing file whose name differs only in case is that file.
     */
    static File resolvePath(String path)
    {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("user.dir"), path);
        }
        File existing = file.exists() ? null : findFile(file.getParentFile(), file.getName());
        return existing == null ? file : existing;
    }

    /**
     * The entry of folder whose name matches name without regard to case, null when none.
     */
    static File findFile(File folder, String name)
    {
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.getName().equalsIgnoreCase(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The part of a Windows or Linux path after its last separator.
     */
    static String baseName(String path)
    {
        return path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1);
    }
}
