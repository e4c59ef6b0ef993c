/*
 * Routes text commands to an accounting application driven through COM with the JACOB library,
 * moving data through files under the working directory's tempfiles folder. commandReply is the
 * single entry point. It connects to the application, reads ACTION and SITE from the command,
 * looks up the company path for the site and opens that company through openCompany. It then
 * dispatches to one import or export helper. Every helper uses the shared ptApp handle, so
 * connectPtApp must run first. Failures become the strings "ERROR" or "WARNING", and messages go
 * to the parent window's text, log and dialogs.
 */
package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLogger;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Holds one application handle per request. The owning SelbeLia_2 instance supplies configuration
 * (company paths, user name, password), the logger and the user-facing output methods.
 */
public class PtComBridge {
    /**
     * Base folder for every temp file path; each helper appends "\tempfiles\<name>" with Windows
     * separators.
     */
    String userDir = System.getProperty("user.dir");
    ApAdapterLogger logger;
    /**
     * Application handle filled by connectPtApp and released in commandReply's finally block; the
     * Java reference itself is never cleared there.
     */
    Dispatch ptApp;
    SelbeLia_2 parent;
    /**
     * True while commandReply is working; it is set back to false just before the method returns a
     * result.
     */
    boolean requestInProgress = false;
    public String datapath = "";

    /**
     * The logger is copied from the parent once here, so openCompany logs through the same logger
     * the parent held at construction time.
     */
    public PtComBridge(SelbeLia_2 parent) {
        this.parent = parent;
        this.logger = parent.logger;
    }

    /**
     * Runs one command end to end and returns the helper's result string, "ERROR", "WARNING" or
     * null. Null comes back when the action is unknown, or for EXPORT_TESTDATA and
     * EXPORT_CUSTOMER_TAXCODES, which write files but never set result. The application is
     * connected on every call, so each request gets a fresh handle that is released in finally.
     */
    public String commandReply(String command) {
        requestInProgress = true;

        try {
            // A COM failure here ends the whole JVM with exit code 1 after the message is shown.
            // No command is processed without a connection.
            connectPtApp();
        } catch (ComFailException e) {
            e.printStackTrace();
            String msg = "Failed to initialize Peachtree Login Selector.\n" +
                "Please ensure that Sage 50 US is properly installed on this machine.\n\n";
            parent.addToText(msg);
            parent.showMessageDialog(msg);
            parent.addToLog(e);
            System.exit(1);
        }

        String result = null;

        String action = Utility.getElement("ACTION", command);
        String site = Utility.getElement("SITE", command);
        // A missing site mapping only prints guidance. The null path still reaches openCompany,
        // whose split call would throw. That exception lands in the generic catch below, so the
        // reply becomes "ERROR".
        String companyPath = parent.config.getCompanyPath(site);
        if (companyPath == null) {
            parent.addToText("Could not find company for site: " + site + " .");
            parent.addToText("Make sure that company is set correctly in the adapter setup.");
        }

        try {
            // When openCompany returns false, no action runs and the reply is "ERROR". A true
            // return only means no COM failure escaped, not that the company is open.
            boolean companyOpen = openCompany(companyPath);
            if(companyOpen) {
                if (action.equals("GET_CASHSALES_CUSTOMER")) {
                    result = getCashSalesCustomer(command, companyPath);
                } else if (action.equals("GET_CUSTOMER_ACCOUNTING_REF")) {
                    result = getCustomerAccountingRef(command, companyPath);
                } else if (action.equals("GET_ITEM_ACCOUNTING_REF")) {
                    result = getItemAccountingRef(command, companyPath);
                } else if (action.equals("EXPORT_ITEMS")) {
                    result = getItems(companyPath);
                } else if (action.equals("EXPORT_CUSTOMERS")) {
                    result = getCustomers(companyPath);
                }else if (action.equals("IMPORT_GL_ACCOUNTS")) {
                    result = importGlAccounts(command, companyPath);
                } else if (action.equals("EXPORT_TESTDATA")) {
                    // These three exports run in sequence, and a failure in one skips the rest.
                    // They return nothing, so result stays null for this action.
                    getGlAccounts();
                    getSalesTaxCodes();
                    getSalesTaxAuthorityCodes();
                } else if (action.equals("EXPORT_CUSTOMER_TAXCODES")) {
                    getCustomerTaxCodes();
                }else if (action.equals("IMPORT_INVOICE")) {
                    // Only the invoice and time imports take their file path from the command;
                    // every other import reads a fixed file under tempfiles.
                    String filename = Utility.getElement("FILENAME", command);
                    result = importInvoice(filename);
                } else if (action.equals("IMPORT_NEW_CUSTOMERS")) {
                    result = importNewCustomers();
                } else if (action.equals("IMPORT_ITEMS")) {
                    result = importItems();
                } else if (action.equals("IMPORT_CUSTOMER_CODE")) {
                    result = importCustomerCode();
                } else if (action.equals("IMPORT_CASH_RECEIPTS")) {
                    result = importReceipts();
                } else if (action.equals("IMPORT_CASH_JOURNAL")) {
                    result = importJournal();
                } else if (action.equals("GET_PTVERSION")) {
                    result = getProductVersion();
                } else if (action.equals("IMPORT_ADJUSTMENTS")) {
                    result = requestInventoryAdjustmentsImport();
                } else if (action.equals("IMPORT_ITEM_RECEIPTS")) {
                    result = requestInventoryReceiptsImport();
                } else if (action.equals("EXPORT_PURCHASE_ORDER")) {
                    String poNumber = Utility.getElement("PO_NUMBER", command);
                    result = exportPOsXml(poNumber);
                } else if (action.equals("EXPORT_EMPLOYEES")) {
                    result = requestEmployeesExport();
                } else if (action.equals("IMPORT_TIMES")) {
                    String filename = Utility.getElement("FILENAME", command);
                    result = importTimes(filename);
                } else if (action.equals("EXPORT_TAX_CODES")) {
                    result = exportTaxCodes();
                }
                else {
                    // An unrecognised action is reported but not treated as an error: result stays
                    // null.
                    parent.addToText("PtComBridge action not found for " + action);
                }
            } else {
                result = "ERROR";
            }
        } catch (ComFailException e) {
            String message = e.getMessage();
            result = "ERROR";
            if (message.contains("WARNING")) {
                result = "WARNING";
            }
            if (action.equals("IMPORT_INVOICE")) {
                result += " " + message;
            }
            System.out.println(message);
            parent.addToText("Action: " + action);
            parent.addToText(message);
            parent.addToLog(e);
            e.printStackTrace();
        } catch (Exception e) {
            result = "ERROR";
            String message = e.getMessage();
            System.out.println(message);
            parent.addToText("Action: " + action);
            parent.addToText(message);
            parent.addToLog(e);
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so each request releases the handle that
            // connectPtApp created for it.
            if (ptApp != null) {
                ptApp.safeRelease();
            }

        }
        requestInProgress = false;
        return result;
    }

    /**
     * Obtains the application object in three COM steps: create the login selector, ask it for the
     * current login object, then request the application from that login with an application name
     * and key. The two intermediate objects are released once ptApp is obtained. Throws
     * ComFailException to commandReply, which then exits the process.
     */
    void connectPtApp() throws ComFailException {
        System.out.println("Starting PeachtreeAccounting.LoginSelector");
        Dispatch loginSelector = new Dispatch("PeachtreeAccounting.LoginSelector");
        System.out.println("Starting GetCurrentLoginObject");
        Dispatch login = Dispatch.call(loginSelector, "GetCurrentLoginObject").toDispatch();
        // ptApp is null only before the first connection of this instance, since commandReply
        // releases but never nulls it. So the 8 second pause happens once, on the first request.
        if (ptApp == null) {
            sleep(8000);
        }
        System.out.println("Strting GetApplication");
        ptApp = Dispatch.call(login, "GetApplication", new Object[]{"Example Vendor", "YOUR_APPLICATION_KEY"}).toDispatch();
        System.out.println("Finished connectPtApp");
        login.safeRelease();
        loginSelector.safeRelease();
    }

    /**
     * Opens the requested company if no company is open. Plain open or secure open with configured
     * credentials is chosen by asking the application whether the company uses passwords. Returns
     * false only when a COM failure escapes the outer try; exhausting all retries still returns
     * true.
     */
    public boolean openCompany(String companyPath) {

        boolean success = false;
        // The path is split on single backslashes to keep just its last folder, lowercased. For
        // example "C:\Data\Shop1" gives "shop1", which then matches a current path of
        // "c:\data\shop1".
        String[] companySplit = companyPath.split("\\\\");
        String companyPathEnd = companySplit[companySplit.length - 1].toLowerCase();
        String user = parent.config.userName;
        String pass = parent.config.password;

        Variant variantResult = null;
        try {
            String currentCompanyPath = "";
            variantResult = Dispatch.call(ptApp, "CompanyIsOpen");
            boolean isCompanyOpen = variantResult.getBoolean();

            variantResult = Dispatch.call(ptApp, "CompanyPath");
            currentCompanyPath = variantResult.getString().toLowerCase();

            // The retry loop below only runs while isCompanyOpen is false. So when the matching
            // company is already open, this branch only checks the password setting and falls
            // through.
            if (!isCompanyOpen || currentCompanyPath.endsWith(companyPathEnd)) {
                variantResult = Dispatch.call(ptApp, "CheckCompanyUsesPasswords", new Object[]{companyPath});
                boolean isUsesPasswords = variantResult.getBoolean();

                // Up to five open attempts. Each one is followed by a 3 second wait and a fresh
                // CompanyIsOpen check, so a slow open that completes late still ends the loop.
                int trys = 5;
                while ((trys > 0) && !isCompanyOpen) {
                    try {
                        if (isUsesPasswords) {
                            Dispatch.call(ptApp, "OpenCompanySecure", new Object[]{companyPath, user, pass});
                        }
                        else {
                            Dispatch.call(ptApp, "OpenCompany", new Object[]{companyPath});
                        }
                    } catch (ComFailException e) {
                        e.printStackTrace();
                        // getHResult is turned into lowercase hex, for example "800436e4". The
                        // comparisons use equalsIgnoreCase so they match the uppercase constants.
                        String hresult = Integer.toHexString(e.getHResult());
                        if (hresult.equalsIgnoreCase("800436E4")) { // Company does not exist
                            // Setting trys to 0 makes the decrement below bring it to -1, so this
                            // is the last attempt for a missing company.
                            trys = 0;
                        }
                        parent.addToText(e.getMessage());
                        if (hresult.equalsIgnoreCase("800436E4")) {
                            parent.showMessageDialogBlocking("The specified company does not exist");
                        }
                        // The credentials dialog appears only when the fifth and last attempt
                        // fails with this code. Earlier failures with the same code only add their
                        // message to the text output.
                        if ((trys == 1) && (hresult.equalsIgnoreCase("800436E6"))) {
                            parent.showMessageDialogBlocking("Sage 50 is unable to open the requested company.\nPlease verfiy that Username and Password for Sage 50 are correct.");
                        }
                    }
                    // The wait also runs after a failed attempt, so five failures take at least 15
                    // seconds before the method gives up.
                    sleep(3000);
                    variantResult = Dispatch.call(ptApp, "CompanyIsOpen");
                    isCompanyOpen = variantResult.getBoolean();
                    trys--;
                }
            }
            success = true;
        } catch (ComFailException e) {
            String message = e.getMessage();
            System.out.println(message);
            logger.log(message);
            logger.log(e);
            e.printStackTrace();
        } finally {
            // Only the last Variant assigned is released; earlier Variants in this method are
            // simply replaced.
            if (variantResult != null) {
                variantResult.safeRelease();
            }
        }

        return success;
    }

    /**
     * Imports new GL accounts from PtNewGlAccounts.csv, which is expected to hold two columns
     * matching the field ids 0 and 2 in that order. Any exception is caught here, so this action
     * never produces "ERROR" in commandReply; the caller gets an "error importing <path>" text
     * instead.
     */
    String importGlAccounts(String command, String companyPath) throws ComFailException, Exception {
        String result = "";

        String filePath = userDir + "\\tempfiles\\PtNewGlAccounts.csv";
        Dispatch glImporter;
        try {
            // The field list is cleared before adding fields so only the two listed columns are
            // mapped, in the order added.
            glImporter = Dispatch.call(ptApp, "CreateImporter", new Object[]{14}).toDispatch();
            Dispatch.call(glImporter, "ClearImportFieldList");
            Dispatch.call(glImporter, "AddToImportFieldList", new Object[]{0});
            Dispatch.call(glImporter, "AddToImportFieldList", new Object[]{2});
            // File type 0 is paired with .csv paths and type 1 with .xml paths throughout this
            // class.
            Dispatch.call(glImporter, "SetFileType", new Object[]{0});
            Dispatch.call(glImporter, "SetFilename", new Object[]{filePath});
            Dispatch.call(glImporter, "Import");

            // The importer is not released here; it lives until the COM side drops it.
            result = "Add new GL account";
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "error importing " + filePath;
        }

        return result;
    }

    /**
     * Writes all customers to PtCustomers.csv with a header row. No field ids are added after
     * clearing the list, so the columns are whatever the application exports for an empty field
     * list. Returns the fixed text "Success"; COM failures propagate to commandReply.
     */
    String getCustomers(String companyPath) throws ComFailException, Exception {
        String exportFilePath = userDir + "\\tempfiles\\PtCustomers.csv";

        Dispatch customersExporter = Dispatch.call(ptApp, "CreateExporter", new Object[]{4}).toDispatch();
        Dispatch.call(customersExporter, "ClearExportFieldList");
        Dispatch.call(customersExporter, "SetFileType", new Object[]{0});
        Dispatch.call(customersExporter, "SetIncludeHeadersFlag", new Object[]{true});
        Dispatch.call(customersExporter, "SetFilename", new Object[]{exportFilePath});
        Dispatch.call(customersExporter, "Export");

        customersExporter.safeRelease();
        return ("Success");
    }

    /**
     * Writes all items to PtItems.csv with headers. The column order in the file follows the order
     * of the AddToExportFieldList calls below, so reordering these calls reorders the CSV columns
     * that downstream readers expect. The list is not cleared first, unlike the other exporters
     * here.
     */
    String getItems(String companyPath) throws ComFailException, Exception {
        String exportFilePath = userDir + "\\tempfiles\\PtItems.csv";

        Dispatch itemsExporter = Dispatch.call(ptApp, "CreateExporter", new Object[]{17}).toDispatch();
        Dispatch.call(itemsExporter, "SetIncludeHeadersFlag", new Object[]{true});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{0});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{241});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{1});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{4});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{2});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{470});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{7});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{8});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{9});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{10});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{11});

        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{17});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{238});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{19});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{20});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{21});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{24});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{18});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{25});

        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{3});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{239});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{23});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{30});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{31});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{32});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{33});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{34});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{29});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{240});
        // Type, file name and Export come last, after all fields are listed, matching the order
        // used by every exporter in this class.
        Dispatch.call(itemsExporter, "SetFileType", new Object[]{0});
        Dispatch.call(itemsExporter, "SetFilename", new Object[]{exportFilePath});
        Dispatch.call(itemsExporter, "Export");
        itemsExporter.safeRelease();
        return ("Success");
    }

    /*
     * Get the accounting reference for an item
     */
    String getItemAccountingRef(String command, String companyPath) throws ComFailException, Exception {
        // The item id comes from the command's ItemId element and is used as both the lower and
        // upper filter bound.
        String itemId = Utility.getElement("ItemId", command);
        // A fixed file name means each call overwrites the previous result; commandReply handles
        // one request at a time, so the file is read back before the next export.
        String exportFilePath = userDir + "\\tempfiles\\ItemAccountingRef.xml";

        //Create the exporter
        Dispatch itemsExporter = Dispatch.call(ptApp, "CreateExporter", new Object[]{17}).toDispatch();

        //Only export the one item
        Dispatch.call(itemsExporter, "SetFilterValue", new Object[]{0, 0, itemId, itemId});

        Dispatch.call(itemsExporter, "ClearExportFieldList");
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{0});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{240});
        Dispatch.call(itemsExporter, "SetFileType", new Object[]{1});
        Dispatch.call(itemsExporter, "SetFilename", new Object[]{exportFilePath});
        Dispatch.call(itemsExporter, "Export");

        // The XML file is read after Export returns, so the returned string is the exported
        // content rather than a status word.
        String result = Utility.getXml(exportFilePath);

        itemsExporter.safeRelease();
        return result;
    }

    /*
     * Get the accounting reference for a customer
     */
    String getCustomerAccountingRef(String command, String companyPath) throws ComFailException, Exception {
        // Mirrors getItemAccountingRef but with the customer exporter type (4, as in getCustomers)
        // and the CustomerId element of the command.
        String customerId = Utility.getElement("CustomerId", command);
        String exportFilePath = userDir + "\\tempfiles\\CustomerAccountingRef.xml";

        //Create the exporter
        Dispatch itemsExporter = Dispatch.call(ptApp, "CreateExporter", new Object[]{4}).toDispatch();

        //Only export the one customer
        Dispatch.call(itemsExporter, "SetFilterValue", new Object[]{0, 0, customerId, customerId});

        Dispatch.call(itemsExporter, "ClearExportFieldList");
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{0});
        Dispatch.call(itemsExporter, "AddToExportFieldList", new Object[]{240});
        Dispatch.call(itemsExporter, "SetFileType", new Object[]{1});
        Dispatch.call(itemsExporter, "SetFilename", new Object[]{exportFilePath});
        Dispatch.call(itemsExporter, "Export");

        String result = Utility.getXml(exportFilePath);

        itemsExporter.safeRelease();
        return result;
    }

    /**
     * Exports only the customer whose id is the literal "CashSales" to XML and returns the file's
     * contents. The field list is neither cleared nor set, so the columns are whatever the new
     * exporter holds by default.
     */
    String getCashSalesCustomer(String command, String companyPath) throws ComFailException, Exception {
        String exportFilePath = userDir + "\\tempfiles\\CashSalesCustomer.xml";

        //Create the customer exporter
        Dispatch customerExporter = Dispatch.call(ptApp, "CreateExporter", new Object[]{4}).toDispatch();

        //Only export Cash Sales customer
        Dispatch.call(customerExporter, "SetFilterValue", new Object[]{0, 0, "CashSales", "CashSales"});

        //Export as XML
        Dispatch.call(customerExporter, "SetFileType", new Object[]{1});
        Dispatch.call(customerExporter, "SetFilename", new Object[]{exportFilePath});
        Dispatch.call(customerExporter, "Export");

        //Read the results
        String result = Utility.getXml(exportFilePath);

        customerExporter.safeRelease();
        return result;
    }

    /**
     * Pauses the calling thread for the given milliseconds. An interrupt is printed and cuts the
     * pause short without being passed on, so callers such as the open-retry loop just continue
     * early.
     */
    void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First of three exports run for EXPORT_TESTDATA. It writes only field 0 of exporter type 14,
     * the same type used for GL account import, to PtGlNumbers.csv. These helpers pass arguments
     * directly as varargs rather than wrapping them in Object arrays; both forms reach the same
     * Dispatch.call.
     */
    private void getGlAccounts() throws ComFailException, Exception {
        String filePath = userDir + "\\tempfiles\\PtGlNumbers.csv";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 14).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "AddToExportFieldList", 0);
        Dispatch.call(exporter, "SetFileType", 0);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
    }

    /**
     * Writes field 0 of exporter type 7 to PtTaxCodes.csv. exportTaxCodes uses the same type for
     * its XML export.
     */
    private void getSalesTaxCodes() throws ComFailException, Exception {
        String filePath = userDir + "\\tempfiles\\PtTaxCodes.csv";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 7).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "AddToExportFieldList", 0);
        Dispatch.call(exporter, "SetFileType", 0);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
    }

    /**
     * Writes field 0 of exporter type 9 to PtTaxAuthCodes.csv; it runs last in the EXPORT_TESTDATA
     * sequence.
     */
    private void getSalesTaxAuthorityCodes() throws ComFailException, Exception {
        String filePath = userDir + "\\tempfiles\\PtTaxAuthCodes.csv";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 9).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "AddToExportFieldList", 0);
        Dispatch.call(exporter, "SetFileType", 0);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
    }

    /**
     * Writes customer ids and field 11 of the customer exporter to PtCustomerTaxCodes.csv. It
     * returns nothing, so commandReply replies null for this action unless it fails.
     */
    private void getCustomerTaxCodes() {
        String filePath = userDir + "\\tempfiles\\PtCustomerTaxCodes.csv";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 4).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "AddToExportFieldList", 0);
        Dispatch.call(exporter, "AddToExportFieldList", 11);
        Dispatch.call(exporter, "SetFileType", 0);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
    }

    /**
     * Imports invoice rows from the CSV named in the command. The file has no header row, and its
     * columns must follow the field id order below. Returns a success text; COM failures other
     * than the ignored balance message propagate, and commandReply appends their message to the
     * reply.
     */
    private String importInvoice(String filePath) {
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 5).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        // With headers off, the first line of the file is imported as data, so the producer of the
        // CSV must not write a header.
        Dispatch.call(importer, "SetFileIncludesHeadersFlag", false);
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 2);
        Dispatch.call(importer, "AddToImportFieldList", 60);
        Dispatch.call(importer, "AddToImportFieldList", 3);
        Dispatch.call(importer, "AddToImportFieldList", 18);
        Dispatch.call(importer, "AddToImportFieldList", 20);
        Dispatch.call(importer, "AddToImportFieldList", 23);
        Dispatch.call(importer, "AddToImportFieldList", 25);
        Dispatch.call(importer, "AddToImportFieldList", 32);
        Dispatch.call(importer, "AddToImportFieldList", 36);
        Dispatch.call(importer, "AddToImportFieldList", 37);
        Dispatch.call(importer, "AddToImportFieldList", 76);
        Dispatch.call(importer, "AddToImportFieldList", 38);
        Dispatch.call(importer, "AddToImportFieldList", 39);
        Dispatch.call(importer, "AddToImportFieldList", 41);
        Dispatch.call(importer, "AddToImportFieldList", 42);
        Dispatch.call(importer, "AddToImportFieldList", 47);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        try {
            Dispatch.call(importer, "Import");
        } catch (ComFailException e) {
            // The message text decides the outcome. If it contains the customer balance phrase,
            // the failure is swallowed and the success text is returned. Any other message is
            // rethrown.
            String msg = e.getMessage();
            if (msg.contains("This transaction will cause the balance of customer")) {
                // Customer balance errors are ignored
            } else {
                throw e;
            }
        }
        result = "invoices import completed successfully";
        return result;
    }

    /**
     * Imports new customers from PtNewCustomers.csv using the field ids below in column order. It
     * returns the success text only if Import did not throw.
     */
    private String importNewCustomers() {
        String filePath = userDir +"\\tempfiles\\PtNewCustomers.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 4).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 1);
        Dispatch.call(importer, "AddToImportFieldList", 4);
        Dispatch.call(importer, "AddToImportFieldList", 5);
        Dispatch.call(importer, "AddToImportFieldList", 6);
        Dispatch.call(importer, "AddToImportFieldList", 7);
        Dispatch.call(importer, "AddToImportFieldList", 8);
        Dispatch.call(importer, "AddToImportFieldList", 9);
        Dispatch.call(importer, "AddToImportFieldList", 11);
        Dispatch.call(importer, "AddToImportFieldList", 84);
        Dispatch.call(importer, "AddToImportFieldList", 85);
        Dispatch.call(importer, "AddToImportFieldList", 87);
        Dispatch.call(importer, "AddToImportFieldList", 88);
        Dispatch.call(importer, "AddToImportFieldList", 94);
        Dispatch.call(importer, "AddToImportFieldList", 102);
        Dispatch.call(importer, "AddToImportFieldList", 125);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "customers import completed successfully";
        return result;
    }

    /**
     * Imports a single-column CSV of customer ids, field 0 only, through the customer importer.
     */
    private String importCustomerCode() {
        String filePath = userDir + "\\tempfiles\\PtNewCustomerCode.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 4).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "customer code import completed successfully";
        return result;
    }

    /**
     * Imports cash receipts from PtCashSales.csv through importer type 6. The file's columns must
     * follow the field ids in the exact order added; 68 sits between 19 and 20, and 10 and 13 come
     * last.
     */
    private String importReceipts() {
        String filePath = userDir + "\\tempfiles\\PtCashSales.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 6).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 1);
        Dispatch.call(importer, "AddToImportFieldList", 3);
        Dispatch.call(importer, "AddToImportFieldList", 4);
        Dispatch.call(importer, "AddToImportFieldList", 5);
        Dispatch.call(importer, "AddToImportFieldList", 6);
        Dispatch.call(importer, "AddToImportFieldList", 9);
        Dispatch.call(importer, "AddToImportFieldList", 15);
        Dispatch.call(importer, "AddToImportFieldList", 16);
        Dispatch.call(importer, "AddToImportFieldList", 18);
        Dispatch.call(importer, "AddToImportFieldList", 19);
        Dispatch.call(importer, "AddToImportFieldList", 68);
        Dispatch.call(importer, "AddToImportFieldList", 20);
        Dispatch.call(importer, "AddToImportFieldList", 21);
        Dispatch.call(importer, "AddToImportFieldList", 23);
        Dispatch.call(importer, "AddToImportFieldList", 24);
        Dispatch.call(importer, "AddToImportFieldList", 29);
        Dispatch.call(importer, "AddToImportFieldList", 32);
        Dispatch.call(importer, "AddToImportFieldList", 10);
        Dispatch.call(importer, "AddToImportFieldList", 13);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "cash journal (tendering) import completed successfully";
        return result;
    }

    /**
     * Returns the application's ProductNumber property as the Variant's string form, not wrapped
     * in a status word.
     */
    private String getProductVersion() {
        Variant version = Dispatch.call(ptApp, "ProductNumber");
        return version.toString();
    }

    /**
     * Imports inventory adjustments from PtInvAdj.csv with eight mapped columns in the order
     * listed.
     */
    private String requestInventoryAdjustmentsImport() {
        String filePath = userDir + "\\tempfiles\\PtInvAdj.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 19).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 2);
        Dispatch.call(importer, "AddToImportFieldList", 4);
        Dispatch.call(importer, "AddToImportFieldList", 8);
        Dispatch.call(importer, "AddToImportFieldList", 9);
        Dispatch.call(importer, "AddToImportFieldList", 11);
        Dispatch.call(importer, "AddToImportFieldList", 12);
        Dispatch.call(importer, "AddToImportFieldList", 16);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "Inventory Adjustments import completed successfully";
        return result;
    }

    /**
     * Imports item receipts from XML. No field list is set, so the mapping comes from the XML file
     * itself.
     */
    private String requestInventoryReceiptsImport() {
        String filePath = userDir + "\\tempfiles\\PtItemReceipts.xml";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 1).toDispatch();
        Dispatch.call(importer, "SetFileType", 1);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "Inventory Receipts import completed successfully";
        return result;
    }

    /**
     * Exports the purchase order whose number comes from the command's PO_NUMBER element to
     * PtPurchaseOrdersExport.xml. The same number is used as both filter bounds. The caller gets
     * the fixed text below, not the XML content.
     */
    private String exportPOsXml(String poNumber) {
        String filePath = userDir + "\\tempfiles\\PtPurchaseOrdersExport.xml";
        String result = "";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 3).toDispatch();
        Dispatch.call(exporter, "SetFilterValue", 0, 0, poNumber, poNumber);
        Dispatch.call(exporter, "SetFileType", 1);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
        result = "Inventory Adjustments import completed successfully";
        return result;
    }

    /**
     * Exports employees to PtEmployees.csv with a header row. The columns follow the field ids
     * below in order; from 38 upward most ids step by three.
     */
    private String requestEmployeesExport() {
        String filePath = userDir + "\\tempfiles\\PtEmployees.csv";
        String result = "";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 25).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "AddToExportFieldList", 0);
        Dispatch.call(exporter, "AddToExportFieldList", 4);
        Dispatch.call(exporter, "AddToExportFieldList", 1);
        Dispatch.call(exporter, "AddToExportFieldList", 3);
        Dispatch.call(exporter, "AddToExportFieldList", 12);
        Dispatch.call(exporter, "AddToExportFieldList", 33);
        Dispatch.call(exporter, "AddToExportFieldList", 34);
        Dispatch.call(exporter, "AddToExportFieldList", 38);
        Dispatch.call(exporter, "AddToExportFieldList", 39);
        Dispatch.call(exporter, "AddToExportFieldList", 40);
        Dispatch.call(exporter, "AddToExportFieldList", 41);
        Dispatch.call(exporter, "AddToExportFieldList", 42);
        Dispatch.call(exporter, "AddToExportFieldList", 47);
        Dispatch.call(exporter, "AddToExportFieldList", 50);
        Dispatch.call(exporter, "AddToExportFieldList", 53);
        Dispatch.call(exporter, "AddToExportFieldList", 56);
        Dispatch.call(exporter, "AddToExportFieldList", 59);
        Dispatch.call(exporter, "AddToExportFieldList", 62);
        Dispatch.call(exporter, "AddToExportFieldList", 65);
        Dispatch.call(exporter, "AddToExportFieldList", 68);
        Dispatch.call(exporter, "AddToExportFieldList", 71);
        Dispatch.call(exporter, "AddToExportFieldList", 74);
        Dispatch.call(exporter, "AddToExportFieldList", 77);
        Dispatch.call(exporter, "AddToExportFieldList", 80);
        Dispatch.call(exporter, "AddToExportFieldList", 83);
        Dispatch.call(exporter, "AddToExportFieldList", 86);
        Dispatch.call(exporter, "AddToExportFieldList", 89);
        Dispatch.call(exporter, "AddToExportFieldList", 92);
        Dispatch.call(exporter, "AddToExportFieldList", 95);
        Dispatch.call(exporter, "AddToExportFieldList", 98);
        Dispatch.call(exporter, "AddToExportFieldList", 101);
        Dispatch.call(exporter, "AddToExportFieldList", 104);
        Dispatch.call(exporter, "SetIncludeHeadersFlag", true);
        Dispatch.call(exporter, "SetFileType", 0);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
        result = "Employees exported";
        return result;
    }

    /**
     * Imports time records from the XML file named in the command, with no field list, through
     * importer type 27.
     */
    private String importTimes(String filePath) {
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 27).toDispatch();
        Dispatch.call(importer, "SetFileType", 1);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "Times import completed successfully";
        return result;
    }

    /**
     * Imports inventory items from PtNewItems.xml through the same type 17 used by the item
     * exporters, taking the field layout from the XML.
     */
    private String importItems() {
        String filePath = userDir + "\\tempfiles\\PtNewItems.xml";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 17).toDispatch();
        Dispatch.call(importer, "SetFileType", 1);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "Inventory Items import completed successfully";
        return result;
    }

    /**
     * CSV variant of the item import that reads PtNewItems.csv with eleven mapped columns;
     * commandReply does not dispatch to it.
     */
    private String requestInventoryItemsImport1() {
        String filePath = userDir + "\\tempfiles\\PtNewItems.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 17).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 1);
        Dispatch.call(importer, "AddToImportFieldList", 2);
        Dispatch.call(importer, "AddToImportFieldList", 4);
        Dispatch.call(importer, "AddToImportFieldList", 7);
        Dispatch.call(importer, "AddToImportFieldList", 18);
        Dispatch.call(importer, "AddToImportFieldList", 19);
        Dispatch.call(importer, "AddToImportFieldList", 20);
        Dispatch.call(importer, "AddToImportFieldList", 23);
        Dispatch.call(importer, "AddToImportFieldList", 24);
        Dispatch.call(importer, "AddToImportFieldList", 241);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "Inventory Items import completed successfully";
        return result;
    }

    /**
     * Imports the cash journal from PTCashJournal.csv, a header-less file whose six columns must
     * match the field ids below in order.
     */
    private String importJournal() {
        String filePath = userDir + "\\tempfiles\\PTCashJournal.csv";
        String result = "";
        Dispatch importer = Dispatch.call(ptApp, "CreateImporter", 15).toDispatch();
        Dispatch.call(importer, "ClearImportFieldList");
        Dispatch.call(importer, "SetFileIncludesHeadersFlag", false);
        Dispatch.call(importer, "AddToImportFieldList", 0);
        Dispatch.call(importer, "AddToImportFieldList", 1);
        Dispatch.call(importer, "AddToImportFieldList", 3);
        Dispatch.call(importer, "AddToImportFieldList", 4);
        Dispatch.call(importer, "AddToImportFieldList", 5);
        Dispatch.call(importer, "AddToImportFieldList", 6);
        Dispatch.call(importer, "SetFileType", 0);
        Dispatch.call(importer, "SetFilename", filePath);
        Dispatch.call(importer, "Import");
        result = "cash journal (tendering) import completed successfully";
        return result;
    }

    /**
     * Exports tax codes to PtTaxCodes.xml with an empty field list; the CSV from getSalesTaxCodes
     * uses a different file name, so the two do not overwrite each other.
     */
    private String exportTaxCodes() {
        String result = "";
        String filePath = userDir + "\\tempfiles\\PtTaxCodes.xml";
        Dispatch exporter = Dispatch.call(ptApp, "CreateExporter", 7).toDispatch();
        Dispatch.call(exporter, "ClearExportFieldList");
        Dispatch.call(exporter, "SetFileType", 1);
        Dispatch.call(exporter, "SetFilename", filePath);
        Dispatch.call(exporter, "Export");
        result = "Tax Codes export completed successfully";
        return result;
    }

}
