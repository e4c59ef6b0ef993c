package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.CSVFileParser;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;
import ApAdapterLive.TenderNode;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlEmployee;
import IntegratorDataObjects.XmlEmployeeTime;
import IntegratorDataObjects.XmlEmployeeTimes;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInventoryAdjustment;
import IntegratorDataObjects.XmlInventoryAdjustments;
import IntegratorDataObjects.XmlInventoryItem;
import IntegratorDataObjects.XmlInventoryReceipts;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlPrEmployees;
import IntegratorDataObjects.XmlReceiptItem;
import IntegratorDataObjects.XmlReceiptList;
import IntegratorDataObjects.XmlRequest;
import IntegratorDataObjects.XmlResponse;
import IntegratorDataObjects.XmlSales;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/*
 * Peachtree adapter: startup, configuration, request handling and purchase order import.
 */
public class SelbeLia_2 extends ApAdapterLive_2
{

    /**
     * A purchase order exported by the accounting system, reduced to its number and its
     * item-to-distribution-line pairs. getPoList builds these objects and getPo finds them again
     * by number.
     */
    class PurchaseOrder
    {

        String poNumber;

        /**
         * Holds PurchaseOrderLine entries in file order. The constructor always creates the list,
         * so addLine and getLineNumber never see it as null.
         */
        ArrayList lines = null;

        public PurchaseOrder(String poNumber)
        {
            this.poNumber = poNumber;
            lines = new ArrayList();
        }

        /**
         * Appends without checking for duplicates, so an item that appears on two PO lines is
         * stored twice and getLineNumber reports the first of them.
         */
        public void addLine(String itemCode, int line)
        {
            lines.add(new PurchaseOrderLine(itemCode, line));
        }

        /**
         * Searches for a probe line whose line number is a dummy 1, because
         * PurchaseOrderLine.equals compares only the item code, ignoring case. With lines
         * (WIDGET,3) and (BOLT,5), getLineNumber("bolt") finds index 1 and returns 5. An absent
         * item keeps the -1 from indexOf, which importInventoryReceipts treats as "not on the PO".
         */
        public int getLineNumber(String itemCode)
        {
            int result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
            if (result > -1) {
                PurchaseOrderLine thisLine = (PurchaseOrderLine) lines.get(result);
                if (thisLine != null) {
                    result = thisLine.line;
                }
            }

            return result;
        }

        /**
         * Equality is an exact class match plus the PO number compared without case, so "po100"
         * and "PO100" are the same order. The list lookup in getPo depends on this.
         */
        @Override
        public boolean equals(Object source)
        {
            if (source.getClass() == PurchaseOrder.class) {
                return poNumber.compareToIgnoreCase(((PurchaseOrder) source).poNumber) == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * A queued integrator request. Either requestXml holds the XML inline, or queueFileName names
     * a tempfiles file that holds it; processRequests picks the source by whether queueFileName is
     * empty.
     */
    private class RequestQueueData
    {

        /**
         * The empty default marks an inline request. Only the private constructor sets a path.
         */
        String queueFileName = "";

        String requestXml;

        public RequestQueueData()
        {
        }

        private RequestQueueData(String queueFileName)
        {
            this.queueFileName = queueFileName;
        }
    }

    /**
     * Client for the live API. It is started in initialize and terminated by the JVM shutdown hook
     * registered there.
     */
    ApPtAdapterAPI liveApi;

    /**
     * Starts empty in initialize and is filled from the configured AR account the first time
     * createMissingCustomerLines needs it.
     */
    public String customerArAccount;

    /**
     * Paths of the invoice CSV files written by the last importSales call. The summary file is
     * always first, followed by one file per individual invoice. processRequests imports them in
     * this order right after importSales returns.
     */
    public ArrayList csvList = new ArrayList();

    /**
     * Replaced by every getPoList call, so getPo sees only the orders from the most recent export.
     * getPo cannot run before the first getPoList, because the list is null until then.
     */
    public ArrayList purchaseOrdersList = null;

    /**
     * Maps a customer code, as read from PtCustomerTaxCodes.csv, to its tax code, or to "BLANK"
     * when the code is empty. loadCustomerTaxCodes rebuilds it and createNewCustomerLines reads
     * it.
     */
    Hashtable customerTaxCodes = null;

    /**
     * When true, and only together with serial-number output, createCustomerInvoiceLines writes an
     * overpayment as a credit-memo row in the invoice file instead of a receipt row in the cash
     * sales file.
     */
    boolean poaUsesCreditMemo = false;

    /**
     * Unbounded FIFO between handleRequest (producer) and the processRequests thread (consumer).
     * It is created in initialize, so requests can only be queued after that.
     */
    BlockingQueue<RequestQueueData> requestQueue = null;

    /**
     * Non-null while processRequests is working on a request. handleRequest reads it to decide
     * whether a non-export request is spilled to a file before queueing.
     */
    RequestQueueData currentRequest = null; // Current Integrator app request

    Timer autoUpdateTimer = null;

    /**
     * Milliseconds used both as the first delay and as the repeat interval of the auto-update
     * timer: 60000 ms is one minute.
     */
    long autoUpdatePeriod = 60000;

    /**
     * Lower bound of the modification window used by autoUpdateTaskHandler. It is persisted in
     * AutoUpdate.cfg and advances only after every page of a pass has been sent.
     */
    Timestamp timestampModifedFrom = null;

    /**
     * Loaded from AutoUpdate.cfg. It decides whether the timer starts, and whether EXPORT_ITEMS
     * and EXPORT_CUSTOMERS page through ODBC or go through a CSV export from the accounting
     * system.
     */
    boolean autoUpdateActive = true;

    /**
     * Set by main when the first argument is "service".
     */
    private boolean isService;

    /**
     * Adapter settings parsed from ApPtAdapter.cfg by loadConfiguration. Account getters and
     * company-path lookups read it.
     */
    public Configuration config = null;

    /**
     * AccountingCompany entries filled by getCompanies from the live API's company list.
     */
    public Vector companyList = null;

    /**
     * GUID of the CashSales customer in the accounting system. An empty value makes
     * addCustomerCode create that customer, and importLiveSales uses it as the customer of every
     * live invoice.
     */
    String cashSalesAccountingRef = "";

    /**
     * Sends ACTION command strings to the accounting system and returns its textual reply. Most
     * import and export branches test that reply for fixed phrases.
     */
    PtComBridge ptComBridge = null;

    /**
     * Database access used for item and customer counts and pages during auto-update exports, and
     * for the connection test.
     */
    ODBCConnector odbcConnector = null;

    /**
     * Keeps doSetup from opening a second setup dialog while this flag is true.
     */
    boolean setupOpen = false;

    /**
     * Total block count for the current export. It is computed only when block 1 is requested and
     * reused for later blocks, so a client must ask for block 1 first.
     */
    private int totalBlocks = 0;

    /**
     * Rows per export block: for example, 7001 rows give ceil(7001/3000) = 3 blocks, and
     * splitAndParseCSV produces exactly that many files.
     */
    final int blockSize = 3000;

    /**
     * Character set for every CSV file exchanged with the accounting system, both when writing and
     * when parsing.
     */
    final String csvEncoding = "ISO-8859-1";

    /**
     * Character set for the XML import files written through OutputStreamWriter.
     */
    final String xmlEncoding = "UTF-8";

    public SelbeLia_2()
    {
        // Diagnostics are collected from the working directory and from its tempfiles subfolder,
        // where most exchange files are written.
        diagnosticsFilePathArray = new ArrayList<String>();
        diagnosticsFilePathArray.add(".");
        diagnosticsFilePathArray.add("./tempfiles");
    }

    /**
     * Writes the current config back to ApPtAdapter.cfg, relative to the working directory. An
     * IOException is shown, logged and printed, and the adapter keeps running with the in-memory
     * settings.
     */
    public void saveConfiguration()
    {
        try {
            Utility.writeXml("ApPtAdapter.cfg", config.toXml());
        } catch (IOException ex) {
            addToText("Could not save config file.");
            handleException(ex);
            ex.printStackTrace();
        }

    }

    public void loadConfiguration()
    {
        String configXml = Utility.getXml("ApPtAdapter.cfg");
        // A null read means the file could not be read. A template with every element present is
        // then used, so Configuration always parses a full set; ODBCServer defaults to localhost,
        // and PreTest and NoTrayIcon default to false.
        if (configXml == null) {
            configXml = "<SITE>\n"
                    + "    <NAME></NAME>\n"
                    + "    <PATH></PATH>\n"
                    + "    <SITENAME></SITENAME>\n"
                    + "    <DBNAME></DBNAME>\n"
                    + "</SITE>\n"
                    + "<ApAccount></ApAccount>\n"
                    + "<ArAccount></ArAccount>\n"
                    + "<AdjustmentAccount></AdjustmentAccount>\n"
                    + "<UserName></UserName>\n"
                    + "<UserPassword></UserPassword>\n"
                    + "<ODBCPassword></ODBCPassword>\n"
                    + "<ODBCServer>localhost</ODBCServer>\n"
                    + "<PreTest>false</PreTest>\n"
                    + "<NoTrayIcon>false</NoTrayIcon>";

        }
        config = new Configuration(configXml);
        // pretest is the base-class flag that switches isGoodTaxCode and isGoodTaxAuthCode from
        // always passing to actually searching the code lists.
        pretest = config.pretest;
    }

    /**
     * Asks the live API for its company list. On an ERROR status it shows a dialog and returns
     * without touching companyList, so the previous list, or null, remains.
     */
    void getCompanies()
    {
        String xml = liveApi.sendLiveApiRequest("<ApRequest><Action>GetCompanyInfoList</Action></ApRequest>");
        String status = Utility.getElement("Status", xml);
        if (status.equals("ERROR")) {
            showMessageDialog("Could not load company list. ");
            return;
        }
        // Each Company element becomes one AccountingCompany built from its Guid, CompanyName,
        // Path and DatabaseName children, in document order.
        Vector companyListXml = Utility.getElementList("Company", xml);

        String thisCompany, name, id, databaseName, path;
        companyList = new Vector();
        int len = companyListXml.size();
        for (int i = 0; i < len; i++) {
            thisCompany = (String) companyListXml.get(i);
            name = Utility.getElement("CompanyName", thisCompany);
            id = Utility.getElement("Guid", thisCompany);
            path = Utility.getElement("Path", thisCompany);
            databaseName = Utility.getElement("DatabaseName", thisCompany);
            AccountingCompany comp = new AccountingCompany(id, name, path, databaseName);
            companyList.add(comp);
        }
    }

    /**
     * Starts one adapter instance. If another is already running it only shows a blocking message;
     * otherwise it opens the output window, optionally enters service mode, and calls initialize.
     */
    public static void main(String args[])
    {
        SelbeLia_2 adapter = null;

        try {
            adapter = new SelbeLia_2();
            if (!adapter.isRunning()) {
                String title = "AccuLINK PTAdapter Live version " + getVersion() + " copyright by Example Software Co., et al, all rights reserved.";
                adapter.startForm(title);

                // Run in service mode?
                if (args.length > 0) {
                    // Service mode is selected by a first argument of "service" in any case. It
                    // waits 30000 ms, that is 30 seconds, before initialize continues.
                    if (args[0].compareToIgnoreCase("service") == 0) {
                        adapter.isService = true;
                        // Pause long enough to give Windows Service Manager a chance to get itself organized.
                        try {
                            Thread.currentThread().sleep(30000);
                        } catch (InterruptedException ex) {
                            adapter.handleException(ex);
                        }
                    }
                }
                adapter.initialize();
            } else {
                adapter.showMessageDialogBlocking("The adapter is already running");
            }
        } catch (java.lang.LinkageError ex) {
            // Linkage/DLL errors must be handled slightly differently because they can occur
            // before the adapter's output windows are ready for use.
            ex.printStackTrace();
            String message = "A required component of the adapter could not be loaded.\n"
                    + "This often happens if the application is not fully or correctly installed.\n"
                    + "Please try reinstalling the adapter.\n";
            JOptionPane.showMessageDialog(null, message, "Application Error", JOptionPane.ERROR_MESSAGE);
            if (adapter != null) {
                adapter.logger.log(message);
            }
            // Exits with status 1 after the dialog. Logging to the adapter's logger happens only
            // if the constructor got far enough to produce an adapter.
            System.exit(1);

        } catch (Throwable e) {
            // Any other Throwable from startup is only printed; main then returns while any
            // threads already started keep running.
            System.out.println("Error, exiting main thread!!!");
            e.printStackTrace();
        } finally {
            System.out.println("Finnally");
        }
    }

    /**
     * Used only when the tray icon is disabled. Closing the window is routed to textOut.warnExit
     * instead of closing it directly.
     */
    public WindowAdapter onWindowCloseEventListener = new WindowAdapter()
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            textOut.warnExit();
        }
    };

    /**
     * Brings the adapter up in a fixed order: logger, live API, configuration, window or tray
     * icon, bridge and ODBC connector, request queue, auto-update settings, temp folder, worker
     * thread, connection, timer, company check, and finally a settings summary or the setup
     * dialog. Later steps rely on objects created by earlier ones.
     */
    public void initialize()
    {
        startLogger(getVersion());
        customerArAccount = "";

        liveApi = new ApPtAdapterAPI(this);
        // The live API is started before the configuration is loaded, and the shutdown hook below
        // terminates it however the JVM exits.
        liveApi.start();

        // Shut down the Live Api if the JVM closes
        Runtime.getRuntime().addShutdownHook(
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        liveApi.terminate();
                    }
                }));

        // Load config data from file
        loadConfiguration();

        // Without a tray icon the output window stays visible, and its close button does nothing
        // except through onWindowCloseEventListener.
        if (config.noTrayIcon) {
            textOut.setVisible(true);
            textOut.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            textOut.addWindowListener(onWindowCloseEventListener);
            BufferedImage image = textOut.readImageFromJar("ApAdapterLive.jar", "AccuPOS.png");
            textOut.setIconImage(image);
        } else {
            makeTrayIcon();
        }
        // Both are created before the worker thread starts, because processRequests calls
        // commandReply and odbcConnector for almost every action.
        ptComBridge = new PtComBridge(this);
        odbcConnector = new ODBCConnector(this);

        // The queue must exist before handleRequest is called and before the worker thread calls
        // take on it.
        requestQueue = new LinkedBlockingQueue<RequestQueueData>();

        //////////////////////////// auto updater config ////////////////////////////
        //Last time items and customers were transmitted
        timestampModifedFrom = new Timestamp(System.currentTimeMillis());

        // A missing AutoUpdate.cfg is created empty. The following read then returns an empty
        // string, and the defaults are written into the file.
        File autoConfigFile = new File("AutoUpdate.cfg");

        if (false == autoConfigFile.exists()) {
            try {
                autoConfigFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                addToText("ERROR: Could not create the file AutoUpdate.cfg.");
            }
        }

        String autoUpdateConfig = Utility.getXml("AutoUpdate.cfg");
        if (autoUpdateConfig != null) {
            // For an empty file, the current time and the current autoUpdateActive value (true by
            // default) are written in the same element format that autoUpdateTaskHandler rewrites
            // after each pass.
            if (autoUpdateConfig.isEmpty()) {
                String configXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                        + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
                try {
                    Utility.writeXml("AutoUpdate.cfg", configXml);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                // A stored file overrides both defaults. The timestamp text is what
                // Timestamp.toString wrote, which Timestamp.valueOf reads back; unparseable text
                // keeps the current time, so no older changes are fetched.
                autoUpdateActive = Utility.getBooleanElement("autoUpdateActive", autoUpdateConfig);

                String timestampModifedFromText = Utility.getElement("timestampModifedFrom", autoUpdateConfig);
                if (false == timestampModifedFromText.isEmpty()) {
                    try {
                        timestampModifedFrom = Timestamp.valueOf(timestampModifedFromText);
                    } catch (Exception e) {
                        // We already have the current time for a default
                    }

                }

            }
        }

        // Create a folder for temporary files
        File tempFilesDir = new File(userDir + File.separator + "tempfiles");
        // tempfiles must exist before any import or export writes its exchange files there; mkdir
        // creates only this one level.
        if (!tempFilesDir.exists()) {
            tempFilesDir.mkdir();
        }

        // processRequests loop, handles all integrator requests
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // processRequests loops forever by itself, so this outer loop only restarts it
                // after an exception escapes. A LinkageError is passed to handleLinkageError, and
                // other exceptions are printed.
                while (true) {
                    try {
                        processRequests();
                        System.out.println("processRequests ended");
                    } catch (java.lang.LinkageError ex) {
                        handleLinkageError(ex);
                    } catch (Exception e) {
                        System.out.println("processRequests exception");
                        e.printStackTrace();
                    }
                }
            }
        });
        // The consumer thread is running before startConnection, so requests that arrive on the
        // new connection are taken from the queue as soon as they are put.
        t.start();
        startConnection();

        // The timer starts only when auto-update is active; its first run is autoUpdatePeriod
        // after this call.
        if (autoUpdateActive) {
            startAutoUpdate();
        }
        // A null path means no default company is configured. The company lookups and the
        // authorization check are then skipped and the name stays empty.
        String companyPath = config.getCompanyPath("");
        String companyName = "";
        if (companyPath != null) {
            // Load the companies to find the name of the selected one
            getCashSalesAccountingRef("");
            getCompanies();
            int len = companyList.size();
            // The display name comes from the company whose path equals the configured path
            // exactly, case included. If several match, the last one wins.
            for (int i = 0; i < len; i++) {
                AccountingCompany accountingCompany = (AccountingCompany) companyList.get(i);
                if (accountingCompany.path.equals(companyPath)) {
                    companyName = accountingCompany.name;
                }
            }
            // Warns the user when the live API reports that this app is not authorized for the
            // selected company.
            checkAppAuthorization(companyPath);
        }

        try {
            // Only the copy in userDir counts here. If it exists, the settings are logged;
            // otherwise the setup dialog opens.
            String path = userDir + File.separator + "ApPtAdapter.cfg";
            File checkFile = new File(path);
            if (checkFile.exists()) {

                //log user info
                addToText("\nAdapter Settings");
                // Empty settings are logged as EMPTY. The two passwords are logged only as EMPTY
                // or a fixed mask, never as their value.
                if (companyPath == null || companyPath.isEmpty()) {
                    companyPath = "EMPTY";
                }
                addToText("Selected Company: " + companyName + " | " + companyPath);

                String adjustmentAccount = config.inventoryAdjustmentsGlAccount;
                if (adjustmentAccount.isEmpty()) {
                    adjustmentAccount = "EMPTY";
                }
                addToText("Inventory Adjustments GL Account: " + adjustmentAccount);

                String apAccount = config.accountsPayableAccount;
                if (apAccount.isEmpty()) {
                    apAccount = "EMPTY";
                }
                addToText("Accounts Payable Account: " + apAccount);

                String arAccount = config.accountsReceivableAccount;
                if (arAccount.isEmpty()) {
                    arAccount = "EMPTY";
                }
                addToText("Accounts Receivable Account: " + arAccount);

                String user = config.userName;
                if (user.isEmpty()) {
                    user = "EMPTY";
                }
                addToText("Username: " + user);

                String password = config.password;
                if (password.isEmpty()) {
                    password = "EMPTY";
                } else {
                    password = "*********";
                }
                addToText("Password: " + password);

                String odbcPassword = config.odbcPassword;
                if (odbcPassword.isEmpty()) {
                    odbcPassword = "EMPTY";
                } else {
                    odbcPassword = "*********";
                }
                addToText("ODBCPassword: " + odbcPassword);

                String odbcServer = config.odbcServer;
                if (odbcServer.isEmpty()) {
                    odbcServer = "EMPTY";
                }
                addToText("ODBCServer: " + odbcServer);
                addToText("\n");
            } else {
                addToText("ApPTAdapter.cfg is missing\n");
                doSetup();
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Waits up to five one-second sleeps for the connector to appear, then opens and closes one
     * connection for the default site. Only success produces a dialog; a null connection adds no
     * message here.
     */
    void testOdbcConnection()
    {
        for (int trys = 5; odbcConnector == null && trys > 0; trys--) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (odbcConnector == null) {
            showMessageDialog("Adapter's ODBC Connector was not initalized, quiting ODBC connection test.");
            return;
        }

        addToText("Starting to test ODBC conneciton with default site");
        Connection conn = odbcConnector.getDbConnection("");
        if (conn != null) {
            showMessageDialog("ODBC Connection Successful!");
            try {
                conn.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Asks the live API whether the app may access the company at companyPath. The message element
     * is always logged, and a warning dialog appears only for a non-empty response whose status is
     * not "ok" in any case.
     */
    void checkAppAuthorization(String companyPath)
    {
        String response = liveApi.sendLiveApiRequest("<Action>CheckAppAuthorization</Action><Company>" + companyPath + "</Company>");
        String status = Utility.getElement("status", response);
        String msg = Utility.getElement("message", response);
        addToText(msg);

        if (!response.isEmpty()) {
            if (!status.equalsIgnoreCase("ok")) {
                addToText("In Sage 50, reopen company and allow access for Pt Adapter Live ");
                showMessageDialog(msg + "\nIn Sage 50, reopen company and allow access for Pt Adapter Live");
            }
        }

    }

    /**
     * Runs on the timer thread. When connected, it pages items and customers modified since
     * timestampModifedFrom and sends each non-empty page as an unrequested ModifiedItemsCustomer
     * response, then persists the new lower bound.
     */
    public void autoUpdateTaskHandler()
    {
        if (isConnected()) {
            System.out.println("Starting Get Modified Items/Customers");
            try {

                //fetch modified items and customers
                Timestamp lastTimestamp = timestampModifedFrom;
                // now is fixed once per pass, so every page uses the same window, and the next
                // pass starts exactly where this one ended, without a gap or an overlap.
                Timestamp now = new Timestamp(System.currentTimeMillis());

                boolean hasMoreItems = true;
                boolean hasMoreCustomers = true;
                int page = 0;
                // Both lists share the page index. For example, with three item pages and one
                // customer page: page 0 sends both, pages 1 and 2 send items only, and page 3
                // finds both empty and ends the loop.
                while (hasMoreCustomers || hasMoreItems) {
                    XmlInventory items = new XmlInventory();
                    if (hasMoreItems) {
//                      AutoUpdate: retrieve modified items
                        ArrayList itemsList = odbcConnector.getItems(lastTimestamp, now, "", true, page);
                        items.setItems(itemsList);
                        // Once a list returns an empty page its flag stays false, so that query is
                        // not repeated on later pages.
                        hasMoreItems = itemsList.size() > 0;
                    }

                    XmlARCustomers customers = new XmlARCustomers();
                    if (hasMoreCustomers) {
//                      AutoUpdate: retrieve modified customers
                        ArrayList customersList = odbcConnector.getCustomers(lastTimestamp, now, "", true, page);
                        customers.setCustomers(customersList);
                        hasMoreCustomers = customersList.size() > 0;
                    }

                    page++;

                    // The last iteration, where both lists came back empty, sends nothing.
                    if (hasMoreCustomers || hasMoreItems) {
                        // Response to Integrator App
                        String serialNumber = "";
                        XmlResponse response = new XmlResponse(serialNumber, "ModifiedItemsCustomer");
                        // The millisecond suffix gives each pushed page its own request id,
                        // because no integrator request exists to echo.
                        response.requestId = "ModifiedItemsCustomer" + System.currentTimeMillis();

                        StringBuilder sb = new StringBuilder();
                        if (hasMoreCustomers) {
                            sb.append(customers.toXml(false));
                        }
                        if (hasMoreItems) {
                            sb.append(items.toXml());
                        }
                        response.result = sb.toString();
                        sendResponse(response);
                    }
                }

                //update AutoUpdate.cfg timestamp to now
                timestampModifedFrom = now;

                // The new lower bound is persisted so a restart resumes from it. A failed write is
                // only reported, and the in-memory value has already advanced.
                try {
                    String configXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                            + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
                    Utility.writeXml("AutoUpdate.cfg", configXml);
                } catch (IOException ex) {
                    addToText("IOException error, could not update AutoUpdate.cfg");
                    ex.printStackTrace();
                }
            } catch (LinkageError ex) {
                // After a LinkageError the timer is cancelled, so no further passes run until
                // startAutoUpdate is called again.
                stopAutoUpdate();
                handleLinkageError(ex);
            } catch (RuntimeException ex) {
                // the timestamp stays, so the next run fetches these changes again
                handleException(ex);
            }
        }
    }

    /**
     * Runs autoUpdateTaskHandler every autoUpdatePeriod milliseconds.
     */
    public void startAutoUpdate()
    {
        // Cancelling first means repeated calls leave exactly one active timer.
        stopAutoUpdate();
        // A daemon timer thread does not keep the JVM alive on its own.
        autoUpdateTimer = new Timer("AutoUpdate", true);
        autoUpdateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                autoUpdateTaskHandler();
            }
        }, autoUpdatePeriod, autoUpdatePeriod);
    }

    /**
     * Safe to call repeatedly: the null check makes a second call do nothing.
     */
    public void stopAutoUpdate()
    {
        if (autoUpdateTimer != null) {
            autoUpdateTimer.cancel();
            autoUpdateTimer = null;
        }
    }

    /**
     * Blocks until the bridge returns the accounting system's reply to the ACTION string. Callers
     * test that text for phrases such as "Success" or "FAILED".
     */
    public String commandReply(String command)
    {
        return ptComBridge.commandReply(command);
    }

    /**
     * Opens the configuration dialog unless setupOpen shows one is already open.
     */
    public void doSetup()
    {
        if (setupOpen == false) {
            setupOpen = true;
            ApPtConfig config = new ApPtConfig(this, true);
            config.setVisible(true);
        }
    }

    /**
     * These three getters read the configured GL accounts each time, so a change made in setup is
     * used by the next import without a restart.
     */
    public String getInventoryAdjustmentsAccount() {                       
        return config.inventoryAdjustmentsGlAccount;
    }

    public String getApAccount() {                       
        return config.accountsPayableAccount;
    }


    public String getArAccount() {                       
        return config.accountsReceivableAccount;
    }

    /**
     * Returns the version of the adapter
     *
     * @return String the version of the adapter
     */
    public static String getVersion()
    {
        return "3.5";
    }

    /**
     * Remove any *.csv files in the working directory
     */
    public void removeCsvFiles()
    {
        // Deletes the files accepted by CsvFileFilter in the working directory only; files under
        // tempfiles are not touched, and a failed delete is ignored.
        String userDir = System.getProperty("user.dir");
        File folder = new File(userDir);

        File[] files = folder.listFiles(new CsvFileFilter());

        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Writes the message and stack trace of the passed Exception to the text
     * area and the log.
     *
     * @param e Exception
     */
    public void handleException(Exception e)
    {
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        // The message is followed by every stack frame, one per line. It goes through
        // super.addToText and logger.log, so it is not written again by this class's addToLog.
        String logText = e.getLocalizedMessage();
        for (int i = 0; i < len; i++) {
            logText += traces[i] + "\n";
        }
        super.addToText(logText);
        logger.log(logText);
    }

    /**
     * Displays the passed String in the Text Area and saves it to the log. Its
     * main functionality is to print the string to the text area.
     *
     * @param text String
     */
    @Override
    public void addToText(String text)
    {
        // Every message shown in the window is also appended to the log through addToLog.
        super.addToText(text);
        addToLog(text);
    }

    /**
     * Handles the result by sending the String passed to addToText and
     * writing it to the log.
     *
     * @param result String
     */
    void handleResult(String result)
    {
        // Shows the result with a trailing newline and also writes it to the logger.
        addToText(result + "\n");
        logger.log(result);

        String upResult = result.toUpperCase();
    }

    /**
     * Asks the accounting system to export the given PO to PtPurchaseOrdersExport.xml in
     * tempfiles, waits for the file to settle, and rebuilds purchaseOrdersList from it.
     */
    public void getPoList(String site, String poNumber)
    {
        String command
                = "<ACTION>EXPORT_PURCHASE_ORDER</ACTION>"
                + "<SITE>" + site + "</SITE>"
                + "<PO_NUMBER>" + poNumber + "</PO_NUMBER>";

        commandReply(command);

        File poFile = new File(System.getProperty("user.dir") + "\\tempfiles\\" + "PtPurchaseOrdersExport.xml");
        // The length is read before the first one-second pause; the loop below then repeats until
        // two reads one second apart agree. For example, sizes 0, 4096, 8192, 8192 stop after the
        // third check; an absent file reads 0 both times and passes at once.
        long fileLen = poFile.length();

        try {
            Thread.currentThread().sleep(1000);
            setStatus(" waiting for Peachtree . . . ");
        } catch (Exception e) {
            handleException(e);
        }

        while (fileLen != poFile.length()) {
            fileLen = poFile.length();
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
        }

        // Waits up to 30 one-second pauses for write access. On timeout it only logs and returns,
        // leaving the previous purchaseOrdersList in place.
        int timeout = 30;
        while (!poFile.canWrite() && timeout > 0) {
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
            timeout--;
        }
        if (!poFile.canWrite()) {
            logger.log("timeout waiting for access to " + "PtPurchaseOrdersExport.xml ");
            return;
        }

        try {
            // The whole file is read line by line and rejoined with CRLF, so the element helpers
            // see the original structure.
            BufferedReader reader = new BufferedReader(new FileReader(poFile));
            StringBuffer poXmlBuffer = new StringBuffer();
            String line = "";
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    poXmlBuffer.append(line + "\r\n");
                }
            }
            reader.close();
            String poXml = new String(poXmlBuffer);
            // The list is replaced before parsing starts, so an exception partway through leaves
            // only the orders parsed so far.
            purchaseOrdersList = new ArrayList();
            ArrayList lines;
            String thisPoXml, thisPoNumber;
            PurchaseOrder thisPo;
            String thisLineXml, item, lineText;
            int lineNumber;
            // Orders without a PO_Number are skipped. For each PurchaseLine, the Item_ID and
            // DistributionNumber form a pair, and only pairs with a non-empty item and a positive
            // number are recorded.
            ArrayList poList = getElementListOpen("PAW_PurchaseOrder", poXml);
            int len = poList.size();
            for (int i = 0; i < len; i++) {
                thisPoXml = (String) poList.get(i);
                thisPoNumber = getElement("PO_Number", thisPoXml);
                if (thisPoNumber != null && thisPoNumber.length() > 0) {
                    thisPo = new PurchaseOrder(thisPoNumber);
                    lines = getElementList("PurchaseLine", thisPoXml);
                    int linesLen = lines.size();
                    for (int l = 0; l < linesLen; l++) {
                        thisLineXml = (String) lines.get(l);
                        item = getElementOpen("Item_ID", thisLineXml);
                        lineText = getElement("DistributionNumber", thisLineXml);
                        lineNumber = 0;
                        if (lineText != null & lineText.length() > 0) {
                            // A non-numeric DistributionNumber throws NumberFormatException, which
                            // the outer catch reports, ending the parse at that line.
                            lineNumber = new Integer(lineText).intValue();
                        }
                        if (item != null & item.length() > 0 && lineNumber > 0) {
                            thisPo.addLine(item, lineNumber);
                        }
                    }
                    purchaseOrdersList.add(thisPo);
                }
            }

        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Queues a request from the Integrator App for processRequests.
     *
     * @param requestXml XML string request from Integrator App
     */
    public void handleRequest(String requestXml)
    {
        // Queues the request for the worker thread rather than processing it here, so the caller
        // returns at once. Any failure while queueing is turned into an ERROR response below.
        RequestQueueData queueData;
        boolean hasError = false;
        IOException hasIOError = null;
        InterruptedException hasInterruptedError = null;

        try {

            // The check is case-sensitive: only actions containing the upper-case text EXPORT are
            // always queued inline.
            String action = Utility.getElement("action", requestXml);
            /* Make EXPORT requests and regular requests act like a queue part 1/2*/
            if (currentRequest != null && !action.contains("EXPORT")) {
                // While a request is being processed, a non-export request is written to tempfiles
                // under its action name plus the current milliseconds, and only that path is
                // queued. Inline and file-backed entries share one FIFO, so arrival order is kept.
                String queueFileName = userDir + File.separator + "tempfiles" + File.separator + action + System.currentTimeMillis() + ".xml";
                File queueDir = new File(userDir + File.separator + "tempfiles").getCanonicalFile();
                File queueFile = new File(queueFileName).getCanonicalFile();
                // Canonical paths are compared, so an action text whose path separators or ".."
                // would place the file outside tempfiles raises IOException, and the caller gets
                // an ERROR reply instead.
                if (!queueFile.toPath().startsWith(queueDir.toPath())) {
                    throw new IOException("Invalid request action: " + action);
                }
                Utility.writeXml(queueFileName, requestXml);
                queueData = new RequestQueueData(queueFileName);
                // LinkedBlockingQueue is unbounded here, so put returns immediately; the
                // InterruptedException branch exists only because put declares it.
                requestQueue.put(queueData);
            } else {
                queueData = new RequestQueueData();
                queueData.requestXml = requestXml;
                requestQueue.put(queueData);
            }

        } catch (IOException e) {
            hasError = true;
            hasIOError = e;
        } catch (InterruptedException e) {
            hasError = true;
            hasInterruptedError = e;
        }
        if (hasIOError != null) {
            hasIOError.printStackTrace();
        }
        if (hasInterruptedError != null) {
            hasInterruptedError.printStackTrace();
        }
        // The ERROR reply carries the request's own SerialNumber, IntegratorAction and RequestId,
        // so the integrator can match it to what it sent.
        if (hasError) {
            String serialNumber = Utility.getElement("SerialNumber", requestXml);
            String integratorAction = Utility.getElement("IntegratorAction", requestXml);
            XmlResponse res = new XmlResponse(serialNumber, integratorAction);
            res.requestId = Utility.getElement("RequestId", requestXml);
            res.status = "ERROR";
            sendResponse(res);
        }
    }

    public void sendResponse(XmlResponse response)
    {
        // With a filename set and status exactly "OK", the result is replaced by that file's
        // content from userDir; EXPORT_EMPLOYEES and IMPORT_ITEMS rely on this. Any other status
        // keeps the result as built.
        if (!response.filename.isEmpty() && response.status.equals("OK")) {
            String filename = userDir + File.separator + response.filename;
            response.result = Utility.getXml(filename);
        }

        // The adapter code is appended on every call, so sending the same response object twice
        // would carry the element twice.
        response.additionalInfoXml = response.additionalInfoXml + "<AdapterCode>PT</AdapterCode>";

        websocketReply(response.toXml());
    }
	


	/**
	 * Single consumer loop: take blocks until a request arrives, each request is handled to
	 * completion, and exceptions are logged per request so the loop keeps going.
	 */
	public void processRequests() {
		while (true) {
			System.out.println("Waiting for requestQueue");
			String requestXml = null;
			try {
				currentRequest = requestQueue.take();
				System.out.println("Got new request from requestQueue");
				// File-backed requests are read back from tempfiles. The file is left in place
				// after reading.
				if (!currentRequest.queueFileName.isEmpty())
					requestXml = Utility.getXml(currentRequest.queueFileName);
				else
					requestXml = currentRequest.requestXml;


				setStatus("checking request ...");		
				String requestId = Utility.getElement("RequestId", requestXml);
				String integratorAction = Utility.getElement("IntegratorAction", requestXml);

				XmlRequest request = new XmlRequest(requestXml);

				String serialNumber = request.getSerialNumber();
				boolean liveAccounting = Utility.getBooleanElement("LiveAccounting", requestXml);

				clearText();

				String action = request.getAction();
				String site = request.getSite();				

				// create a response object
				XmlResponse response = new XmlResponse(serialNumber,integratorAction);
				response.requestId = requestId;

				// the response carries the company path of its site
				response.companyPath =  config.getCompanyPath(site);
				// A site without a configured company ends the request after three messages. No
				// response is sent, and the finally block still clears currentRequest.
				if(response.companyPath == null) {
					addToText("Could not find company for site: "+ site + " .");
					addToText("Make sure that company is set correctly in the adapter setup.");
					addToText("Aborting " +action);
					continue;
				}

				setStatus("checking request ...");		
				String path = request.getDataFilePath();
				String apVersion = request.getVersion();
				// The request's Version, parsed as a float, is compared against the accounting
				// system's major version; a missing Version leaves 0, which fails the check below.
				float apMajorVersion= 0;

				if ((apVersion != null) && (apVersion.length() > 0)) 
					apMajorVersion = Float.parseFloat(apVersion);

				String apSerialNumber = request.getSerialNumber();
				clearText();

				//check version of POS against Sage 50 US version
				int ptMajorVersion = 9999;
				String ptVer = commandReply("<ACTION>GET_PTVERSION</ACTION><SITE>" + site + "</SITE>");
				System.out.println("Sage 50 US version " + ptVer);
				// The reply's text before its first dot is reduced by 2000. For example,
				// "2024.0.1" gives 24; a reply without a dot keeps 9999, so nearly every request
				// is then refused.
				if (ptVer != null && ptVer.contains("."))
				{
					String[] split = ptVer.split("\\.");					
					ptVer=split[0];
					ptMajorVersion=Integer.valueOf(ptVer)-2000;
				}
				else

					addToText("Coult not obtain Sage 50 US Version");

				// For a mismatch, "23.5" < 24 refuses the request and "24.1" proceeds. The reply
				// goes straight to websocketReply, so no AdapterCode element is added, and
				// processing continues with the next request.
				if (apMajorVersion < ptMajorVersion)
				{
					String msg = "This version of Sage 50 US requires a newer version of AccuPOS.  \r\n" +
							"Please contact your dealer for details.";

					handleResult(msg);

					action="VERSION_MISMATCH";
					response.status="PT_VERSION_MISMATCH";
					response.message= msg;
					websocketReply(response.toXml());						
					continue;
				}

				// -----------------------------------------------------------------------------------
				handleResult(" action " + action + "   site " + site );
				// ------------------------------------------------------------------------------------
				// Export items
				if (action.compareToIgnoreCase("EXPORT_ITEMS") == 0 && autoUpdateActive) {					
					// Auto-update path: items come from ODBC in pages of blockSize. A BlockNum of
					// 0 or a missing BlockNum counts as block 1, which recounts the items and
					// recomputes totalBlocks for the following block requests.
					setStatus("Get Items . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					int totalCount = 0;

					if (requestBlockNum == 1) {
						totalBlocks = 0;
						totalCount = odbcConnector.getItemsCount(site);
						totalBlocks = (int) Math.ceil(totalCount / (double) blockSize);	
						addToLog("totalBlocks="+ totalBlocks);
					}
					
					addToText("\r\n\r\nStarting to export items - Block " + requestBlockNum + " / " + totalBlocks);
					XmlInventory items = new XmlInventory();
					// Block numbers are one-based and pages zero-based, so block 3 reads page 2.
					ArrayList itemsList = odbcConnector.getItems(null, null, site, true, requestBlockNum - 1);
					items.setItems(itemsList);

					response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
					response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";

					if (itemsList.size() > 0) {
						response.result = items.toXml();	
						sendResponse(response);
						addToText("Finished Exporting Items " + itemsList.size() + " - Block " + requestBlockNum + " / "
								+ totalBlocks);
					} else {
						// An empty page is reported as ERROR, but the block counters are still
						// included, so the client can see where it stopped.
						response.status = "ERROR";
						sendResponse(response);
						addToText("Items not exported, 0 items found - Block " + requestBlockNum + " / "
								+ totalBlocks);
					}
					
				} else if (action.compareToIgnoreCase("EXPORT_ITEMS") == 0 && !autoUpdateActive) {					
					// CSV path: block 1 makes the accounting system export PtItems.csv and splits
					// it into ApItems.N.xml files; later blocks only read the file prepared during
					// block 1, so block 1 must come first.
					setStatus("Get Items . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					
					addToLog("requestBlockNum="+ requestBlockNum);

					if (requestBlockNum == 1) {
						busy();
						String command = "<ACTION>EXPORT_ITEMS</ACTION><SITE>" + site + "</SITE>"; 
						

						addToLog("Exporting items. blockNum="+ requestBlockNum);

						int trys = 3;
						boolean exportDone = false;
						String result ="";

						// Up to three attempts; only a reply that is exactly "Success" counts, and
						// the last reply decides the outcome.
						while ((exportDone == false) && (trys > 0)) {
							result = commandReply(command);
							exportDone = result.equals("Success");
							trys--;
						}

						boolean isGood = result.equals("Success");
						if (isGood == false) {
							addToLog("Exporting items FAILED! blockNum="+ requestBlockNum);
							response.status = "ERROR";
							addToText("Could not get items from Sage 50 for Block Number" + requestBlockNum + "\nReason: "
									+ response.message);
							sendResponse(response);
						}
						else {
							setStatus("Get Items . . . . parsing CSV");
							// The return value counts every CSV line, header included, and matches
							// the number of block files written. For example, 6001 lines give
							// ceil(6001/3000) = 3 files and totalBlocks 3.
							int totalCount = splitAndParseCSV(userDir + "\\tempfiles\\PtItems.csv", blockSize);
							if(totalCount >0) {
								totalBlocks = (int) Math.ceil(totalCount / (double) blockSize);	
								addToLog("totalBlocks="+ totalBlocks);
								addToLog("Exporting items SUCCESS! total blocks "+ totalBlocks);
								response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";

								response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
								// The file index equals the requested block number, matching the
								// numbering splitAndParseCSV uses.
								response.result = Utility.getXml(userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml");
								response.status="OK";
								// A missing or empty block file turns the reply into ERROR with
								// the path in the message, even though the export itself
								// succeeded.
								if(response.result == null || response.result.isEmpty()) {
									response.status = "ERROR";
									response.message = "Adapter could not read "+ userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml";
								}

								addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
							}else {
								addToText( "Items not exported.");
								response.status = "ERROR";
								response.message = "Items not exported.";
							}
							sendResponse(response);
						}
					} else {
						// Later blocks send whatever the block file holds, without the emptiness
						// check done for block 1.
						addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						response.result = Utility.getXml(userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml");	
						sendResponse(response);
					}

					idle();
				}

				// ------------------------------------------------------------------------------------
				// Export Customers
				if (action.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0 && autoUpdateActive) {					
					// Same paging as the item export, but the count comes from fetching every
					// customer unpaged, and block 1 also carries the tax codes ahead of the
					// customer list.
					setStatus("Get customers . . . ");

					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}

					int totalCount=0;
					if (requestBlockNum == 1) {
						totalBlocks = 0;
						totalCount = odbcConnector.getCustomers(null, null, site, false, 0).size();
						totalBlocks = (int) Math.ceil(totalCount / (double) blockSize);	
						addToLog("totalBlocks="+ totalBlocks);
						String taxCodes = getTaxCodesXml(site);
						// Tax codes go only into block 1's result, appended to whatever result the
						// new response started with.
						response.result +=  taxCodes;
					}
					addToText("Starting to export customers - Block " + requestBlockNum
							+ " / " + totalBlocks);
					XmlARCustomers customers = new XmlARCustomers();
					ArrayList customersList = odbcConnector.getCustomers(null, null, site, true, requestBlockNum - 1);
					customers.setCustomers(customersList);

					response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
					response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";

					if (customersList.size() > 0) {
						// Customers are appended after the tax codes, so block 1's result holds
						// both.
						response.result +=  customers.toXml(false);
						sendResponse(response);
						addToText("Finished Exporting Customers "
								+ customersList.size() + " - Block "
								+ requestBlockNum + " / " + totalBlocks);
					} else {
						response.status = "ERROR";
						sendResponse(response);
						addToText("Customers not exported, 0 customers found - Block "
								+ requestBlockNum + " / " + totalBlocks);
					}		
				}else if (action.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0 && !autoUpdateActive)
				{					
					// CSV path for customers, mirroring the item flow. Tax codes are fetched
					// before the export, so block 1 carries them even when the export later fails.
					setStatus("Get Customers . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					addToLog("requestBlockNum="+ requestBlockNum);


					if (requestBlockNum == 1) {
						busy();
						String taxCodes = getTaxCodesXml(site);
						response.result +=  taxCodes;
						
						String command = "<ACTION>EXPORT_CUSTOMERS</ACTION><SITE>" + site + "</SITE>";
						
						
						addToLog("Exporting customers. blockNum="+ requestBlockNum);

						int trys = 3;
						boolean exportDone = false;
						String result ="";

						while ((exportDone == false) && (trys > 0)) {
							result = commandReply(command);
							exportDone = result.equals("Success");
							trys--;
						}

						boolean isGood = result.equals("Success");
						if (isGood == false) {
							addToLog("Exporting customers FAILED! blockNum="+ requestBlockNum);
							response.status = "ERROR";
							addToText("Could not get customers from Sage 50 US for Block Number " + requestBlockNum + "\nReason: "
									+ response.message);
							sendResponse(response);
						}
						else {
							setStatus("Get Customers . . . . parsing CSV");
							int totalCount = splitAndParseCSV(	userDir + "\\tempfiles\\PtCustomers.csv", blockSize);
							if(totalCount >0) {
								totalBlocks = (int) Math.ceil(totalCount / (double) blockSize);	
								addToLog("totalBlocks="+ totalBlocks);
								addToLog("Exporting customers SUCCESS! total blocks "+ totalBlocks);
								response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
								response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
								// The customer block is appended only when the file could be read;
								// otherwise the reply is ERROR, still carrying the tax codes.
								String apCustomers = Utility.getXml(userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml");
								response.status="OK";
								if(apCustomers == null || apCustomers.isEmpty()) {
									response.status = "ERROR";
									response.message = "Adapter could not read "+ userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml";
								}else
									response.result +=  apCustomers;

								addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
							}else {
								addToText( "Customers not exported.");
								response.status = "ERROR";
								response.message = "Customers not exported.";
							}
							sendResponse(response);
						}
					} else {
						addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						// Later blocks assign the result rather than appending to it, so they
						// never carry tax codes.
						response.result = Utility.getXml(userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml");	
						sendResponse(response);
					}

					idle();
				}


				else if (action.compareToIgnoreCase("IMPORT_EMPLOYEE_TIMES") == 0) {

					// Writes one time-ticket file per employee and imports each one with
					// IMPORT_TIMES. Every file is attempted, and any reply containing "while
					// importing times" marks the whole request as ERROR.
					setStatus("Import Employee Times ....");
					ArrayList filesList = importEmployeeTimesIndividual(path, site, requestXml);

					int len = filesList.size();
					boolean success = true;
					for (int i = 0; i < len; i++) {
						String filename = (String) filesList.get(i);
						String command = "<ACTION>IMPORT_TIMES</ACTION><SITE>" + site + "</SITE><FILENAME>" + filename + "</FILENAME>";
						String result = commandReply(command);
						
						handleResult("import  " + filename + " " + result);

						if (result.contains("while importing times"))
							success = false;
					}

					if (!success)
						response.status = "ERROR";

					sendResponse(response);
				} else if (action.compareToIgnoreCase("EXPORT_EMPLOYEES") == 0) {
					setStatus("Get employees . . . ");
					// The old CSV is deleted first, so getEmployees waits on and parses only a
					// file written by this export.
					File f = new File(userDir + "\\tempfiles\\PtEmployees.csv");
					f.delete();
					
					String command = "<ACTION>EXPORT_EMPLOYEES</ACTION><SITE>"+ site + "</SITE>";
					String result = commandReply(command);
					
					handleResult(result);

					getEmployees();
					// The reply is checked only after getEmployees has run, so TcEmployees.xml is
					// rebuilt even for a failed export; sendResponse attaches it only when the
					// status is still OK.
					if (result.contains("while exporting employees") || result.contains("Employees not exported")) {
						response.status = "ERROR";
					}

					response.filename = "TcEmployees.xml";
					sendResponse(response);					
				} else if (action.compareToIgnoreCase("IMPORT_ITEMS") == 0) {
					// Writes PtNewItems.xml for line items without an accounting ref and imports
					// it. A reply containing FAILED or ERROR fails the request, while WARNING is
					// only logged.
					removeCsvFiles();
					setStatus("Import Items ....");					
					if (importItems(path, site, requestXml)) {
						boolean failed = false;
						String command = "<ACTION>IMPORT_ITEMS</ACTION><SITE>" + site + "</SITE>"; 
						


						String thisResult = commandReply(command);
						if (thisResult.contains("FAILED") || thisResult.contains("ERROR"))
						{
							logger.log("error importing items");
							handleResult("error importing PtNewItems.xml " + thisResult);
							// Email notices are sent only for request versions above 9.0.
							if(apMajorVersion>9.0)
								emailNotice("error importing PtNewItems.xml <br>"+thisResult,"Items Import Failed.  Serial Number: " + apSerialNumber);
							failed=true;
						}
						if (thisResult.indexOf("WARNING") >=0)
						{
							logger.log("warning importing PtNewItems.xml ");
							handleResult("warning importing PtNewItems.xml " + thisResult);
						}
						if (!failed)
							handleResult("New items import completed successfully");
						else
							response.status="ERROR";
					} 
					else {
						// testResults holds the messages from loadTestData and the code checks, so
						// the failure report lists what was missing.
						testResults += "<br>\r\n\r\n**** ITEMS NOT IMPORTED ****";
						if(apMajorVersion>9.0)
							emailNotice("error preparing files for new items import " + path + "\n<br>" + testResults,"New Items Import Failed. "+apSerialNumber);
						handleResult(testResults);	 
						response.status="ERROR";
					}						

					// On OK, sendResponse loads ApItems.xml from the working directory into the
					// result.
					response.filename = "ApItems.xml";
					sendResponse(response);
				}

				// ------------------------------------------------------------------------------------
				// Import Sales
				else if (action.compareToIgnoreCase("IMPORT_SALES") == 0) {

					// Sales import: importSales writes the exchange files and csvList; new
					// customers and new items are imported before any invoice, so invoice rows can
					// refer to them; cash receipts and the cash journal follow only when every
					// invoice file was accepted.
					boolean failed = false;
					boolean isResend = Utility.getBooleanElement("IsResend", requestXml);
					String till = Utility.getElement("zTill", requestXml);
					String sequence = Utility.getElement("zSequence", requestXml);
					boolean hasImportedInvoiceSales = false; 

					// The till and sequence are echoed in additionalInfoXml, so the integrator can
					// match the reply to the batch it sent.
					response.additionalInfoXml += "<Till>" + till + "</Till><Sequence>" + sequence + "</Sequence>";

					removeCsvFiles();

					setStatus("Import Sales ....");
					boolean includeSerialNumbers = true;
					// The status starts empty so the code below can tell whether a check inside
					// importSales already set a specific status, such as PT_TAX_ERROR or
					// PT_GL_ERROR; only an empty status is derived at the end.
					response.status="";
					if (importSales(path, includeSerialNumbers, site, requestXml, response)) {
						boolean isRetry = Utility.getBooleanElement("IsRetry", requestXml);		
						Hashtable missingCustomers = new Hashtable();
						Hashtable missingItems = new Hashtable();

						
						String command = "<ACTION>IMPORT_NEW_CUSTOMERS</ACTION><SITE>" + site + "</SITE>"; 
						commandReply(command);
						
						
						command = "<ACTION>IMPORT_ITEMS</ACTION><SITE>" + site + "</SITE>";
						commandReply(command);
						

						int len = csvList.size();
						for (int i = 0; i < len; i++) {
							String filepath = (String) csvList.get(i);
							
							command = "<ACTION>IMPORT_INVOICE</ACTION><SITE>" + site + "</SITE><FILENAME>"+filepath+"</FILENAME>";
							String thisResult = commandReply(command);
							
							// A file counts as imported when its reply contains neither FAILED nor
							// ERROR. One success is enough to mark that some invoice sales went
							// in, even if other files fail.
							if (!(thisResult.contains("FAILED") || thisResult.contains("ERROR")))
								hasImportedInvoiceSales = true;
							
							else {
								response.message += "Failed to import " + filepath + ". <br>\r\n";
								logger.log("error importing " + filepath);
								handleResult("error importing " + filepath + " " + thisResult);
								failed=true;

								// The reply text chooses what to look up: an Item ID complaint
								// makes getMissingItemsFromInvoice scan column 10 of that file,
								// and a Customer ID complaint makes getMissingCustomersFromInvoice
								// scan column 0.
								if(failed && thisResult.contains("This happened for Field Name: Item ID")) {
									getMissingItemsFromInvoice(filepath,missingItems,site);
								}
								else if (failed && thisResult.contains("This happened for Field Name: Customer ID")) {
									getMissingCustomersFromInvoice(filepath,missingCustomers,site);
								}								
							}							
							if ((thisResult.indexOf("WARNING")) >=0)
							{
								logger.log("warning importing " + filepath );
								handleResult("warning importing " + filepath + " - " + thisResult);
							}												
						}					

						String missingMsg = "";

						// Hashtable keys remove duplicates across files. The XML lists are added
						// only on a first attempt, while the message is shown on every attempt;
						// key order follows the Hashtable.
						if (!missingItems.isEmpty()) {
							String msg = "Items not found in Sage 50: ";
							String missingItemsXml =  "<MissingItems>";
							ArrayList list = new ArrayList(missingItems.keySet());
							int itemsLen = list.size();
							for (int i = 0; i < itemsLen; i++) {
								String id = (String) list.get(i);
								missingItemsXml += "<AccountingRef>" + id + "</AccountingRef>";
								msg += id + ", ";
							}
							missingItemsXml += "</MissingItems>";
							if(!isRetry)
								response.additionalInfoXml += missingItemsXml;
							handleResult(msg);
							missingMsg += msg;
						}

						if (!missingCustomers.isEmpty()) {
							String msg = "Customers not found in Sage 50: ";
							String missingCustomersXml =  "<MissingCustomers>";
							ArrayList list = new ArrayList(missingCustomers.keySet());
							int itemsLen = list.size();
							for (int i = 0; i < itemsLen; i++) {
								String id = (String) list.get(i);
								missingCustomersXml += "<AccountingRef>" + id + "</AccountingRef>";
								msg += id + ", ";
							}
							missingCustomersXml += "</MissingCustomers>";
							if(!isRetry)
								response.additionalInfoXml += missingCustomersXml;
							handleResult(msg);
							missingMsg += ("<br>" + msg);
						}


						if (!missingCustomers.isEmpty() || !missingItems.isEmpty()) {
							// Tells the user which till and sequence to resend once the missing
							// records exist.
							String msg = "Some items/customers are missing in Sage 50.<br>\r\nTry to resend till" + till	+ " sequence " + sequence;
							textOut.addToText(msg);	
							showMessageDialog(msg);
							response.message += msg  +  "<br>\r\n"+ missingMsg + "<br>\r\n";
						}

						if (!failed) {
							
							// Cash receipts are imported only when no invoice failed.
							command = "<ACTION>IMPORT_CASH_RECEIPTS</ACTION><SITE>" + site + "</SITE>";

							String thisResult = commandReply(command);
							
							
							failed = false;
							if (thisResult.contains("FAILED") || thisResult.contains("ERROR")) {
								String message = "error importing tendering adjustments. ";
								response.message += message + " <br>\r\n";
								logger.log(message);
								handleResult(message + thisResult);
								failed=true;
							}

							if (!failed) 
								handleResult("tendering adjustments import completed successfully.");						
						}

						if (!failed) {
							// The cash journal is imported only when the receipts also succeeded,
							// because failed carries over from the previous block.
							command = "<ACTION>IMPORT_CASH_JOURNAL</ACTION><SITE>" + site + "</SITE>";
							
							String thisResult = commandReply(command);
							
							
							failed = false;
							if (thisResult.contains("FAILED") || thisResult.contains("ERROR"))
							{
								String message = "error importing journal.";
								
								response.message += message + " <br>\r\n";
								logger.log(message);
								handleResult(message + thisResult);
								failed=true;
							}

							if (!failed) {
								handleResult("tendering journal import completed successfully.");
								handleResult("invoices import completed successfully");
							}
						}
					} else {
						// When importSales returns false, no command is sent for this batch, and
						// testResults explains which codes were missing.
						failed = true;
						testResults += "<br>\r\n\r\n**** SALES NOT IMPORTED ****";
						handleResult(testResults);	 
					}

					if(hasImportedInvoiceSales && !isResend && liveAccounting) 
					{												
						//a sale was imported: void the corresponding live invoice
						String invoiceRefNum = "L"+till+sequence;
						String company = config.getCompanyPath(site);

						StringBuilder sb = new StringBuilder();
						sb.append("<Action>VoidLiveInvoice</Action>");
						sb.append("<InvoiceRefNum>"+invoiceRefNum+"</InvoiceRefNum>");                            
						sb.append("<Company>"+company+"</Company>");

						String xml = liveApi.sendLiveApiRequest(sb.toString());

						String message = Utility.getElement("Message", xml);
						String status = Utility.getElement("Status", xml);

						if(status.equals("OK"))
							addToText("Live Invoice "+invoiceRefNum+ "Voided.");

						addToText(message);
					}					

					// Derived only when nothing set the status earlier. For example, three invoice
					// files with two accepted and one rejected give PARTIAL; all rejected gives
					// ERROR; none rejected gives OK.
					if(response.status.isEmpty()) {
						if(hasImportedInvoiceSales && failed)
							response.status = "PARTIAL";
						else if(failed)
							response.status = "ERROR";
						else 
							response.status = "OK";
					}

					if(response.status.equals("OK"))
						addToText("Sales imported into Sage 50, till " + till + " sequence " + sequence);
					else
						addToText("Sales Import Failed for till " + till + ", sequence " + sequence);

					setStatus("Waiting");
					sendResponse(response);
				} else if (action.compareToIgnoreCase("IMPORT_LIVE_SALES") == 0) {

					// importLiveSales posts the summarized invoices to the live API and sends that
					// reply itself; this branch then sends the integrator's response, marked ERROR
					// only when importLiveSales returned false.
					String till = Utility.getElement("zTill", requestXml);
					String sequence = Utility.getElement("zSequence", requestXml);

					removeCsvFiles();								

					setStatus("Import Live Sales ....");
					if (!importLiveSales(path, site, requestXml)) {                       
						testResults += "<br>\r\n\r\n**** LIVE SALES NOT IMPORTED ****";
						if(apMajorVersion>9.0)
							emailNotice("error preparing files for sales import " + path + "\n<br>"+ testResults, 
									"Sales Import Failed. Till: "+ till+ " Sequence: " + sequence + " Serial Number: "+apSerialNumber);
						handleResult(testResults);	 
						response.status="ERROR";
					}

					sendResponse(response);
				}


				// ------------------------------------------------------------------------------------
				else if (action.compareToIgnoreCase("IMPORT_INVENTORY_ADJUSTMENTS") == 0) {
					// Writes PtInvAdj.csv and imports it. Only a reply containing the exact
					// success phrase counts; any other reply makes the request ERROR, and the
					// reply is shown with an added error line.
					setStatus("Import Inventory Adjustments ....");
					importInventoryAdjustments(path, site, requestXml);
					
					String command = "<ACTION>IMPORT_ADJUSTMENTS</ACTION><SITE>" + site + "</SITE>";
					
					
					String result = commandReply(command);
					if (result.contains("Inventory Adjustments import completed successfully") ==false)
					{
						response.status="ERROR";
						result = result + "\r\nError: Inventory Item Adjustments not imported into Peachtree";
					}else
					{
						result =  "Inventory Item Adjustments imported into Peachtree.";
					}
					handleResult(result);
					sendResponse(response);
				}
				
				else if (action.compareToIgnoreCase("IMPORT_INVENTORY_RECEIPTS") == 0)
				{
					// Writes PtItemReceipts.xml, which re-exports each receipt's PO along the way,
					// and imports it. Success is recognized by the fixed phrase in the reply, and
					// busy and idle bracket the whole step.
					setStatus("Import Inventory Item Receipts ....");
					busy();
					importInventoryReceipts(path, site, requestXml);									

					String command = "<ACTION>IMPORT_ITEM_RECEIPTS</ACTION><SITE>" + site + "</SITE>";
					
					
					String result = commandReply(command);
					if (result.contains("Inventory Receipts import completed successfully") ==false)
					{
						response.status="ERROR";
						result = result +"\r\nError: Inventory Item Receipts not imported into Peachtree";
					}else
					{
						result =   "Inventory Item Receipts imported into Peachtree.";						
					}

					handleResult(result);	
					idle();
					sendResponse(response);
				}

			}
			catch (InterruptedException ex) {
				// An interrupted take is logged, and the loop waits for the next request.
				ex.printStackTrace();
				addToText("Error pulling request from queue");
				logger.log(ex);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				addToText("Error while processing request");
				logger.log(ex);
			}
			finally
			{
				// Runs after every request, including those ended early by continue, so
				// handleRequest stops spilling requests to files once the worker is idle.
				currentRequest = null;
				setStatus("waiting . . . ");
			}				
		}// end of most outer while loop
	}	



        /**
         * Case-insensitive linear search of the header row. It returns the first matching column
         * or -1, so every optional field in the CSV parsers checks for a negative position before
         * reading.
         */
        public int getFieldPosition(String name, ArrayList headings)
        {
            int len = headings.size();
            for(int i = 0; i < len; i++)
            {
                String headingName = (String)headings.get(i);
                if (headingName.compareToIgnoreCase(name) == 0) return i;
            }
            return -1;
        }


        /**
         * Creates any unknown items first, makes sure the CashSales customer exists, builds one
         * LiveInvoice per POS invoice with its lines merged by item accounting ref, and posts all
         * of them to the live API in one ImportLiveSales request.
         */
        public boolean importLiveSales(String path, String site, String requestXml)
        {
            boolean success = false;

            XmlSales sales = new XmlSales(requestXml);

            XmlInvoices invoices = sales.getInvoices();
            java.util.List invoiceList = invoices.getInvoices();
            int ordersLen = invoiceList.size();

            // Detect if any new items were added

            importItems(path, site, requestXml);

                                  String command = "<ACTION>IMPORT_ITEMS</ACTION>"
                                        + "<SITE>" + site + "</SITE>";


                                  String result = commandReply(command);
                                  if(result.contains("ERROR"))
                                  {

                                        addToText("Could not add new items.");
                                  }
            // Process the sales request, summerize all invoices
            addCustomerCode("CashSales", site);

             // Create the obj and setup std stuff first
            LiveInvoice liveInvoice = new LiveInvoice();
            StringBuilder liveInvoicesXml = new StringBuilder();
            for(int i = 0; i < ordersLen; i++)
            {
                XmlInvoice head = (XmlInvoice)invoiceList.get(i);
                String invoiceRefNum = "L" + head.getZTill() + head.getZSequence();
                // Create the obj and setup std stuff first
                liveInvoice = new LiveInvoice();
                liveInvoice.invoiceRefNum = invoiceRefNum;
                liveInvoice.date = new Timestamp(System.currentTimeMillis());
                liveInvoice.note = "AccuPOS Live Accounting Invoice";
                // The date is the current time rather than the POS invoice date.
                liveInvoice.customerRef = cashSalesAccountingRef;

                ArrayList lineItems = head.getLineItems();
                int len2 = lineItems.size();

                HashMap summerizedLiveLineItems = new HashMap();

                // add the line items to the invoice
                for(int j = 0; j < len2; j++)
                {

                    XmlLineItem lineItem = (XmlLineItem)lineItems.get(j);

                    // Lines without an accounting ref are looked up through the bridge one by one.
                    // This happens after the new items were imported above, so newly added items
                    // can resolve.
                    if ((lineItem.getItemAccountingRef()).isEmpty())
                    {
                        String accountingRef = getItemAccountingRef(lineItem.getItem(), site);
                        lineItem.setItemAccountingRef(accountingRef);
                    }

                    LiveLineItem liveLineItem;
                    // Lines sharing an accounting ref are merged: quantity and amount add up, and
                    // the price and description come from the first line. For example, qty 1 for
                    // 2.50 and qty 2 for 5.00 become one line with qty 3 for 7.50.
                    if(summerizedLiveLineItems.containsKey(lineItem.getItemAccountingRef()))
                    {
                        liveLineItem = (LiveLineItem)summerizedLiveLineItems.get(lineItem.getItemAccountingRef());
                        liveLineItem.quantity += lineItem.getQuantity();
                        liveLineItem.amount += lineItem.getLineTotal();
                    }
                    else
                    {
                        liveLineItem = new LiveLineItem(lineItem);
                    }

                    summerizedLiveLineItems.put(lineItem.getItemAccountingRef(), liveLineItem);
                }
                // HashMap order is unspecified, so merged lines may be listed in a different order
                // than on the POS invoice.
                liveInvoice.liveLineItems.addAll(summerizedLiveLineItems.values());
                // Invoices that ended up with no lines are left out of the request entirely.
                if (liveInvoice.liveLineItems.size() > 0) liveInvoicesXml.append(liveInvoice.toXml());
            }
            StringBuilder sb = new StringBuilder();

            // If no invoice produced lines, nothing is sent and the method returns false.
            if (liveInvoicesXml.length() > 0)   // don't send if no line items
                {
                String company = config.getCompanyPath(site);

                sb.append("<Action>ImportLiveSales</Action>");

                sb.append("<LiveInvoicesList>");
                sb.append(liveInvoicesXml);
                sb.append("</LiveInvoicesList>");


                sb.append("<Company>"+company+"</Company>");
                String xml = liveApi.sendLiveApiRequest(sb.toString());


                // The live API reply is parsed as an XmlResponse, given the request's
                // IntegratorAction, and forwarded; its success flag becomes the return value.
                XmlResponse response = new XmlResponse(xml);
                response.integratorAction = Utility.getElement("IntegratorAction", requestXml);
                sendResponse(response);

                                if(response.success)success = true;
                                else addToText(response.message);

                }
            else success = false;

            return success;
        }


        /**
         * Strips double quotes, commas, plus signs, minus signs and dollar signs: "-$1,234.50"
         * becomes "1234.50". The contains test only skips the replaceAll calls when none of these
         * characters is present.
         */
        String removeIllegalChars(String str)
        {
            String retVal = str;
           if(str.contains("\"")||str.contains(",")||str.contains("+")||str.contains("-")||str.contains("$"))
            {

                    retVal = retVal.replaceAll("\"", "");
                    retVal = retVal.replaceAll(",", "");
                    retVal = retVal.replaceAll("\\+", "");
                    retVal = retVal.replaceAll("\\-", "");
                    retVal = retVal.replaceAll("\\$", "");
            }
           return retVal;
        }



     /**
      * Waits for PtItems.csv in tempfiles to stop growing and become writable, then converts it
      * into ApItems.xml in the working directory, the file that sendResponse attaches for
      * IMPORT_ITEMS.
      */
     public void getItems()
     {

           if(debug) JOptionPane.showMessageDialog(null,"swap files","swap",JOptionPane.INFORMATION_MESSAGE);
            String userDir = System.getProperty("user.dir");

            File itemsFile = new File(userDir + "\\tempfiles\\PtItems.csv");

          long fileLen = itemsFile.length();

            try {
                     Thread.currentThread().sleep(1000);
                     setStatus(" waiting for Peachtree . . . ");
                      } catch(Exception e){handleException(e);}


            // Same settle test as in getPoList: reads one second apart must agree before parsing,
            // and a file that never becomes writable within 30 seconds is only logged.
            while(fileLen != itemsFile.length())
            {
                fileLen = itemsFile.length();
                try {
                     Thread.currentThread().sleep(1000);

                      } catch(Exception e){handleException(e);}

            }

            int timeout = 30;

            while(!itemsFile.canWrite()&&(timeout>0))
            {

                try {
                     Thread.currentThread().sleep(1000);

                      } catch(Exception e){handleException(e);}
                timeout--;
            }

            if(!itemsFile.canWrite())
            {
               logger.log("timeout waiting for access to PtItems.csv ");

               return;
            }

            XmlInventory inventory = parseCSVItems(itemsFile);

            try
                     {
                         Utility.writeXml("ApItems.xml", inventory.toXml());

                         }
                     catch(IOException ex){handleException(ex);}

     }

     /**
      * Parses an items CSV into XmlInventory, using the first row as headings. Parsing is tried up
      * to three times with three-second pauses; if every try fails, an empty inventory is
      * returned.
      */
     XmlInventory parseCSVItems(File file)
            {
                XmlInventory inventory = new XmlInventory();
                // The inventory starts with an empty list, so any early return or caught exception
                // still yields a usable, empty result.
                inventory.setItems(new ArrayList());
                CSVFileParser parser = new CSVFileParser();
                ArrayList itemsList = null;
                int trys = 3;
                boolean done = false;
                while(!done&&(trys>0))
                {
                    try{ startCounter("parsing record ");
                        itemsList = parser.parse(file, csvEncoding, textOut);
                        done = true;

                    } catch (Exception e){ if(trys>0)
                     {
                       trys--;
                       setStatus("problem reading input file, retrying ....");
                       addToText(e.getMessage() + "\r\n");
                       try
                        {
                            Thread.currentThread().sleep(3000);
                            }
                        catch(Exception sleepException){handleException(sleepException);}
                    }
                    else handleException(e);
                    }

                }



                try
                {
                    if(itemsList == null)
                    {
                        addToText("\r\nCould not parse csv file exported by PT\r\n");
                        return inventory;
                    }

                    int len = itemsList.size();
                    if(len > 0)
                    {
                        ArrayList headings = (ArrayList)itemsList.get(0);
                        ArrayList itemList = new ArrayList();
                        startCounter("adding to XML record ");
                        // Row 0 is the header; each data row becomes one XmlInventoryItem, counted
                        // through incrementCounter.
                        for(int i = 1; i < len; i++)
                        {

                               incrementCounter(1);


                            ArrayList aLine = (ArrayList)itemsList.get(i);

                            XmlInventoryItem itemType = new XmlInventoryItem();
                            // Item ID sets both id and name. A non-empty UPC / SKU later replaces
                            // the id but not the name.
                            int pos = getFieldPosition("Item ID", headings);
                            if(pos >= 0)
                            {
                                String itemCode = insertSpecial((String)aLine.get(pos));
                                itemType.setItemId(itemCode);
                                itemType.setItemName(itemCode);
                          }
                          // Stock defaults to false. "Stock Item", "Assembly" and "Substock Item"
                          // make it true, while the two serialized classes are relabelled
                          // "Serialized" and stay non-stock; the comparisons use the raw class
                          // text.
                          itemType.setIsStock(false);
                          String itemClass = "";
                          pos = getFieldPosition("Class Description", headings);
                          if(pos >= 0)
                          {
                              itemClass = (String)aLine.get(pos);
                              itemType.setItemClass(insertSpecial(itemClass));

                              if(itemClass.compareToIgnoreCase("Stock Item") == 0)
                              {
                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Assembly") == 0)
                              {

                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Substock Item") == 0)
                              {

                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Serialized Stock item") == 0)
                              {
                                  itemType.setItemClass("Serialized");
                              }

                              if(itemClass.compareToIgnoreCase("Serialized Assembly") == 0)
                              {
                                  itemType.setItemClass("Serialized");
                              }


                              }

                          boolean isExcludedType = false;


                           // "Description only" and "Master Stock item" rows are dropped entirely:
                           // everything from here to the add below sits inside the !isExcludedType
                           // block.
                           if(itemClass.compareToIgnoreCase("Description only") == 0)
                              {
                                  isExcludedType = true;
                            }

                            if(itemClass.compareToIgnoreCase("Master Stock item") == 0)
                              {
                                  isExcludedType = true;
                            }

                            if(!isExcludedType)
                            {
                                pos = getFieldPosition("UPC / SKU", headings);
                                if(pos >= 0)
                                {
                                    String sku = (String)aLine.get(pos);
                                    if(sku.length() > 0)
                                    {
                                        itemType.setItemId(insertSpecial(sku));
                                    }
                              }





                            pos = getFieldPosition("Item Description", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemDescription(insertSpecial((String)aLine.get(pos)));
                            }


                            pos = getFieldPosition("Description for Sales", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesDescription(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 1", headings);
                            if(pos >= 0)
                            {
                                // Prices, cost and quantity are parsed with BigDecimal. A blank or
                                // non-numeric cell throws, the outer catch ends the whole parse,
                                // and the empty list set at the start is returned.
                                itemType.setItemSalesPrice1(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 2", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice2(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 3", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice3(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 4", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice4(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 5", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice5(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Unit of Measure", headings);
                            if(pos >= 0)
                            {
                                itemType.setUnitOfMeasure(insertSpecial((String)aLine.get(pos)));
                            }
                            else itemType.setUnitOfMeasure("");

                            pos = getFieldPosition("Item Type", headings);
                            if(pos >= 0)
                            {
                                String type = (String)aLine.get(pos);

                                // Flags inside the Item Type text: "/#" marks a scale item and
                                // "/D" or "/d" marks a non-discountable one. For example, "GROC/#"
                                // is scaled and discountable, and "TOB/D" is neither.
                                int scalePos = type.indexOf("/#");
                                itemType.setScale(scalePos >= 0);

                                boolean noDiscount = (type.contains("/D") || type.contains("/d"));
                                itemType.setDiscountable(!noDiscount);

                                itemType.setItemType(insertSpecial(type));
                            }

                            pos = getFieldPosition("G/L Sales Account", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLSalesAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("G/L Inventory Account", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLInventoryAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("G/L COGS/Salary Acct", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLCOGSAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Last Unit Cost", headings);
                            if(pos >= 0)
                            {
                                itemType.setLastUnitCost(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Quantity On Hand", headings);
                            if(pos >= 0)
                            {
                                    itemType.setQuantityOnHand(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Is Taxable", headings);
                            if(pos >= 0)
                            {
                                 String taxable = (String)aLine.get(pos);

                                 // Only the exact text FALSE, in any case, makes the item EXEMPT;
                                 // an empty cell counts as TAXABLE.
                                 if(taxable.compareToIgnoreCase("FALSE") == 0)
                                 {
                                     itemType.setItemTaxType("EXEMPT");
                                 }
                                 else itemType.setItemTaxType("TAXABLE");

                            }

                            pos = getFieldPosition("Location", headings);
                            if(pos >= 0)
                            {
                                itemType.setLocation(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Vendor ID", headings);
                            if(pos >= 0)
                            {
                                // The Vendor ID value fills both vendor and vendor name, since the
                                // CSV is not read for a separate name.
                                itemType.setVendor(insertSpecial((String)aLine.get(pos)));
                                itemType.setVendorName(insertSpecial((String)aLine.get(pos)));
                            }

                            // Active defaults to true, and only an Inactive cell equal to TRUE, in
                            // any case, clears it.
                            itemType.setActive(true);
                            pos = getFieldPosition("Inactive", headings);
                            if(pos >= 0)
                            {
                                String inactive = (String)aLine.get(pos);

                                 if(inactive.compareToIgnoreCase("TRUE") == 0)
                                 {
                                     itemType.setActive(false);
                                 }
                                 else itemType.setActive(true);

                            }


                            pos = getFieldPosition("Choices", headings);
                            if(pos >= 0)
                            {
                                itemType.setChoiceGroup(insertSpecial((String)aLine.get(pos)));
                            }

                                // The item is added before the GUID is set; since it is the same
                                // object, the accounting ref assigned below still appears in the
                                // list.
                                itemList.add(itemType);

                                pos = getFieldPosition("Items GUID", headings);
                                if(pos >= 0)
                                {
                                    itemType.setAccountingRef(insertSpecial((String)aLine.get(pos)));
                                }

                            itemType.setmanufacturerPartNumber("");
                            itemType.setProductCategory("");
                            }

                        }

                        inventory.setItems(itemList);
                    }

                }
                catch(Exception e){handleException(e);}


                return inventory;


            }
            /**
             * Writes every ticket into a single PtTimes.xml in the working directory, then deletes
             * the input data file named by datapath.
             */
            public void importEmployeeTimes(String datapath, String site, String xml)
            {
                String userDir = System.getProperty("user.dir");
                File timesFileXML = new File(userDir + datapath);

                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");

                     // Durations are formatted as a time of day in GMT, so a millisecond count
                     // prints as elapsed time without a zone shift: 9000000 ms prints 02:30:00.
                     // Values of 24 hours or more wrap around, because HH runs 0 to 23.
                     SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");
                       durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    try
                      {

                        XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);


                        List timesList = employeeTimes.getEmployeeTimes();
                        int len = timesList.size();
                        String timesPath = userDir + "\\PtTimes.xml";
                        File tempFile = new File(timesPath);

                        if(tempFile.exists())tempFile.delete();
                        Writer timesPt = new OutputStreamWriter(new FileOutputStream(timesPath), xmlEncoding);

                        handleResult("preparing to import times");

                        // The root element has the same name as the per-ticket elements, so each
                        // ticket is nested inside it.
                        timesPt.write("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">"+"\n");

                      for (int count = 0; count < len; count++)
                      {
                            XmlEmployeeTime timeDetail = (XmlEmployeeTime)timesList.get(count);

                            timesPt.write("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">"+"\n");
                            timesPt.write("    <EmployeeOrVendor>0</EmployeeOrVendor>"+"\n");
                            timesPt.write("    <RecordedById>" + timeDetail.getEmployeeId() + "</RecordedById>"+"\n");

                           String time = "" + timeDetail.getClockOut().getTime().getTime();

                           // ticket number: employee id prefix plus clock-out millis, at most 20 chars
                           int left = 20 - time.length();

                           // Example: clock-out millis 1700000000000 has 13 digits, leaving 7. The
                           // id "EMP42" fits whole, giving "EMP421700000000000" (18 characters),
                           // while "ABCDEFGHIJ" is cut to "ABCDEFG" for 20 characters.
                           if(left >timeDetail.getEmployeeId().length())left = timeDetail.getEmployeeId().length();

                             String ticket =  timeDetail.getEmployeeId().substring(0,left) + time;

                            timesPt.write("    <TicketNumber xsi:type=\"paw:id\">" + ticket + "</TicketNumber>" +"\n");

                            // The ticket date is the clock-out date formatted MM/dd/yy.
                            timesPt.write("    <TicketDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TicketDate>"+"\n");
                            timesPt.write("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>"+"\n");
                            timesPt.write("    <ActivityItemId>Payroll</ActivityItemId>"+"\n");

                            // customer or job or adm
                            timesPt.write("    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>"+"\n");


                                timesPt.write("    <PayLevel>" + timeDetail.getPayLevel() + "</PayLevel>"+"\n");
                             timesPt.write("    <UsedInPayroll>FALSE</UsedInPayroll>"+"\n");

                            timesPt.write("    <ManualOrTimedOption>1</ManualOrTimedOption>"+"\n");
                            timesPt.write("     <Break>0:00</Break>"+"\n");
                            long duration = timeDetail.getTotal();
                            timesPt.write("     <Duration>" + durationFormat.format(duration) + "</Duration>"+"\n");
                            timesPt.write("     <BillingType>0</BillingType>"+"\n");
                            timesPt.write("     <BillingRate>0.00000</BillingRate>"+"\n");
                            timesPt.write("     <BillingStatus>2</BillingStatus>"+"\n");
                            timesPt.write("     <BillingAmount>0.00</BillingAmount>"+"\n");


                           timesPt.write("</PAW_TimeTicketRegister>"+"\n");

                          }


                         timesPt.write("</PAW_TimeTicketRegister>"+"\n");

                  timesPt.close();

                 // The source data file is removed only after the output closed without an
                 // exception.
                 timesFileXML.delete();

                 }
                 catch(Exception e){handleException(e);}
 }



    /**
     * Write the employee time tickets to one Peachtree XML file per employee
     */
    public ArrayList importEmployeeTimesIndividual(String datapath, String site, String xml) {
        // Returns the paths of the per-employee files that were opened, in order, for
        // IMPORT_TIMES. On an exception the paths gathered so far are returned.
        ArrayList filesList = new ArrayList();
        String userDir = System.getProperty("user.dir");
        File timesFileXML = new File(userDir + "tempfiles//" + datapath);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);
            List timesList = employeeTimes.getEmployeeTimes();
            int len = timesList.size();
            handleResult("preparing to import times");
            Writer timesPt = null;
            String currentEmployee = "";
            for (int count = 0; count < len; count++) {
                XmlEmployeeTime timeDetail = (XmlEmployeeTime) timesList.get(count);
                String employeeId = timeDetail.getEmployeeId();
                // A new file starts whenever the employee id differs from the previous ticket's,
                // ignoring case, so tickets must arrive grouped by employee. A later run for an id
                // already seen deletes and rewrites that employee's file and lists its path again.
                if (employeeId.compareToIgnoreCase(currentEmployee) != 0) {
                    if (timesPt != null) {
                        timesPt.write("</PAW_TimeTicketRegister>\n");
                        timesPt.close();
                    }
                    String timesPath = userDir + "\\tempfiles\\PtTimes" + employeeId + ".xml";
                    File tempFile = new File(timesPath);
                    // Both paths are made canonical, and an id whose separators or ".." would put
                    // the file outside tempfiles raises IOException, ending the method through the
                    // catch.
                    String timesFolder = new File(userDir + "\\tempfiles\\PtTimes.xml").getCanonicalFile().getParent();
                    if (timesFolder == null || !timesFolder.equals(tempFile.getCanonicalFile().getParent())) {
                        throw new IOException("invalid employee id for times file: " + employeeId);
                    }//if (timesFolder == null || ...)
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }//if (tempFile.exists())
                    timesPt = new OutputStreamWriter(new FileOutputStream(timesPath), xmlEncoding);
                    timesPt.write("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\n");
                    filesList.add(timesPath);
                    currentEmployee = employeeId;
                }//if (employeeId.compareToIgnoreCase(currentEmployee) != 0)
                timesPt.write("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">\n");
                timesPt.write("    <EmployeeOrVendor>0</EmployeeOrVendor>\n");
                timesPt.write("    <RecordedById>" + timeDetail.getEmployeeId() + "</RecordedById>\n");
                // The ticket number, date and duration rules match importEmployeeTimes: employee
                // id prefix plus clock-out millis, capped at 20 characters.
                String time = "" + timeDetail.getClockOut().getTime().getTime();
                int left = 20 - time.length();
                if (left > timeDetail.getEmployeeId().length()) {
                    left = timeDetail.getEmployeeId().length();
                }//if (left > timeDetail.getEmployeeId().length())
                String ticket = timeDetail.getEmployeeId().substring(0, left) + time;
                timesPt.write("    <TicketNumber xsi:type=\"paw:id\">" + ticket + "</TicketNumber>\n");
                timesPt.write("    <TicketDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TicketDate>\n");
                timesPt.write("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>\n");
                timesPt.write("    <ActivityItemId>Payroll</ActivityItemId>\n");
                timesPt.write("    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>\n");
                timesPt.write("    <PayLevel>" + timeDetail.getPayLevel() + "</PayLevel>\n");
                timesPt.write("    <UsedInPayroll>FALSE</UsedInPayroll>\n");
                timesPt.write("    <ManualOrTimedOption>1</ManualOrTimedOption>\n");
                timesPt.write("     <Break>0:00</Break>\n");
                long duration = timeDetail.getTotal();
                timesPt.write("     <Duration>" + durationFormat.format(duration) + "</Duration>\n");
                timesPt.write("     <BillingType>0</BillingType>\n");
                timesPt.write("     <BillingRate>0.00000</BillingRate>\n");
                timesPt.write("     <BillingStatus>2</BillingStatus>\n");
                timesPt.write("     <BillingAmount>0.00</BillingAmount>\n");
                timesPt.write("</PAW_TimeTicketRegister>\n");
            }//for (int count = 0; count < len; count++)
            // Closes the last employee's file, which no id change closed inside the loop.
            if (timesPt != null) {
                timesPt.write("</PAW_TimeTicketRegister>\n");
                timesPt.close();
            }//if (timesPt != null)
            timesFileXML.delete();
        } catch (Exception e) {
            handleException(e);
        }//try
        return filesList;
    }//public ArrayList importEmployeeTimesIndividual(String datapath, String site, String xml)

    /**
     * Waits for PtEmployees.csv to settle, parses it with retries, keeps only active employees,
     * and writes them to TcEmployees.xml in the working directory.
     */
    public void getEmployees() {
        String userDir = System.getProperty( "user.dir" );
        File employeesFile = new File(userDir + "\\tempfiles\\PtEmployees.csv");
        long fileLen = employeesFile.length();
        try {
            Thread.currentThread().sleep(1000);
            setStatus(" waiting for Employees from Peachtree . . . ");
        } catch (Exception e) {
            handleException(e);
        }//try;
        while (fileLen != employeesFile.length()) {
            fileLen = employeesFile.length();
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
        }//while (fileLen != employeesFile.length())
        int timeout = 30;
        while ((!employeesFile.canWrite()) && timeout > 0) {
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }//try
            timeout--;
        }//while ((!employeesFile.canWrite()) && timeout > 0)
        if (!employeesFile.canWrite()) {
            logger.log("timeout waiting for access to PtEmployees.csv ");
            return;
        }//if (!employeesFile.canWrite())
        /**
        * Try to parse the CSV into an array, retrying on failure
        */
        CSVFileParser parser = new CSVFileParser();

        ArrayList employeesList = null;
        int trys = 3;
        boolean done = false;
        while (!done && trys > 0) {
            try {
                startCounter("parsing record ");
                employeesList = parser.parse(employeesFile, csvEncoding, textOut);
                done = true;
            } catch (Exception e) {
                if (trys > 0) {
                     trys--;
                     setStatus("problem reading input file, retrying ....");
                     try {
                         Thread.currentThread().sleep(3000);
                     } catch (Exception sleepException) {
                         handleException(sleepException);
                     }//try;
                } else {
                    handleException(e);
                }//if (trys > 0) 
            }//try
        }//while (! done && trys > 0)
        
        try {
            // If every parse attempt failed, the list is null; the exception is caught below, and
            // no TcEmployees.xml is written.
            int len = employeesList.size();
            if (len <= 0) {
            } else {
                ArrayList headings = (ArrayList) employeesList.get(0);
                XmlPrEmployees prEmployees = new XmlPrEmployees();
                ArrayList employeeList = new ArrayList();
                startCounter("adding to XML record ");
                for (int i = 1; i < len; i++) {
                    incrementCounter(1);
                    ArrayList aLine = (ArrayList) employeesList.get(i);
                    XmlEmployee employeeType = new XmlEmployee();
                    employeeType.setEmployeeClass("");

                    // Employee ID is the accounting id. A non-empty ID column becomes the employee
                    // id; otherwise the accounting id serves as both.
                    int pos = getFieldPosition("Employee ID", headings);
                    String accountingId = "";
                    if (pos >= 0) {
                        accountingId = insertSpecial((String)aLine.get(pos));
                        employeeType.setEmployeeAccountingId(insertSpecial((String)aLine.get(pos)));
                    }//if (pos >= 0)

                    pos = getFieldPosition("ID", headings);
                    if (pos >= 0) {
                        String id = (String)aLine.get(pos);
                        if (id != null && id.length() > 0) {
                            employeeType.setEmployeeId(insertSpecial((String)aLine.get(pos)));
                        } else {
                            employeeType.setEmployeeId(accountingId);
                        }//if (id != null && id.length() > 0)
                    } else {
                        employeeType.setEmployeeId(accountingId);
                    }//if (pos >= 0)

                    String inactive = "";
                    pos = getFieldPosition("Inactive",headings);
                    if (pos >= 0) {
                        inactive = (String) aLine.get(pos);
                    }
                    // Only an Inactive cell equal to FALSE keeps an employee. A missing Inactive
                    // column leaves "", so every employee would be skipped.
                    boolean active = inactive.compareToIgnoreCase("FALSE") == 0;
                    if (active) {
                        pos = getFieldPosition("Employee Name",headings);
                        if (pos >= 0) {
                            employeeType.setEmployeeName(insertSpecial((String)aLine.get(pos)));
                        }//if (pos >= 0)

                        pos = getFieldPosition("Employee Type",headings);
                        employeeType.setManager(false);
                        if (pos >= 0) {
                            String type = (String) aLine.get(pos);
                            // Any Employee Type text containing "Manager" sets the manager flag.
                            if (type.indexOf("Manager") >= 0) {
                                employeeType.setManager(true);
                            }//if (type.indexOf("Manager") >= 0)
                        }//if (pos >= 0)
                        String payTypeName = "Pay Info-Use Standard ";
                        // Checks up to twenty columns, "Pay Info-Use Standard 1" to "20"; a cell
                        // equal to True, in any case, enables that pay level, and missing columns
                        // leave the level unset.
                        for (int p = 0; p < 20; p++) {
                            String thisPayName = payTypeName + (p + 1);
                            pos = getFieldPosition(thisPayName,headings);
                            if (pos >= 0) {
                                String use = (String) aLine.get(pos);
                                boolean paytype = use.compareToIgnoreCase("True") == 0;
                                // Fill in the pay level flags
                                switch (p) {
                                    case 0:  employeeType.setPayLevel1(paytype);  break;
                                    case 1:  employeeType.setPayLevel2(paytype);  break;
                                    case 2:  employeeType.setPayLevel3(paytype);  break;
                                    case 3:  employeeType.setPayLevel4(paytype);  break;
                                    case 4:  employeeType.setPayLevel5(paytype);  break;
                                    case 5:  employeeType.setPayLevel6(paytype);  break;
                                    case 6:  employeeType.setPayLevel7(paytype);  break;
                                    case 7:  employeeType.setPayLevel8(paytype);  break;
                                    case 8:  employeeType.setPayLevel9(paytype);  break;
                                    case 9:  employeeType.setPayLevel10(paytype); break;
                                    case 10: employeeType.setPayLevel11(paytype); break;
                                    case 11: employeeType.setPayLevel12(paytype); break;
                                    case 12: employeeType.setPayLevel13(paytype); break;
                                    case 13: employeeType.setPayLevel14(paytype); break;
                                    case 14: employeeType.setPayLevel15(paytype); break;
                                    case 15: employeeType.setPayLevel16(paytype); break;
                                    case 16: employeeType.setPayLevel17(paytype); break;
                                    case 17: employeeType.setPayLevel18(paytype); break;
                                    case 18: employeeType.setPayLevel19(paytype); break;
                                    case 19: employeeType.setPayLevel20(paytype); break;
                                }//switch (p)
                            }//if (pos >= 0)
                        }//for (int p = 0; p < 20; p++)

                        employeeList.add(employeeType);
                    }//if (active)
                }//for
                prEmployees.setEmployees(employeeList);
                try {
                    Utility.writeXml("TcEmployees.xml", prEmployees.toXml());
                } catch (java.io.IOException e) {
                    handleException(e);
                }//try
            }//if
        } catch( Exception ex ){
            handleException( ex );
        }// catch

    }//public void getEmployees()

    /**
     * Same settle and writability wait as getEmployees, then converts PtCustomers.csv into
     * ApCustomers.xml in the working directory.
     */
    public void getCustomers() {
        String userDir = System.getProperty( "user.dir" );
        File customersFile = new File(userDir + "\\tempfiles\\PtCustomers.csv");
        long fileLen = customersFile.length();
        try {
            Thread.currentThread().sleep(1000);
            setStatus(" waiting for Peachtree . . . ");
        } catch (Exception e) {
            handleException(e);
        }//try;
        while (fileLen != customersFile.length()) {
            fileLen = customersFile.length();
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
        }//while (fileLen != customersFile.length())
        int timeout = 30;
        while ((!customersFile.canWrite()) && timeout > 0) {
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }//try
            timeout--;
        }//while ((!customersFile.canWrite()) && timeout > 0)
        if (!customersFile.canWrite()) {
            logger.log("timeout waiting for access to PtCustomers.csv ");
            return;
        }//if (!customersFile.canWrite())
        XmlARCustomers arCustomers = parseCSVCustomers(customersFile);
        try {
            Utility.writeXml("ApCustomers.xml",arCustomers.toXml(false));
        } catch (IOException ioException) {
            handleException(ioException);
        }//try
    }//public void getCustomers()
    
    /**
     * Parses a customers CSV into XmlARCustomers with the same three-try retry as the item parser,
     * trimming every text field.
     */
    XmlARCustomers parseCSVCustomers(File file) {

        CSVFileParser parser = new CSVFileParser();

        ArrayList customersList = null;
        int trys = 3;
        boolean done = false;
        while (!done && trys > 0) {
            try {
                startCounter("parsing record ");
                customersList = parser.parse(file, csvEncoding, textOut);
                done = true;
            } catch (Exception e) {
                if (trys > 0) {
                     trys--;
                     setStatus("problem reading input file, retrying ....");
                     try {
                         Thread.currentThread().sleep(3000);
                     } catch (Exception sleepException) {
                         handleException(sleepException);
                     }//try;
                } else {
                    handleException(e);
                }//if (trys > 0)
            }//try
        }//while (! done && trys > 0)

        XmlARCustomers arCustomers = new XmlARCustomers();
        arCustomers.setCustomers(new ArrayList());
        
        try {
            // A null list from failed parsing throws here; the catch logs it, and the empty
            // customer list set above is returned.
            int len = customersList.size();
            if (len <= 0) {
            } else {
                ArrayList headings = (ArrayList) customersList.get(0);
                ArrayList customerList = new ArrayList();
                startCounter("adding to XML record ");
                for (int i = 1; i < len; i++) {
                    incrementCounter(1);
                    ArrayList aLine = (ArrayList) customersList.get(i);
                    XmlCustomer customerType = new XmlCustomer( "", "", false, false,
                            "", "","","","","","","","","","","","","","","",0,0.0,"" );

                    int pos = getFieldPosition("Customer ID", headings);
                    if (pos >= 0) {
                        customerType.setCustomerId(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer Name", headings);
                    if (pos >= 0) {
                        customerType.setCustomerName(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Contact",headings);
                    if (pos >= 0) {
                        customerType.setCustomerContact(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Address-Line One",headings);
                    if (pos >= 0) {
                        customerType.setCustomerAddress1(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Address-Line Two",headings);
                    if (pos >= 0) {
                        customerType.setCustomerAddress2(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to City",headings);
                    if (pos >= 0) {
                        customerType.setCustomerCity(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to State",headings);
                    if (pos >= 0) {
                        customerType.setCustomerState(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Zip",headings);
                    if (pos >= 0) {
                        customerType.setCustomerZip(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer Type",headings);
                    if (pos >= 0) {
                        customerType.setCustomerType(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Telephone 1",headings);
                    if (pos >= 0) {
                        customerType.setCustomerPhone(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Fax Number",headings);
                    if (pos >= 0) {
                        customerType.setCustomerFax(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer E-mail",headings);
                    if (pos >= 0) {
                        customerType.setCustomerEmail(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Pricing Level",headings);
                    if (pos >= 0) {
                        // The CSV pricing level is zero-based, so one is added: "0" becomes 1 and
                        // "2.0" becomes 3. createNewCustomerLines subtracts it again when writing
                        // customers back.
                        int priceLevel = new Double( (String) aLine.get(pos) ).intValue();
                        priceLevel = priceLevel + 1;
                        customerType.setCustomerPriceLevel(priceLevel);
                    }//if (pos >= 0)

                    pos = getFieldPosition("Credit Limit",headings);
                    if (pos >= 0) {
                        customerType.setCustomerCreditLimit(
                                Double.parseDouble(fixString((String)aLine.get(pos))));
                    }//if (pos >= 0)

                    pos = getFieldPosition("Current Balance",headings);
                    if (pos >= 0) {
                        customerType.setCustomerBalance(
                                Double.parseDouble(fixString((String)aLine.get(pos))));
                    }//if (pos >= 0)

                    pos = getFieldPosition("Due Days",headings);
                    if (pos >= 0) {
                        // Due Days and Discount Days must be plain integers; a decimal or blank
                        // cell throws and ends the parse through the catch.
                        customerType.setCustomerDueDays( Integer.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Discount Days",headings);
                    if (pos >= 0) {
                        customerType.setCustomerDiscountDays( Integer.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Discount Percent",headings);
                    if (pos >= 0) {
                        customerType.setCustomerDiscountPercent( Double.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Sales Tax Code",headings);
                    // Bill to Sales Tax Code is preferred; the Bill to Sales Tax ID column is the
                    // fallback heading.
                    if (pos < 0) {
                        pos = getFieldPosition("Bill to Sales Tax ID",headings);
                    }//if (pos < 0)
                    
                    boolean taxable = false;
                    if (pos >= 0) {
                        String taxCode = (String)aLine.get(pos);
                        // A non-empty code without any '0' character sets the tax code and marks
                        // the customer taxable. For example, "TX" is taxable, while "T0", "0" or
                        // an empty cell leave the customer non-taxable with no code.
                        int zeroPos = taxCode.indexOf('0');
                        if(taxCode.length() > 0 && zeroPos < 0 )  {
                            customerType.setCustomerTaxCode(taxCode);
                            taxable = true;
                        }//if (taxCode.length() > 0 && zeroPos < 0)
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer GUID",headings);
                    if (pos >= 0) {
                        customerType.setAccountingRef(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Inactive",headings);
                    if (pos >= 0) {
                        String inactive = (String) aLine.get(pos);
                        if (inactive.compareToIgnoreCase("TRUE") == 0) {
                            customerType.setActive(false);
                        } else {
                            customerType.setActive(true);
                        }//if (inactive.compareToIgnoreCase("TRUE") == 0)
                    }//if (pos >= 0)

                    // The contact is split on single spaces: "Ann Lee" gives first Ann and last
                    // Lee; "Mary Ann Lee" gives Mary and Ann; an empty contact gives an empty
                    // first name.
                    String[] contact = customerType.getCustomerContact().split(" ");
                    if (contact.length > 0) {
                        customerType.setCustomerFirstName(contact[0]);
                    }//if (contact.length > 0)
                    if (contact.length > 1) {
                        customerType.setCustomerLastName(contact[1]);
                    }//if (contact.length > 1)

                    customerType.setTaxable(taxable);

                    customerList.add(customerType);
                }//for
                arCustomers.setCustomers(customerList);
            }//if
        } catch( Exception ex ){
            handleException( ex );
        }// catch
        return arCustomers;
    }//parseCSVCustomers(File file)

    /**
     * Finds an order by number, ignoring case, through PurchaseOrder.equals. It returns null when
     * absent and relies on getPoList having filled purchaseOrdersList.
     */
    PurchaseOrder getPo(String poNumber) {
        int pos = purchaseOrdersList.indexOf(new PurchaseOrder(poNumber));
        if (pos < 0) {
            return null;
        }//if (pos < 0)
        PurchaseOrder thisPo = (PurchaseOrder) purchaseOrdersList.get(pos);
        return thisPo;
    }//PurchaseOrder getPo(String poNumber)



	/**
	 * Writes PtItemReceipts.xml with one PAW_Purchase per receipt. Header and line text are built
	 * separately because Number_of_Distributions must come before the lines but is only known
	 * after serial numbers have expanded them.
	 */
	public void importInventoryReceipts(String datapath, String site, String xml)
	{
		String userDir = System.getProperty("user.dir");

		XmlInventoryReceipts inventoryReceipts = null;
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy");
		DecimalFormat decimal = new DecimalFormat("######0.00");
		DecimalFormat decimalQuantity = new DecimalFormat("######0.0000");

		String headOutput = "<PAW_Purchases xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
		String output = "";
		int distributions = 0;

		try {
			inventoryReceipts = new XmlInventoryReceipts(xml);
			ArrayList<XmlReceiptList> receiptsList = inventoryReceipts.getReceipts();
			final int len = receiptsList.size();
			GregorianCalendar date = inventoryReceipts.getDate();
			String receiptsPath = userDir + "\\tempfiles\\PtItemReceipts.xml";
			File tempFile = new File(receiptsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer receiptsPt = new OutputStreamWriter(new FileOutputStream(receiptsPath), xmlEncoding);
			handleResult("preparing to post inventory item receipts");

			// receipts are taken in blocks of 100
			int end;
			// Receipts are walked in slices of 100: 250 receipts give 0-99, 100-199 and 200-249.
			// The output is the same as one pass, and the whole document is written once at the
			// end.
			for (int count = 0; count < len; count = end) {
				end = count + 100;
				if (end > len)
					end = len;
				for (int receiptsCount = count; receiptsCount < end; receiptsCount++) {
					XmlReceiptList receipt = receiptsList.get(receiptsCount);
					headOutput += "<PAW_Purchase xsi:type=\"paw:purchase\">\r\n";
					headOutput += "   <VendorID xsi:type=\"paw:id\">" + insertSpecial(receipt.getVendorId()) + "</VendorID>\r\n";
					headOutput += "   <WaitingOnBill>TRUE</WaitingOnBill>\r\n";
					// Every receipt uses the batch date and the configured AP account, not
					// per-receipt values.
					headOutput += "   <Date xsi:type=\"paw:date\">" + format.format(date.getTime()) + "</Date>\r\n";
					headOutput += "   <AP_Account xsi:type=\"paw:id\">" + getApAccount() + "</AP_Account>\r\n";
					List itemsList = receipt.getItems();
					int itemsLen = itemsList.size();
					output += "   <PurchaseLines>\r\n";
					String poNumber = receipt.getPurchaseOrder();
					// Each receipt re-exports its PO from the accounting system, replacing
					// purchaseOrdersList and waiting at least one second.
					getPoList(site, poNumber);
					// The count starts at the item count, and a serialized item with n numbers
					// adds n-1. For example, two items, one carrying three serial numbers, give 2
					// + 2 = 4 distributions.
					distributions = itemsLen;

					for (int itemsCount = 0; itemsCount < itemsLen; ++itemsCount) {
						XmlReceiptItem item = (XmlReceiptItem) itemsList.get(itemsCount);
						String serialNumbers = item.getSerialNumber();

						if (serialNumbers != null && serialNumbers.length() > 0) {
							ArrayList<String> serialNumberList = getBracketList(serialNumbers);
							final int numbersLen = serialNumberList.size();
							if (numbersLen > 1)
								distributions += (numbersLen - 1);
							for (int n = 0; n < numbersLen; ++n) {
								String thisSerialNumber = serialNumberList.get(n);
								// A serialized line gets quantity 1.00 and an Amount equal to the
								// unit cost. A plain line's Amount is cost times quantity as an
								// unformatted double: cost 2.5 and quantity 4 give Unit_Price 2.50
								// and Amount 10.0.
								double total = item.getCost();
								output += "       <PurchaseLine>\r\n";
								output += "           <Quantity>1.00</Quantity>\r\n";
								String itemId = item.getItemId();
								output += "           <Item_ID xsi:type=\"paw:id\">" + insertSpecial(itemId)
										+ "</Item_ID>\r\n";
								output += "           <Description>"
										+ insertSpecial(item.getDescription()) + "</Description>\r\n";
								output += "           <GL_Account xsi:type=\"paw:id\">"
										+ insertSpecial(item.getGlAccount()) + "</GL_Account>\r\n";
								output += "           <Unit_Price>" + decimal.format(item.getCost()) + "</Unit_Price>\r\n";
								output += "           <Amount>" + total + "</Amount>\r\n";

								PurchaseOrder thisPo = this.getPo(poNumber);
								int lineNumber = -1;
								if (thisPo != null)
									lineNumber = thisPo.getLineNumber(itemId);
								// A positive PO line number for the item adds PO_DistNumber and
								// AppliedToPO TRUE; otherwise the line is not applied to the
								// order.
								if (lineNumber > 0)
									output += "           <PO_DistNumber>" + lineNumber + "</PO_DistNumber>\r\n";

								output += "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";

								if (lineNumber > 0)
									output += "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
								else
									output += "           <AppliedToPO>FALSE</AppliedToPO>\r\n";

								output += "           <PO_Number>" + insertSpecial(poNumber) + "</PO_Number>\r\n";
								output += "           <Serial_Number xsi:type=\"paw:id\">" + insertSpecial(thisSerialNumber)
												+ "</Serial_Number>\r\n";
								output += "       </PurchaseLine>\r\n";
							}

						} else {
							double total = item.getCost() * item.getQuantity();
							output += "       <PurchaseLine>\r\n";
							output += "           <Quantity>" + decimalQuantity.format(item.getQuantity())
									+ "</Quantity>\r\n";
							String itemId = item.getItemId();
							output += "           <Item_ID xsi:type=\"paw:id\">" + insertSpecial(itemId)
									+ "</Item_ID>\r\n";
							output += "           <Description>" + insertSpecial(item.getDescription())
									+ "</Description>\r\n";
							output += "           <GL_Account xsi:type=\"paw:id\">"
									+ insertSpecial(item.getGlAccount()) + "</GL_Account>\r\n";
							output += "           <Unit_Price>" + decimal.format(item.getCost()) + "</Unit_Price>\r\n";
							output += "           <Amount>" + total + "</Amount>\r\n";
							
							PurchaseOrder thisPo = this.getPo(poNumber);
							int lineNumber = -1;
							if (thisPo != null)
								lineNumber = thisPo.getLineNumber(itemId);
							if (lineNumber > 0)
								output += "           <PO_DistNumber>" + lineNumber + "</PO_DistNumber>\r\n";

							
							output += "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";

							if (lineNumber > 0)
								output += "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
							else
								output += "           <AppliedToPO>FALSE</AppliedToPO>\r\n";

							output += "           <PO_Number>" + insertSpecial(poNumber) + "</PO_Number>\r\n";
							output += "       </PurchaseLine>\r\n";
						}
					}

					output += "   </PurchaseLines>\r\n";
					output += " </PAW_Purchase>\r\n";
					// The finished count goes into this receipt's header; the lines follow it, and
					// output is cleared for the next receipt.
					headOutput += "   <Number_of_Distributions>" + distributions + "</Number_of_Distributions>\r\n";
					headOutput += output;
					output = "";
				}
			}

			output += "</PAW_Purchases>\r\n";

			headOutput += output;
			receiptsPt.write(headOutput);
			receiptsPt.close();

		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * Writes PtInvAdj.csv with one row per adjustment, or one row per serial number: quoted item
	 * id, date, quoted reason, 1, adjustment GL account, quantity, negated amount, serial number.
	 */
	public void importInventoryAdjustments(String datapath, String site, String xml) {
		String userDir = System.getProperty("user.dir");
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
		DecimalFormat decimalQuantity = new DecimalFormat("######0.0000");
		DecimalFormat decimal = new DecimalFormat("######0.00");

		try {
			XmlInventoryAdjustments inventoryAdjustments = new XmlInventoryAdjustments(xml);
			String reason = translateSpecial(inventoryAdjustments.getReason());
			ArrayList<XmlInventoryAdjustment> adjustmentsList = inventoryAdjustments.getAdjustments();
			final int len = adjustmentsList.size();
			GregorianCalendar date = inventoryAdjustments.getDate();
			String adjustmentsPath = userDir + "\\tempfiles\\PtInvAdj.csv";
			File tempFile = new File(adjustmentsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer adjustmentsBw = new OutputStreamWriter(new FileOutputStream(adjustmentsPath), csvEncoding);
			handleResult("preparing to make adjustments");

			for (int i = 0; i < len; i++) {
				XmlInventoryAdjustment adjustment = adjustmentsList.get(i);
				double quantity = adjustment.getQuantity();
				double cost = adjustment.getCost();
				// The amount is written negated: quantity -2 at cost 3.25 gives -6.50, written as
				// 6.50.
				double amount = quantity * cost;
				String serialNumbers = adjustment.getSerialNumbers();
				String adjustLine = "";
				if (serialNumbers != null && serialNumbers.length() > 0) {
					// one line per serial number, each with a quantity of one
					ArrayList<String> numbersList = getBracketList(serialNumbers);
					final int numbersLen = numbersList.size();
					int oneQuantity = 1;
					// Serialized rows carry a quantity of plus or minus one, following the sign of
					// the total: quantity -2 with two serial numbers at cost 3.25 writes two rows
					// of -1 and 3.25.
					if (quantity < 0) oneQuantity = -1;
					for (int s = 0; s < numbersLen; s++) {
						String thisSerialNumber = numbersList.get(s);
						adjustLine = "\"" + translateSpecial(adjustment.getItemId()) + "\"," + format.format(date.getTime()) + ",\""
								+ reason + "\",1," + getInventoryAdjustmentsAccount() + "," + oneQuantity + ","
								+ decimal.format(oneQuantity * cost * -1) + "," + thisSerialNumber +"\r\n";
						adjustmentsBw.write(adjustLine);
					}
				} else {
					adjustLine = "\"" + translateSpecial(adjustment.getItemId()) + "\"," + format.format(date.getTime()) + ",\""
							+ reason + "\",1," + getInventoryAdjustmentsAccount() + "," + decimalQuantity.format(quantity) + ","
							+ decimal.format(amount * -1) + ",\r\n";
					adjustmentsBw.write(adjustLine);
				}
			}
			adjustmentsBw.close();

		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * CSV form of addNewItems: one row per line item that has no accounting ref, with the same
	 * class, tax type and GL account rules.
	 */
	public void addNewItems0(XmlInvoice head, FileWriter itemsPt,
			String site) throws IOException {

		// At least two and up to four decimals, with a leading minus for negatives: 2.5 gives 2.50
		// and 1.23456 gives 1.2346.
		DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");

		List lineItemList = head.getLineItems();
		int itemsLen = lineItemList.size();
		for (int i = 0; i < itemsLen; i++) {
			XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
			String accountingRef = lineItem.getItemAccountingRef();
			String itemId = lineItem.getItem();
			// only items not yet known to the accounting system
			if (accountingRef.isEmpty()) {
				boolean isStock = lineItem.isStock();

				if (itemId != null && itemId.length() > 0) {
					// Class is 1 for stock and 0 otherwise, and tax type is 0 for taxable and 1
					// otherwise, as the import file expects.
					String itemClass = "0";
					if (isStock)
						itemClass = "1";
					String taxType = "1";
					if (lineItem.isTaxable()) {
						taxType = "0";
					}
					double price = lineItem.getPrice();
					String priceText = decimal.format(price);
					String salesAccount = lineItem.getSalesAccount().trim();
					if (salesAccount.isEmpty())
						salesAccount = this.config.salesAccount;

					// Missing sales, COGS and adjustment accounts are added with types 21, 13 and
					// 2. isGoodGl also records a missing code as known, so the same code is not
					// added again until loadTestData reloads the list.
					if (!isGoodGl(salesAccount, ""))
						addGlCode(salesAccount, 21, site);

					if (!isGoodGl(config.cogsAccount, ""))
						this.addGlCode(config.cogsAccount, 13, site);

					if (!isGoodGl(config.inventoryAdjustmentsGlAccount, ""))
						this.addGlCode(config.inventoryAdjustmentsGlAccount, 2, site);

					String thisItem = "\"" + itemId + "\",\"" + lineItem.getDescription() + "\","
							+ itemClass + ",\"" + lineItem.getDescription() + "\"," + priceText + ","
							+ "\"" + lineItem.getItemType() + "\","  
							+ "\"" + salesAccount + "\",\"" + config.inventoryAccount + "\",\""
							+ config.cogsAccount + "\"," + taxType + ",\"" + lineItem.getSku() + "\"\r\n"; 
					itemsPt.write(thisItem);

				}

			}
		}
	}

	/**
	 * XML form used by importItems and importSales: one PAW_Item per line item without an
	 * accounting ref. An item on several lines or invoices is written once for each occurrence.
	 */
	public void addNewItems(XmlInvoice head, Writer itemsPt,
			String site) throws IOException {

		DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");

		List lineItemList = head.getLineItems();
		int itemsLen = lineItemList.size();
		for (int i = 0; i < itemsLen; i++) {
			XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
			String accountingRef = lineItem.getItemAccountingRef();
			String itemId = lineItem.getItem();
			// only items not yet known to the accounting system
			if (accountingRef.isEmpty()) {
				boolean isStock = lineItem.isStock();

				if (itemId != null && itemId.length() > 0) {
					String itemClass = "0";
					if (isStock)
						itemClass = "1";
					String taxType = "1";
					if (lineItem.isTaxable()) {
						taxType = "0";
					}
					double price = lineItem.getPrice();
					String priceText = decimal.format(price);
					String salesAccount = lineItem.getSalesAccount().trim();
					
					// The fixed gratuity item id takes config.gratuityAccount; if that is empty
					// too, the general sales account below applies.
					if (itemId.equals("AccuPOS Gratuity"))
						salesAccount = this.config.gratuityAccount;
				
					
					if (salesAccount.isEmpty())
						salesAccount = this.config.salesAccount;

					if (!isGoodGl(salesAccount, ""))
						addGlCode(salesAccount, 21, site);

					if (!isGoodGl(config.cogsAccount, ""))
						this.addGlCode(config.cogsAccount, 13, site);

					if (!isGoodGl(config.inventoryAdjustmentsGlAccount, ""))
						this.addGlCode(config.inventoryAdjustmentsGlAccount, 2, site);

					itemsPt.write("<PAW_Item xsi:type=\"paw:item\">\r\n");

					String thisItem = "   <ID xsi:type=\"paw:id\">" + translateSpecial(itemId) + "</ID>\r\n"
							+ "   <Description>" + translateSpecial(lineItem.getDescription()) + "</Description>\r\n"
							+ "   <Class>" + itemClass + "</Class>\r\n"
							+ "   <Description_for_Sales>" + translateSpecial(lineItem.getDescription())
							+ "</Description_for_Sales>\r\n"
							+ "   <Sales_Prices>\r\n"
							+ "       <Sales_Price_Info Key=\"1\">\r\n"
							+ "           <Sales_Price>" + priceText + "</Sales_Price>\r\n"
							+ "       </Sales_Price_Info>\r\n"
							+ "   </Sales_Prices>\r\n"
							+ "   <Tax_Type>" + taxType + "</Tax_Type>\r\n"
					; 
					// GL account elements are written only when non-empty, while UPC_SKU is always
					// written, even when empty.
					if (!salesAccount.isEmpty())
						thisItem += "   <GL_Sales_Account xsi:type=\"paw:id\">" + salesAccount
								+ "</GL_Sales_Account>\r\n";
					if (!config.inventoryAccount.isEmpty())
						thisItem += "   <GL_Inventory_Account xsi:type=\"paw:id\">"
								+ config.inventoryAccount
								+ "</GL_Inventory_Account>\r\n";
					if (!config.cogsAccount.isEmpty())
						thisItem += "   <GL_COGSSalary_Acct xsi:type=\"paw:id\">"
								+ config.cogsAccount
								+ "</GL_COGSSalary_Acct>\r\n";
					thisItem += "   <UPC_SKU>" + translateSpecial(lineItem.getSku()) + "</UPC_SKU>\r\n";
					itemsPt.write(thisItem);
					itemsPt.write("</PAW_Item>\r\n");


				}

			}
		}
	}
	
	/**
	 * Reloads the validation lists, then writes every invoice's unknown items to PtNewItems.xml in
	 * tempfiles and deletes the data file. It returns false only when an exception occurred.
	 */
	public boolean importItems(String datapath, String site, String xml)
	{
		boolean noErrors = true;
		String userDir = System.getProperty("user.dir");
		File salesFileXML = new File(userDir + datapath);
		Writer itemsPt = null;
		try
		{
			this.loadTestData(site);
			XmlSales sales = null;
			XmlInvoice head = null;

				sales = new XmlSales(xml);

				XmlInvoices invoices = sales.getInvoices();
				List invoicesList = invoices.getInvoices();
				int len = invoicesList.size();
				String newItemsPath = userDir + "\\tempfiles\\PtNewItems.xml";
				File tempFile = new File(newItemsPath);
				if (tempFile.exists()) tempFile.delete();
				itemsPt = new OutputStreamWriter(new FileOutputStream(newItemsPath), xmlEncoding);
				itemsPt.write("<PAW_Items xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");
				for (int i = 0; i < len; i++) {
					head = (XmlInvoice) invoicesList.get(i);
					addNewItems(head, itemsPt, site);
					// Flushing after each invoice puts the completed items on disk as the loop
					// goes.
					itemsPt.flush();
				}
				itemsPt.write("</PAW_Items>");
			
			
			if (!noErrors)
			{
				this.addToText(testResults);
				return false;
			}

			// The writer is closed before the data file is deleted and before the caller imports
			// PtNewItems.xml.
			itemsPt.close();
			salesFileXML.delete(); // clean up
		}
		catch (Exception ex)
		{
			this.handleException(ex);
			try
			{
				if (itemsPt != null) itemsPt.close();
			}
			catch (IOException closeEx) {}
			return false;
		}
		
		return true;
	}


    
    
    /**
     * Turns a sales batch into import files: summarized cash sales in PTInvoiceSales.csv, one
     * PTInvoiceSales<number>.csv per individual invoice, receipts in PTCashSales.csv, tender
     * transfers in PTCashJournal.csv, new customers, and new items. It returns false when a code
     * check fails or an exception occurs.
     */
    public boolean importSales(String datapath, boolean hasSerialNumbers, String site, String xml, XmlResponse response) {
        boolean result = true;
        String tempFilesDir = System.getProperty("user.dir") + "\\tempfiles";
        File salesFileXML = new File(tempFilesDir + datapath);
        XmlSales sales = null;
        boolean summarizeAllCashSales = false;
        boolean summarizeAllCashSalesExcludeCustomers = false;
        boolean logged = false;
        try {
            // Three request flags choose which cash sales are merged into summaries; the branch at
            // the start of the invoice loop applies them.
            summarizeAllCashSales = Utility.getBooleanElement("SummarizeAllCashSales", xml);
            summarizeAllCashSalesExcludeCustomers = Utility.getBooleanElement("SummarizeAllCashSalesExcludeCustomers", xml);
            boolean neverSummarize = Utility.getBooleanElement("NeverSummarizeCashSales", xml);
            // Makes sure the CashSales customer exists, reloads the GL and tax code lists, and
            // reloads customer tax codes before any file is written, since the checks and
            // createNewCustomerLines read them.
            addCustomerCode("CashSales", site);
            loadTestData(site);
            loadCustomerTaxCodes(site);
            sales = new XmlSales(xml);
            XmlInvoices invoices = sales.getInvoices();
            String taxCode = sales.getTaxCode();
            String glDepartment = invoices.getGlDepartment();
            String cashAccount = invoices.getCashAccount();
            // The cash account is sent for creation with type 0 before anything checks it.
            addGlCode(cashAccount, 0, site);
            List invoicesList = invoices.getInvoices();
            int len = invoicesList.size();
            String till = "";
            int sequence = 0;
            long invoiceNumber = 0;
            String invoiceSalesPath;
            String cashJournalPath;
            String cashSalesPath;
            String customersPath;
            String newItemsPath;
            cashSalesPath = tempFilesDir + "\\PTCashSales.csv";
			Writer cashSalesPT = new OutputStreamWriter(new FileOutputStream(cashSalesPath), csvEncoding);
			cashJournalPath = tempFilesDir + "\\PTCashJournal.csv";
			Writer cashJournalPT = new OutputStreamWriter(new FileOutputStream(cashJournalPath), csvEncoding);
			invoiceSalesPath = tempFilesDir + "\\PTInvoiceSales.csv";
			Writer invoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), csvEncoding);
			Writer singleInvoiceSalesPT;
			// The summary file is always the first entry, so processRequests imports summarized
			// cash sales before the individual invoices.
			csvList = new ArrayList();
			csvList.add(invoiceSalesPath);

			customersPath = tempFilesDir + "\\PTNewCustomers.csv";
			Writer customersPT = new OutputStreamWriter(new FileOutputStream(customersPath), csvEncoding);
			newItemsPath = tempFilesDir + "\\PtNewItems.xml";
			File tempFile = new File(newItemsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer itemsPt = new OutputStreamWriter(new FileOutputStream(newItemsPath), xmlEncoding);
			itemsPt.write("<PAW_Items xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");

			ArrayList summaryList = new ArrayList();
			SalesSummary summary = new SalesSummary();
			SalesSummary invoicesSummary = new SalesSummary();


			// A summary holds at most MAX_ITEMS (3 in debug): when getIncludedItemCount for the
			// next invoice exceeds it, the current summary is closed and a new one starts.
			int MAX_ITEMS = 400;
			if (debug) MAX_ITEMS = 3;
			for (int invoiceCount = 0; invoiceCount < len; invoiceCount++) {
				XmlInvoice head = (XmlInvoice) invoicesList.get(invoiceCount);
				addNewItems(head, itemsPt, site);
				XmlTendering tendering = head.getTendering();
				XmlCustomer customer = head.getCustomer();
				invoiceNumber = head.getInvoiceNumber();
				setStatus("working on "+invoiceNumber+" ...");

				// Till and sequence are overwritten by each invoice, so the summaries and journal
				// rows below use the last invoice's values.
				till = head.getZTill();
				sequence = head.getZSequence();
				String customerAccountingRef = "";
				if (customer != null) customerAccountingRef = customer.getAccountingRef();
				if (!logged) {
					handleResult("preparing to import till " + till + " sequence " + sequence);
					logged = true;
				}


				boolean isCash = tendering.isCashSale();
				if (isCash) {
					// Cash sales get their own file when NeverSummarize is set, or when
					// ExcludeCustomers is set and a customer is present. Otherwise, a sale without
					// a customer is summarized, and a sale with one gets its own file unless
					// SummarizeAllCashSales merges it anyway. Non-cash sales always get their own
					// file.
					if (!neverSummarize && (!summarizeAllCashSalesExcludeCustomers || customer == null)) {
						if (customer != null && !summarizeAllCashSales) {
							// Customers without an accounting ref are written to
							// PTNewCustomers.csv, which processRequests imports before the
							// invoices.
							if (customer != null && customerAccountingRef.isEmpty()) {
								createNewCustomerLines(customer, customersPT);
							}
							invoiceSalesPath = tempFilesDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
							singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), csvEncoding);
							csvList.add(invoiceSalesPath);


							if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
								result = false;
							}
							singleInvoiceSalesPT.close();
						} else {
							if (summary.getIncludedItemCount(head) > MAX_ITEMS) {
								summaryList.add(summary);
								summary = new SalesSummary();
							}

							summary.add(head, glDepartment);
						}
					} else {
						if (customer != null && customerAccountingRef.isEmpty()) {
							createNewCustomerLines(customer, customersPT);
						}
						invoiceSalesPath = tempFilesDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
						singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), csvEncoding);
						csvList.add(invoiceSalesPath);

						if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
							result = false;
						}
						singleInvoiceSalesPT.close();
					}
				} else {
					if (customer != null && customerAccountingRef.isEmpty()) {
						createNewCustomerLines(customer, customersPT);
					}
					invoiceSalesPath = tempFilesDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
					singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), csvEncoding);
					csvList.add(invoiceSalesPath);

					if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
						result = false;
					}

					singleInvoiceSalesPT.close();
				}
			}
			
			itemsPt.write("</PAW_Items>");
			
			Hashtable journalTendersTable = new Hashtable();

			// The last summary is always added, even when empty; an empty one has zero
			// distributions and writes no rows.
			summaryList.add(summary);
			int summaryLen = summaryList.size();
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
			DecimalFormat decimal = new DecimalFormat("######0.00");
			for (int s = 0; s < summaryLen; s++) {
				summary = (SalesSummary) summaryList.get(s);
				// Zero items and zero taxes are removed, and zero quantities adjusted, before
				// counting distributions.
				summary.removeZeroItems();
				summary.fixZeroQuantityItems();
				summary.removeZeroTaxes();
				int itemsLen = summary.getItemCount();
				int taxesLen = summary.getTaxesCount();
				int distributions = itemsLen + taxesLen;
				// An unknown cash account ends importSales at once with false.
				if (!isGoodGl(cashAccount, "Cash account for summarized cash sales.")) return false;
				// A summary without a tax code uses the batch tax code. The tax code is checked
				// only when the summary has taxes.
				if (summary.taxCode == null || summary.taxCode.isEmpty()) summary.taxCode = taxCode;
				if (taxesLen > 0 && !isGoodTaxCode(summary.taxCode, "Tax Code for summarized cash sales.", response)) {
					result = false;
				}
				Date now = new Date();
				if (itemsLen > 0) {
					ItemNode itemNode = (ItemNode) summary.items.get(0);
					now = itemNode.date.getTime();
				}
				// The summary index s makes each summary's reference unique: till+sequence+"-"+s.
				if (distributions > 0 && !createCashCustomerInvoiceLines(till, sequence, s, invoiceSalesPT, customersPT, cashSalesPT, summary, hasSerialNumbers, cashAccount, site, response)) {
					result = false;
				}
				int tenderLen = summary.getTenderCount();
				for (int i = 0; i < tenderLen; i++) {
					TenderNode tenderNode = (TenderNode) summary.tender.get(i);
					// Tenders from all summaries and all individual invoices are merged by tender
					// code, so each code gets one journal entry.
					summarizeTenderByCode(journalTendersTable, tenderNode);
				}
			}
			int tenderLen = invoicesSummary.getTenderCount();
			for (int i = 0; i < tenderLen; i++) {
				TenderNode tenderNode = (TenderNode) invoicesSummary.tender.get(i);
				summarizeTenderByCode(journalTendersTable, tenderNode);
			}

			ArrayList journalTendersSummary = new ArrayList(journalTendersTable.values());
			int tenderLen2 = journalTendersSummary.size();
			for (int i = 0; i < tenderLen2; i++) {
				TenderNode tenderNode = (TenderNode) journalTendersSummary.get(i);
				if (!isGoodGl(tenderNode.glAccount, "Tender gl account for " + tenderNode.code)) {
					addGlAccount(tenderNode.glAccount, tenderNode.description, 4, site);
				}				
				if (!isGoodGl(cashAccount, "Cash account for summarized invoice tendering.")) return false;

				// A tender posted to an account other than the cash account gets two journal rows
				// moving its total: positive on the tender GL and negative on the cash account.
				// Tenders posted to the cash account itself need no rows.
				if (cashAccount.compareToIgnoreCase(tenderNode.glAccount) != 0) {
					String output = "";
					output = format.format(tenderNode.date.getTime()) + "," + till + sequence + "," + 2 + "," + tenderNode.glAccount + "," + tenderNode.description + "," + decimal.format(tenderNode.total) + "\n";
					cashJournalPT.write(output);
					output = format.format(tenderNode.date.getTime()) + "," + till + sequence + "," + 2 + "," + cashAccount + "," + tenderNode.description + "," + decimal.format(tenderNode.total * -1) + "\n";
					cashJournalPT.write(output);
				}
			}


			// Writers are closed only on this success path, and the data file is deleted after
			// them.
			invoiceSalesPT.close();
			itemsPt.close();
			customersPT.close();
			cashSalesPT.close();
			cashJournalPT.close();
			salesFileXML.delete();
		} catch (IOException e) {
			// IOExceptions show only their message, while other exceptions get the full trace
			// through handleException.
			addToText(e.getMessage());
			e.printStackTrace();

			result = false;
		}catch (Exception e) {
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * The first node for a code is stored as is, and later nodes add their totals into it. CASH 10
	 * then CASH 5 leave one node with 15, and that first node object is changed in place.
	 */
	public void summarizeTenderByCode(Hashtable table, TenderNode tender) {
		TenderNode tenderSummaryByCode = (TenderNode) table.get(tender.code);
		if (tenderSummaryByCode == null) {
			tenderSummaryByCode = tender;
		} else {
			tenderSummaryByCode.total += tender.total;
		}
		table.put(tender.code, tenderSummaryByCode);
	}
        
    /**
     * Checks a GL code without a response to annotate.
     */
    public boolean isGoodGl(String glCode, String description) {
        return isGoodGl(glCode, description, null);
    }
	/**
	 * glCodes holds the text of PtGlNumbers.csv. A code counts as present when it occurs followed
	 * by CRLF with no letter or digit just before it; an empty list or an empty code passes.
	 */
	public boolean isGoodGl(String glCode, String description, XmlResponse response) {
		boolean good = true;
		if (glCodes.length() == 0 || glCode.isEmpty()) {
			return good;
		}
		good = false;
		int loc = 0;
		int end = 0;
		while (good == false && end > -1) {
			// Example: in "11000\r\n", code 1000 matches at index 1, but the preceding '1' rejects
			// it; the next search starts after that match, finds nothing, and the code fails.
			loc = glCodes.indexOf(glCode + "\r\n", end);
			good = loc >= 0;
			end = loc + glCode.length();
			if (loc < 0) {
				end = -1;
				break;
			}
			if (glCodes.length() > end && Character.isLetterOrDigit(glCodes.charAt(end)))good = false;
			if (loc > 0 && Character.isLetterOrDigit(glCodes.charAt(loc - 1)))good = false;
		}
		if (glCode.length() == 0) good = false;
		// A missing code is reported in testResults once and then added to glCodes, so later
		// checks of the same code pass until the list is reloaded.
		if (!good) {
			testResults += "GL code " + glCode + " | " + description + " not found \r\n";
			glCodes += glCode + "\r\n";
		}
				
		if (glCode == null || glCode.length() == 0) {
			good = false;
			testResults += "Blank GL code " + description + "\r\n";
			if (response != null) response.message += "Blank GL code "+description+" <br>\r\n";
		}
		// Messages go into the response when one is given; the status becomes PT_GL_ERROR only
		// when the description mentions a tax authority, in any case.
		if (!good && response != null) {
			response.message += "GL code " + glCode + " " + description + " not found <br>\r\n";
                        if (description.toLowerCase().contains("tax authority")) {
                            response.status = "PT_GL_ERROR";
                        }
		}
                
		return good;
	}
  
	/**
	 * Looser variant: it searches only the first occurrence, without requiring CRLF. With
	 * "1000\r\n100\r\n", code 100 first matches inside 1000, is rejected by the following digit,
	 * and the second occurrence is never tried.
	 */
	public boolean isGoodGl2(String glCode, String description) {
		boolean good = true;
		int loc = glCodes.indexOf(glCode);
		good = loc >= 0;
		int end = loc + glCode.length();
		if (glCodes.length() > end && Character.isLetterOrDigit(glCodes.charAt(end)))good = false;
		if (loc > 0 && Character.isLetterOrDigit(glCodes.charAt(loc - 1)))good = false;
		if (!good) {
			testResults += "Gl code " + glCode + " not found: " + description + "\r\n";
			glCodes += glCode + "\r\n";
		}
				
		if (glCode == null || glCode.length() == 0) {
			good = false;
			testResults += "Blank GL code " + description + "\r\n";
		}
		return good;
	}
 
    /**
     * Checks a tax code without a response to annotate.
     */
    public boolean isGoodTaxCode(String taxCode, String description) {
        return isGoodTaxCode(taxCode, description, null);
    }
	/**
	 * Without pretest every code passes. With pretest, an empty code passes, and other codes are
	 * searched in taxCodes the same way isGoodGl searches GL codes.
	 */
	public boolean isGoodTaxCode(String taxCode, String description, XmlResponse response) {
		boolean firstPass = true;
		boolean good = true;
		if (pretest) {
			if (taxCode.length() == 0) return true;
			good = false;
			int loc = 0;
			int end = 0;
			while (good == false && end > -1) {
				loc = taxCodes.indexOf(taxCode + "\r\n", end);
				good = loc >= 0;
				end = loc + taxCode.length();
				if (loc < 0) {
					end = -1;
					break;
				}
				if (taxCodes.length() > end && Character.isLetterOrDigit(taxCodes.charAt(end)))good = false;
				if (loc > 0 && Character.isLetterOrDigit(taxCodes.charAt(loc - 1)))good = false;
			}
			if (taxCode.length() == 0) good = false;
			
			// A missing code is recorded and appended to taxCodes, so repeated checks report it
			// only once per load.
			if (!good) {
				testResults += "Tax code " + taxCode + " not found \r\n";
				taxCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank tax code " + description + "\r\n";
			}
			// retry once with the code in quotes; an already quoted code is not wrapped again
			if (!good && firstPass && !taxCode.startsWith("\"")) {
				firstPass = false;
				good = isGoodTaxCode('"' + taxCode + '"', description);
			}
			// On failure, and only when a response is given, the status becomes PT_TAX_ERROR with
			// a message naming the code, or the description when the code is blank.
			if (!good && response != null) {
				response.status = "PT_TAX_ERROR";
			   
				if  (taxCode != null && !taxCode.trim().isEmpty()) {
					response.message += "Tax Authority code " + taxCode + " not found <br>\r\n";
				} else {
					response.message += "Blank Tax code " + description + " <br>\r\n";
				}
			}
			return good;
		}
		return good;
	}

    public boolean isGoodTaxAuthCode(String taxCode, String description) {
        return isGoodTaxAuthCode(taxCode, description, null);
    }
	/**
	 * Same search against taxAuthorityCodes, but an empty code fails when pretest is on. The
	 * quoted retry uses isGoodTaxAuthCode2.
	 */
	public boolean isGoodTaxAuthCode(String taxCode, String description, XmlResponse response) {
		boolean good = true;
		boolean firstPass = true;
		if (pretest) {
			good = false;
			int loc = 0;
			int end = 0;
			while (good == false && end > -1) {
				loc = taxAuthorityCodes.indexOf(taxCode + "\r\n", end);
				good = loc >= 0;
				end = loc + taxCode.length();
				if (loc < 0) {
					end = -1;
					break;
				}
				if (taxAuthorityCodes.length() > end && Character.isLetterOrDigit(taxAuthorityCodes.charAt(end)))good = false;
				if (loc > 0 && Character.isLetterOrDigit(taxAuthorityCodes.charAt(loc - 1)))good = false;
			}
			if (taxCode.length() == 0) good = false;
			
			if (!good) {
				testResults += "Tax Authority code " + taxCode + " not found \r\n";
				taxAuthorityCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank Tax code " + description + "\r\n";
			}
			if (!good && firstPass) {
				firstPass = false;
				good = isGoodTaxAuthCode2('"' + taxCode + '"', description);
			}
			if (!good && response != null) {
				response.status = "PT_TAX_ERROR";
                                
				if  (taxCode != null && !taxCode.trim().isEmpty()) {
					response.message += "Tax Authority code " + taxCode + " not found <br>\r\n";
				} else {
					response.message += "Blank Tax code " + description + " <br>\r\n";
				}
			}			
			return good;
		}
		return good;
	}

	/**
	 * Single first-occurrence search in taxAuthorityCodes. It rejects a match whose neighbouring
	 * characters are letters or digits and records the code when it is missing.
	 */
	public boolean isGoodTaxAuthCode2(String taxCode, String description) {
		boolean good = true;
		if (pretest) {
			int loc = taxAuthorityCodes.indexOf(taxCode);
			good = loc >= 0;
			int end = loc + taxCode.length();
			if (taxAuthorityCodes.length() > end && Character.isLetterOrDigit(taxAuthorityCodes.charAt(end)))good = false;
			if (loc > 0 && Character.isLetterOrDigit(taxAuthorityCodes.charAt(loc - 1)))good = false;
			if (!good) {
				testResults += "Tax Authority Code " + taxCode + " not found: " + description + "\r\n";
				taxAuthorityCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank tax authority code " + description + "\r\n";
			}
		}
		return good;
	}
    
    /**
     * Writes one PTNewCustomers.csv row for a customer without an accounting ref. Rows with an
     * empty customer code are skipped, and the last column is today's date.
     */
    public void createNewCustomerLines(XmlCustomer customer, Writer customersPT) {
        DecimalFormat decimal = new DecimalFormat("######0.00");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        try {
            String customerCode = fixString(customer.getCustomerId().trim());
            String posTaxCode = customer.getCustomerTaxCode().trim();
            // The tax code comes from the accounting system's table when present, else the POS
            // code in quotes; "BLANK" and a POS code of Exempt both give an empty code. For
            // example, no table entry with POS "TX" writes "TX" in quotes.
            String taxCode = (String) customerTaxCodes.get(customerCode);
            if (taxCode == null || taxCode.length() == 0) taxCode = "\"" + fixString(posTaxCode) + "\"";
            if (taxCode.compareToIgnoreCase("BLANK") == 0) taxCode = "";
            if (posTaxCode.compareToIgnoreCase("Exempt") == 0) taxCode = "";
            if (customerCode.length() > 0) {
                Date now = new Date();
                String customerName = customer.getCustomerName().trim();
                if (customerName.length() == 0) customerName = customer.getCustomerCompanyName().trim();
                String output = "";
                output = "\"" + translateSpecial(customerCode) + "\",\"" + translateSpecial(fixString(customerName)) + "\",\"" + translateSpecial(fixString(customer.getCustomerContact().trim())) + "\",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerAddress1().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerAddress2().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerCity().trim())) + "\",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerState().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerZip().trim())) + "\",";
                output += taxCode.trim() + ",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerType().trim())) + "\",";
                // The price level is written back zero-based, undoing the +1 that
                // parseCSVCustomers applies.
                output += "\"" + translateSpecial(fixString(customer.getCustomerPhone().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerFax().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerEmail().trim())) + "\"," + (customer.getCustomerPriceLevel() - 1) + ",";
                output += decimal.format(customer.getCustomerCreditLimit()) + ",\"" + format.format(now) + "\"";
                output += "\n";
                customersPT.write(output);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * For CashSales, the GUID is looked up first, and the customer is created only when none
     * exists. Any other code is always written to PtNewCustomerCode.csv and imported.
     */
    public void addCustomerCode(String customerCode, String site) {
	boolean addCustomerCode = true;
	if (customerCode.equals("CashSales")) {
	    getCashSalesAccountingRef(site);
	    if (!cashSalesAccountingRef.isEmpty())
		addCustomerCode = false;
	}
	if (addCustomerCode) {
	    try {
		if (customerCode.length() > 0) {
		    String path = "";
		    path = System.getProperty("user.dir");
		    path = path + "\\tempfiles\\PtNewCustomerCode.csv";
		    Writer writer = new OutputStreamWriter(new FileOutputStream(path), csvEncoding);
		    String output="";
		    output = "\"" + customerCode + "\"";
		    output += "\n";
		    writer.write(output);
		    writer.close();
		}

	    } catch (Exception e) {
		handleException(e);
	    }
	    // The import command is sent even when an empty code wrote no file. CashSales then
	    // re-reads its GUID so cashSalesAccountingRef reflects the new customer.
	    String command = "<ACTION>IMPORT_CUSTOMER_CODE</ACTION>";
	    command += "<SITE>" + site + "</SITE>";
	    String reply = commandReply(command);
	    handleResult(reply + " customer code: " + customerCode);
	    if (customerCode.equals("CashSales"))
		getCashSalesAccountingRef(site);
	}
    }

    /**
     * Stores the GUID element of the reply; a null reply leaves the previous value unchanged.
     */
    public void getCashSalesAccountingRef(String site) {
	String command = "<ACTION>GET_CASHSALES_CUSTOMER</ACTION>";
	command += "<SITE>" + site + "</SITE>";
	String xml = ptComBridge.commandReply(command);
	if (xml != null)
	    cashSalesAccountingRef = Utility.getElement("GUID", xml);
	System.out.println("cashSalesAccountingRef=" + cashSalesAccountingRef);
    }

    /**
     * The description is not passed on; only the code and type reach the new-account file.
     */
    public void addGlAccount(String glCode, String description, int type, String site) {
	addGlCode(glCode, type, site);
    }

    /**
     * Overwrites PtNewGlAccounts.csv with a single "code",type row and imports it, so each missing
     * account costs one command. Any reply other than exactly "Add new GL account" is reported as
     * not added.
     */
    public void addGlCode(String glCode, int type, String site) {
	try {
	    if (glCode.length() > 0) {
		String filePath = userDir + "\\tempfiles\\PtNewGlAccounts.csv";
		Writer writer;
		writer = new OutputStreamWriter(new FileOutputStream(filePath), csvEncoding);
		String output = "\"" + glCode + "\",";
		output = output + type;
		output += "\n";
		writer.write(output);
		writer.flush();
		writer.close();
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	String command = "<ACTION>IMPORT_GL_ACCOUNTS</ACTION>";
	command += "<SITE>" + site + "</SITE>";
	String result = commandReply(command);
	if (!result.equals("Add new GL account"))
	    addToText("GL Code " + glCode + " not added!");
    }

    /**
     * Needs an AR account: it is taken from the configuration the first time, and when that is
     * empty the method returns false without writing anything.
     */
    public boolean createMissingCustomerLines(String customerCode, FileWriter customersPT) {
	boolean result = true;
	if (customerArAccount.length() == 0) {
	    customerArAccount = getArAccount();
	    if (customerArAccount.length() == 0) {
		result = false;
		return result;
	    }
	}
	try {
	    if (customerCode.length() > 0) {
		String output = "";
		output = "\"" + customerCode + "\",\"Missing customer added by POS\",\"\",";
		output = output + "\"\",\"\",\"\",";
		output = output + "\"\",\"\",\"\",";
		output = output + "\"\",\"\",\"\",,";
		output = output + "";
		output = output + "\n";
		customersPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	    result = false;
	}
	return result;
    }
    
    /**
     * Writes one summary as a single CashSales invoice in PTInvoiceSales.csv, plus one receipt row
     * in PTCashSales.csv for its tenders. Till "T1", sequence 15 and count 0 give the reference
     * "T115-0".
     */
    public boolean createCashCustomerInvoiceLines(
	    String till, long sequence, int count, 
	    Writer invoiceSalesPT, Writer customersPT, Writer cashSalesPT, 
	    SalesSummary summary,
	    boolean useSerialNumbers, String cashAccount, String site, XmlResponse response) {

	boolean result = true;
	try {
	    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
	    DecimalFormat decimal = new DecimalFormat("######0.00");

	    Date now = new java.util.Date();
	    String taxCode = null;
	    String reference = till + sequence + "-" + count;
	    String customerCode = "CashSales";
	    GregorianCalendar date = new GregorianCalendar();

	    // Due and discount dates are both today.
	    GregorianCalendar dateDue = date;
	    GregorianCalendar discountDue = date;
	    String dateDueString = "";
	    if (dateDue != null)
		dateDueString = format.format(dateDue.getTime());
	    String discountDueString = "";
	    if (discountDue != null)
		discountDueString = format.format(discountDue.getTime());

	    String creditMemo = "False";

	    int taxLen = summary.taxes.size();
	    int itemsLen = summary.items.size();
	    // Every row carries the same distribution count: taxes plus items.
	    int distributions = taxLen + itemsLen;
	    String arAccount = "";
	    double paymentAmount = 0.0;

	    int tenderLen = summary.tender.size();
	    arAccount = getArAccount();

	    // The payment is the sum of all tenders. The receipt date ends up as the last tender's
	    // date.
	    for (int i = 0; i < tenderLen; i++) {
		TenderNode tenderNode = (TenderNode) summary.tender.get(i);
		paymentAmount += tenderNode.total;

		if (isGoodGl(tenderNode.glAccount, "Tendering GL number for " + tenderNode.code) == false)
		    addGlAccount(tenderNode.glAccount, tenderNode.description, 4, site);
		now = tenderNode.date.getTime();
	    }
	    for (int i = 0; i < taxLen; i++) {
		if (taxCode == null)
		    taxCode = summary.taxCode;

		TaxNode taxNode = (TaxNode) summary.taxes.get(i);

		// A bad tax GL account returns false at once, leaving the rows already written for earlier
		// taxes in the file.
		if (!isGoodGl(taxNode.glAccount, "Tax Authority " + taxNode.code, response))
		    return false;
		if (!isGoodTaxAuthCode(taxNode.code, "Tax Authority for invoice for customer " + customerCode, response))
		    result = false;

		// The serial-number layout has one more empty column before the GL account, so tax rows
		// line up with item rows that carry a serial number column.
		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,,," + taxNode.glAccount + ",";
		    output = output + "0," + decimal.format(taxNode.total * -1) + ","
			    + taxNode.code + ",,,\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + ","
			    + distributions + ",,,," + taxNode.glAccount + ",";
		    output = output + "0," + decimal.format(taxNode.total * -1) + ","
			    + taxNode.code + ",,,\n";
		    invoiceSalesPT.write(output);
		}
	    }
	    for (int i = 0; i < itemsLen; i++) {
		ItemNode itemNode = (ItemNode) summary.items.get(i);

		int tax = 25; // non taxable
		if (itemNode.taxable)
		    tax = 1;

		if (taxCode == null)
		    taxCode = summary.taxCode;

		if (!isGoodTaxCode(taxCode, "Tax Code for invoice for customer " + customerCode, response))
		    result = false;

		if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.code) == false)
		    addGlAccount(itemNode.salesAccount, "Sales account for item " + itemNode.code, 21, site);

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ","	+ itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",";
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",";
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    // write cash invoice
	    if (paymentAmount > 0.0001d || paymentAmount < -0.0001d) {
		distributions = 1;
		String invoiceNumber = reference;
		String output = ",\"" + customerCode + "\"," + invoiceNumber + "," + format.format(now.getTime()) + ",,";
		output = output + cashAccount + ",," + distributions + "," + reference + ",,,";
		if (useSerialNumbers)
		    output = output + ",";
		output = output + "," + arAccount + ",25," + decimal.format(paymentAmount * -1) + ",";
		output = output + "," + invoiceNumber;
		output = output + "," + decimal.format(paymentAmount * -1);
		output = output + ",False\n";
		cashSalesPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	return result;
    }

    /**
     * Variant that writes item rows before tax rows, puts the credit-memo flag in the last column,
     * and marks its receipt row True.
     */
    public boolean createCustomerInvoiceLinesWithPayment(
	    XmlInvoice head, 
	    FileWriter invoiceSalesPT, FileWriter customersPT, FileWriter cashSalesPT,  
	    SalesSummary summary, boolean useSerialNumbers, 
	    String cashAccount, 
	    String site) {

	boolean result = true;
	try {
	    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
	    DecimalFormat decimal = new DecimalFormat("######0.00");

	    String taxCode = null;

	    XmlCustomer customer = head.getCustomer();
	    long invoiceNumber = head.getInvoiceNumber();
	    String customerCode = translateSpecial(customer.getCustomerId().trim());

	    GregorianCalendar date = head.getDateInvoiced();
	    Timestamp dateDue = head.getDateDue();
	    Timestamp discountDue = head.getDiscountDue();
	    String dateDueString = "";
	    if (dateDue != null)
		dateDueString = format.format(dateDue.getTime());
	    String discountDueString = "";
	    if (discountDue != null)
		discountDueString = format.format(discountDue.getTime());

	    XmlTendering tendering = head.getTendering();
	    String creditMemo = "False";
	    if (head.isCreditMemo())
		creditMemo = "True";

	    List taxesList = head.getTaxes();
	    int taxLen = taxesList.size();

	    List lineItemList = head.getLineItems();
	    int itemsLen = lineItemList.size();
	    int distributions = taxLen + itemsLen;
	    String arAccount = "";
	    double paymentAmount = 0.0;

	    List tenderList = tendering.getTenders();
	    int tenderLen = tenderList.size();
	    // The first AR tender's GL becomes the AR account; without one, the configured account is
	    // used and created with type 1 if unknown.
	    for (int i = 0; i < tenderLen; i++) {
		XmlTender tender = (XmlTender) tenderList.get(i);
		if (arAccount.length() == 0 && tender.isAccountsReceivable())
		    arAccount = tender.getGlAccountNumber();
	    }
	    if (arAccount.length() == 0)
		arAccount = getArAccount();
	    
	    if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerCode) == false)
		addGlAccount(arAccount, "Accounts Receivable", 1, site);

	    // Only non-AR tenders count as payment, and each one is added to the summary for the cash
	    // journal.
	    for (int i = 0; i < tenderLen; i++) {
		XmlTender tender = (XmlTender) tenderList.get(i);
		if (tender.isAccountsReceivable() == false) {
		    paymentAmount += tender.getAmount();

		    TenderNode tenderNode = new TenderNode(date, tender.getTenderCode(), tender.getAmount(), tender.getGlAccountNumber(), tender.getTenderDescription());

		    if (isGoodGl(tender.getGlAccountNumber(), "Tendering GL number for " + tenderNode.code) == false)
			addGlAccount(tender.getGlAccountNumber(), tenderNode.description, 4, site);

		    summary.addTenderNode(tenderNode);
		}
	    }
	    for (int i = 0; i < itemsLen; i++) {
		XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);

		ItemNode itemNode = new ItemNode(date,
			translateSpecial(lineItem.getItem()), 
			translateSpecial(lineItem.getDescription()), 
			lineItem.getQuantity(), 
			lineItem.getLineTotal(), 
			translateSpecial(lineItem.getSalesAccount()), 
			lineItem.isTaxable(), 
			translateSpecial(lineItem.getSerialNumber()),
			lineItem.getVat1(),
			lineItem.getVat2(),
			translateSpecial(lineItem.getItemType()));

		int tax = 25; // non taxable
		if (itemNode.taxable)
		    tax = 1;

		if (taxCode == null)
		    taxCode = lineItem.getTaxCode();

		if (!isGoodTaxCode(taxCode, "Tax Code for invoice for customer " + customerCode))
		    result = false;
		if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.code) == false)
		    addGlAccount(itemNode.salesAccount, "Sales account for item " + itemNode.code, 21, site);

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + ",," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",," + creditMemo;
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + ",," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",," + creditMemo;
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    for (int i = 0; i < taxLen; i++) {
		XmlTax tax = (XmlTax) taxesList.get(i);
		TaxNode taxNode = new TaxNode(date, tax.getTaxingAuthorityCode(), tax.getTax(), tax.getGlAccountNumber());

		// A bad tax GL account returns false before later rows are written.
		if (!isGoodGl(tax.getGlAccountNumber(), "Tax Authority " + taxNode.code))
		    return false;
		if (!isGoodTaxAuthCode(taxNode.code, "Tax Authority for invoice for customer " + customerCode))
		    result = false;

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,,," + taxNode.glAccount + ",";
		    output = output + "1," + decimal.format(taxNode.total * -1) + "," + taxNode.code + "," + creditMemo + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,," + taxNode.glAccount + ",";
		    output = output + "1," + decimal.format(taxNode.total * -1) + "," + taxNode.code + "," + creditMemo + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    // write cash invoice
	    if (paymentAmount > 0.0001d || paymentAmount < -0.0001d) {
		distributions = 1;
		String output = ",\"" + customerCode + "\"," + invoiceNumber + "," + format.format(date.getTime()) + ",,";
		output = output + cashAccount + ",," + distributions + "," + invoiceNumber + ",,,";
		if (useSerialNumbers)
		    output = output + ",";
		output = output + "," + arAccount + ",25," + decimal.format(paymentAmount * -1) + ",";
		output = output + "," + invoiceNumber;
		output = output + "," + decimal.format(paymentAmount * -1);
		output = output + ",True\n";
		cashSalesPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	return result;
    }

    /**
     * Writes one POS invoice to its own invoice CSV and its payment to PTCashSales.csv, and adds
     * its tenders to salesSummary. It returns false when a tax or tax authority check fails or an
     * exception occurs.
     */
    public boolean createCustomerInvoiceLines(XmlInvoice inv, Writer invoiceSalesPT, Writer customersPT, Writer cashSalesPT, SalesSummary salesSummary, boolean serialNumbers, String cashSalesDefaultAccount, String glNumberDepartment, String taxCode, String site, XmlResponse log) {
        boolean ok = true;

        try {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            java.text.DecimalFormat asDollar = new java.text.DecimalFormat("######0.00");
            int totalNumberOfLineItems = 0;                                 // Number of invoice lines
            long invoiceNumber = inv.getInvoiceNumber();
            XmlCustomer customer = inv.getCustomer();
            String customerCode = "CashSales";
            // An invoice without a customer is booked to CashSales.
            if (customer != null){
                customerCode = customer.getCustomerId().trim();
                customerCode = translateSpecial(customerCode);
            }

            GregorianCalendar dateInvoiced = inv.getDateInvoiced();
            Timestamp timestampDue = inv.getDateDue();
            Timestamp timestampDiscountDue = inv.getDiscountDue();
            String dateDue = "";
            if (timestampDue != null){
                dateDue = df.format(timestampDue.getTime());
            }
            String discountDue = "";
            if (timestampDiscountDue != null){
                discountDue = df.format(timestampDiscountDue.getTime());
            }

            XmlTendering tendering = inv.getTendering();
            String creditMemo = "False";
            if (inv.isCreditMemo())
                creditMemo = "True";
            List tenders;
            List xmlTaxes = inv.getTaxes();
            int numberOfTaxes = xmlTaxes.size();
            List xmlLineItems = inv.getLineItems();
            int numberOfItems = xmlLineItems.size();
            totalNumberOfLineItems = numberOfTaxes + numberOfItems;

            //  Get Ar account to use on this invoice.
            String arAccountToUse = "";
            double amountOfPayments = 0.0;
            double amountOfInvoice = 0.0;
            tenders = tendering.getTenders();
            int numberTenders = tenders.size();
            // Only the first AR tender sets the AR account; without one, the configured account is
            // used and created with type 1 if it is unknown.
            for (int cntTen=0; cntTen < numberTenders; cntTen++){
                XmlTender xmlTender = (XmlTender)tenders.get(cntTen);
                if (arAccountToUse.length() == 0) {
                    if (xmlTender.isAccountsReceivable()) {
                        arAccountToUse = xmlTender.getGlAccountNumber();
                        break;
                    }
                }
            }
            if (arAccountToUse.length() == 0) {
                arAccountToUse = getArAccount();
            }

            if (!isGoodGl(arAccountToUse, "Ar account on invoice for customer " + customerCode)) {
                addGlAccount(arAccountToUse,"Ar account",1,site);
            }

            // Calculate amount of payments and store the tenders in the summary
            for (int cntTen=0; cntTen < numberTenders; cntTen++){
                XmlTender xmlTender = (XmlTender)tenders.get(cntTen);
                if (!xmlTender.isAccountsReceivable()) {
                    amountOfPayments = amountOfPayments + xmlTender.getAmount();
                    TenderNode tenderNode = new TenderNode(dateInvoiced,xmlTender.getTenderCode(),
                            xmlTender.getAmount(),xmlTender.getGlAccountNumber(),xmlTender.getTenderDescription());
                    if (!isGoodGl(xmlTender.getGlAccountNumber(),"Tendering GL number for " + tenderNode.code)) {
                        String description = xmlTender.getTenderDescription();
                        addGlAccount(xmlTender.getGlAccountNumber(),description,4,site);
                    }
                    salesSummary.addTenderNode(tenderNode);
                }
            }

            // Set Tax code to be used on this invoice
            if (numberOfItems > 0){
                XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(0);
                if (taxCode == null){
                    taxCode = xmlLineItem.getTaxCode();
                }
            }

            //  Write out each of the tax lines of the invoice
            for (int cntLine=0; cntLine < numberOfTaxes; cntLine++){
                XmlTax xmlTax = (XmlTax)xmlTaxes.get(cntLine);
                TaxNode taxNode = new TaxNode(dateInvoiced,xmlTax.getTaxingAuthorityCode(),
                        xmlTax.getTax(),xmlTax.getGlAccountNumber());
                // Check for good gl number
                if (!isGoodGl(xmlTax.getGlAccountNumber(),"Tax Authority " + taxNode.code,log))
                    return false;
                if (!isGoodTaxAuthCode(taxNode.code,"Tax Authority for invoice for customer " + customerCode)) {
                    ok = false;
                }
                // Invoice total is tax plus item totals, used below to split off an overpayment.
                amountOfInvoice = amountOfInvoice + taxNode.total;      // Needed to work out the overpayment
                // Write line
                if (serialNumbers) {
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(taxNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems
                            + ",,,,," + taxNode.glAccount + ",";
                    line += "0," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "\n";
                    invoiceSalesPT.write(line);
                }
                else {
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(taxNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems
                            + ",,,," + taxNode.glAccount + ",";
                    line += "0," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "\n";
                    invoiceSalesPT.write(line);
                }
            }

            //  Now write out the items
            for (int cntLine=0; cntLine < numberOfItems; cntLine++){
                XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(cntLine);
                ItemNode itemNode = new ItemNode(dateInvoiced,translateSpecial(xmlLineItem.getItem()),
                        translateSpecial(xmlLineItem.getDescription()),xmlLineItem.getQuantity(),xmlLineItem.getLineTotal()
                        ,translateSpecial(xmlLineItem.getSalesAccount()),xmlLineItem.isTaxable(),
                        translateSpecial(xmlLineItem.getSerialNumber()),xmlLineItem.getVat1(),xmlLineItem.getVat2(),translateSpecial(xmlLineItem.getItemType()));
                String dept = null;
                // The department suffix is appended to the sales account on the row: 4000 with
                // "-01" gives "4000-01". The GL check below still tests the plain account.
                if (glNumberDepartment == null)
                    dept = itemNode.salesAccount;
                else
                    dept = itemNode.salesAccount + glNumberDepartment;
                int taxable = 25;
                if (itemNode.taxable)
                    taxable = 1;
                if (taxCode == null) {
                    taxCode = xmlLineItem.getTaxCode() ;
                }
                if (!isGoodTaxCode(taxCode,"Tax Code for invoice for customer " + customerCode,log)) {
                    ok = false;
                }

                //  Write line
                if (!isGoodGl(itemNode.salesAccount,"Sales account for item " + itemNode.code)) {
                    addGlAccount(itemNode.salesAccount,"Sales account for item " + itemNode.code,21,site);
                }
                amountOfInvoice = amountOfInvoice + itemNode.total;             //  Needed to work out the overpayment
                if (serialNumbers){
                    // Write serial number
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(itemNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems + ","
                            + itemNode.quantity + ",\"" + itemNode.code + "\",";
                    line += "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\","
                        + dept + "," + taxable + "," + asDollar.format(itemNode.total * -1) + ",";
                    line += "\n";
                    invoiceSalesPT.write(line);
                }
                else { // Write item number
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(itemNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," +arAccountToUse + "," + taxCode + ","
                            + totalNumberOfLineItems + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
                    line += "\"" + itemNode.description + "\"," + dept + ","
                        + taxable + "," + asDollar.format(itemNode.total * -1) + ",";
                    line += "\n";
                    invoiceSalesPT.write(line);
                }
            }

            // Write outs payments to cash sale import file as separate records if needed
            double overpayment = 0.0;
            // Place overpaid amount on account if positive
            if (amountOfPayments > 0.001){
                if (amountOfPayments > amountOfInvoice){
                    if (amountOfInvoice > -0.001){
                        overpayment = amountOfPayments - amountOfInvoice;
                        amountOfPayments = amountOfPayments - overpayment;
                    }
                }
            }
            // Place overpaid amount on account if negative (e.g. return of invoice)
            if (amountOfPayments < -0.001){
                if (amountOfPayments < amountOfInvoice){
                    if (amountOfInvoice < 0.001){
                        overpayment = amountOfPayments - amountOfInvoice;
                        amountOfPayments = amountOfPayments - overpayment;
                    }
                }
            }
            // The receipt is applied to the same invoice number when the invoice has items; a
            // tender-only invoice leaves the invoice field empty.
            if ((amountOfPayments > 0.0001) || (amountOfPayments < -0.0001)) {
                //Write Incoming Cash Payment to PT
                totalNumberOfLineItems = 1;
                String line = ",\"" + customerCode + "\"," + invoiceNumber + ",";
                line += df.format(dateInvoiced.getTime()) + ",";
                line += ",";
                if (numberOfItems > 0) {
                    line += cashSalesDefaultAccount + ",,";
                    line += totalNumberOfLineItems + ",";
                    line += invoiceNumber + ",,,";      // Match to same invoice as debit above
                }
                else {
                    line += cashSalesDefaultAccount + ",,";
                    line += totalNumberOfLineItems + ",,,,";    // Just the dollar value of the tender
                }
                if (serialNumbers)
                    line += ",";
                line += ",";
                line += arAccountToUse + "," + 25 + ",";
                line += asDollar.format(amountOfPayments * -1) + ",";
                // Fill amount Forg
                line += ",";
                // Fill Invoice number
                line += "," + invoiceNumber;
                // Fill ForgAmount
                line += "," + asDollar.format(amountOfPayments * -1);
                line += ",False\n";
                cashSalesPT.write(line);
            }

            // Place the overpaid amount on account
            if (overpayment > 0.0001 || overpayment < -0.0001) {
                totalNumberOfLineItems = 1;
                // One credit for the overpaid amount
                creditMemo = "True";
                if (inv.isCreditMemo()){
                    creditMemo = "False";
                }
                int taxable = 25;
                String paymentDescription = "Customer Payment";
                if (taxCode == null)
                    taxCode = "";
                if (serialNumbers){
                    if (poaUsesCreditMemo){
                        // With poaUsesCreditMemo, the overpayment becomes a credit invoice
                        // numbered C plus the invoice number, and the method returns right after
                        // writing it.
                        String line = "\"" + customerCode + "\",C" + invoiceNumber+ "," + creditMemo + ","
                                + df.format(dateInvoiced.getTime()) + ",";
                        line += dateDue + "," + discountDue + "," + arAccountToUse + ",,"
                                + totalNumberOfLineItems + ",,,";
                        line += "," + paymentDescription + "," + cashSalesDefaultAccount + "," + taxable + ","
                                + asDollar.format(overpayment) + ",";
                        line += "\n";
                        invoiceSalesPT.write(line);
                        return ok;
                    }
                    // Otherwise the overpayment becomes a receipt row with invoice number plus P,
                    // marked True.
                    String line = ",\"" + customerCode + "\"," + invoiceNumber+ "P,"
                            + df.format(dateInvoiced.getTime()) + ",";
                    line += "," + cashSalesDefaultAccount + ",," + totalNumberOfLineItems + ",,,,";
                    if (serialNumbers) line += ",";
                    line += "," + arAccountToUse + "," + 25 + ","
                            + asDollar.format(overpayment * -1) + ",";
                    // Fill amount Forg
                    line += ",";
                    // Fill Invoice number
                    line += "," + invoiceNumber + "P";
                    // Fill ForgAmount
                    line += "," + asDollar.format(overpayment * -1);
                    line += ",True\n";
                    cashSalesPT.write(line);
                }
            }

        } catch (Exception err) {
            ok = false;
            handleException(err);
        }
        return ok;
    }

    /**
     * Writes cash sale rows straight into the cash sales file, and only when the tendering is a
     * cash sale; any other invoice writes nothing and returns true.
     */
    public boolean createCustomerCashSaleLines(XmlInvoice xmlInvoice, String cashAccount,FileWriter cashSalesPT,FileWriter customersPT,SalesSummary salesSummary, boolean serialNumbers, String site) {
        boolean ok = true;

        try {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            java.text.DecimalFormat asDollar = new java.text.DecimalFormat("######0.00");
            String taxCode = null;
            int totalNumberOfLineItems = 0;                                 // Number of invoice lines
            long invoiceNumber = xmlInvoice.getInvoiceNumber();
            XmlCustomer customer = xmlInvoice.getCustomer();
            String customerCode = customer.getCustomerId().trim();
            customerCode = translateSpecial(customerCode);

            GregorianCalendar dateInvoiced = xmlInvoice.getDateInvoiced();
            XmlTendering tendering = xmlInvoice.getTendering();
            boolean cashSale = tendering.isCashSale();
            List tenders;
            List xmlTaxes;
            List xmlLineItems;

            if (cashSale){                       //  Build a cash sale
                xmlTaxes = xmlInvoice.getTaxes();
                int numberOfTaxes = xmlTaxes.size();
                xmlLineItems = xmlInvoice.getLineItems();
                int numberOfItems = xmlLineItems.size();
                totalNumberOfLineItems = numberOfTaxes + numberOfItems;
                // A bad cash account or tax GL sets the result to false, but rows are still
                // written.
                if (!isGoodGl(cashAccount,"Cash account for cash sale for customer " + customerCode)) {
                    ok = false;
                }
                for (int itm=0; itm< numberOfItems; itm++){
                    XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(itm);
                    String item = xmlLineItem.getItem();
                    String description = xmlLineItem.getDescription();
                    String itemType = xmlLineItem.getItemType();
                    String accountNumber = xmlLineItem.getSalesAccount();
                    boolean taxable = xmlLineItem.isTaxable();
                    String serialNumber = xmlLineItem.getSerialNumber();
                    ItemNode itemNode = new ItemNode(dateInvoiced,translateSpecial(item),translateSpecial(description),xmlLineItem.getQuantity(),xmlLineItem.getLineTotal(),translateSpecial(accountNumber),taxable,translateSpecial(serialNumber),xmlLineItem.getVat1(),xmlLineItem.getVat2(),translateSpecial(itemType));
                    int taxFlag = 25;
                    if (itemNode.taxable)
                        taxFlag = 1;
                    // The tax code is taken from the first line item and checked only once.
                    if (taxCode == null) {
                        taxCode = xmlLineItem.getTaxCode();
                        if (!isGoodTaxCode(taxCode,"Tax Code for customer cash sale " + customerCode)) {
                            ok = false;
                        }
                    }
                    if (!isGoodGl(itemNode.salesAccount,"Sales account for item " + itemNode.code)) {
                        addGlAccount(itemNode.salesAccount,"Sales account for item " + itemNode.code,21,site);
                    }
                    if (serialNumbers) {
                        // Write serial number
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(itemNode.date.getTime()) + ",";
                        line += "," + cashAccount + ",," + totalNumberOfLineItems + ",,";
                        line += itemNode.quantity + ",\"" + itemNode.code + "\",";
                        line += "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\","
                            + itemNode.salesAccount + "," + taxFlag + "," + asDollar.format(itemNode.total * -1) + ",";
                        line += "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                    else {
                        // Write item number
                        String line = ",\"" + customerCode + "\"," + invoiceNumber
                                + "," + df.format(itemNode.date.getTime()) + ",";
                        line += "," + cashAccount + ",,"
                            + totalNumberOfLineItems + ",," + itemNode.quantity + ",\"" + itemNode.code + "\",";
                        line += "\"" + itemNode.description + "\"," + itemNode.salesAccount
                            + "," + taxFlag + "," + asDollar.format(itemNode.total * -1) + ",";
                        line += "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                }

                //  Write out each of the tax lines
                for (int tax=0; tax< numberOfTaxes; tax++){
                    XmlTax xmlTax = (XmlTax)xmlTaxes.get(tax);
                    String taxingAuthorityCode = xmlTax.getTaxingAuthorityCode();
                    String glAccount = xmlTax.getGlAccountNumber();
                    TaxNode taxNode = new TaxNode(dateInvoiced,translateSpecial(taxingAuthorityCode),xmlTax.getTax(),translateSpecial(glAccount));
                    if (!isGoodGl(taxNode.glAccount,"On sales tax code " + taxNode.code)) {
                        ok = false;
                    }
                    if (!isGoodTaxAuthCode(taxNode.code,"Tax Authority for cash sale for customer " + customerCode)) {
                        ok = false;
                    }
                    //  Write Line
                    if (serialNumbers){
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(taxNode.date.getTime()) + ",";
                        line += "," + cashAccount + "," + taxCode + "," + totalNumberOfLineItems + ",,,"
                                + ",,," + taxNode.glAccount + ",";
                        line += "1," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                    else {
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(taxNode.date.getTime()) + ",";
                        line += "," + cashAccount + "," + taxCode + "," + totalNumberOfLineItems + ",,,,,"
                            + taxNode.glAccount + ",";
                        line += "1," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                }
                //  Write out the tender information to the summary
                tenders = tendering.getTenders();
                int numberOfTenders = tenders.size();
                // Every tender, AR or not, goes into the summary.
                for (int cash=0; cash< numberOfTenders; cash++){
                    XmlTender xmlTender = (XmlTender)tenders.get(cash);
                    String tenderCode = xmlTender.getTenderCode();
                    String glAccountNumber = xmlTender.getGlAccountNumber();
                    String tenderDescription = xmlTender.getTenderDescription();
                    TenderNode tenderNode = new TenderNode(dateInvoiced,translateSpecial(tenderCode),xmlTender.getAmount(),translateSpecial(glAccountNumber),translateSpecial(tenderDescription));
                    salesSummary.addTenderNode(tenderNode);
                }
            }
        } catch (Exception err) {
            handleException(err);
        }

        return ok;
    }


    //  Load the Hashtable of Customer Tax codes
    public void loadCustomerTaxCodes(String site) {
        // Asks the accounting system for PtCustomerTaxCodes.csv and rebuilds the table; if the
        // export or the read fails, the previous table, or null, stays in place.
        try {
            String command = "<ACTION>EXPORT_CUSTOMER_TAXCODES</ACTION><SITE>" + site + "</SITE>";
            commandReply(command);
            //  get the file and build the hashtable
            File custCodeFile = new File(userDir + "\\tempfiles\\" + "PtCustomerTaxCodes.csv");
            FileReader custCodeFileReader = new FileReader(custCodeFile);
            BufferedReader custCodeReader = new BufferedReader(custCodeFileReader);
            //  For each line add to the Hashtable
            customerTaxCodes = new Hashtable();
            boolean done = false;
            while (!done){
                String custLine = custCodeReader.readLine();
                done = (custLine == null);
                if (!done){
                    // Each line is split at its first comma: "C100,TX" maps C100 to TX, and
                    // "C200," maps C200 to BLANK. Lines without a comma are skipped.
                    int pos = custLine.indexOf(",");
                    if (pos > -1){
                        String customerCode = custLine.substring(0, pos);
                        if (pos < (custLine.length() + 1))
                            pos++;
                        String taxCode = custLine.substring(pos);
                        System.out.println(customerCode + "-" + taxCode);
                        if (taxCode == null || taxCode.length() == 0)
                            taxCode = "BLANK";
                        customerTaxCodes.put(customerCode, taxCode);
                    }
                }
            }
            //  Clean up
            custCodeReader.close();

        } catch (Exception err) {
            handleException(err);
        }
    }

    /**
     * One bridge round trip per item; an empty string means the item is unknown or the reply was
     * null.
     */
    public String getItemAccountingRef(String itemCode, String siteId) {
        // Get accounting ref data address from database at PT
        String accountingRef = "";
        String command = "<ACTION>GET_ITEM_ACCOUNTING_REF</ACTION><ItemId>" +
                            itemCode + "</ItemId><SITE>" + siteId + "</SITE>";
        String xml = ptComBridge.commandReply(command);
        if (xml != null){
            accountingRef = Utility.getElement("GUID",xml);
        }
        return accountingRef;
    }

    /**
     * Same lookup for customers: an empty result means unknown or no reply.
     */
    public String getCustomerAccountingRef(String customerId, String siteId){
        // Get accounting ref data address from database at PT
        String accountingRef = "";
        String command = "<ACTION>GET_CUSTOMER_ACCOUNTING_REF</ACTION><CustomerId>" +
                customerId + "</CustomerId><SITE>" + siteId + "</SITE>";
        String xml = ptComBridge.commandReply(command);
        if (xml != null){
            accountingRef = Utility.getElement("GUID",xml);
        }
        return accountingRef;
    }

    /**
     * Exports and reloads the GL, tax and tax authority code lists that the isGood checks search.
     * Each file is read whole into a char array sized by its byte length, and testResults is
     * cleared only when all three load.
     */
    public void loadTestData(String site){
        // Request export of the test data files and load them
        try {
            //  PtGlNumbers.csv
            //  PtTaxCodes.csv
            //  PtTaxAuthCodes.csv
            String command = "<ACTION>EXPORT_TESTDATA</ACTION><SITE>" + site + "</SITE>";
            commandReply(command);
            //  Load the files into the fields
            File glCodeFile = new File(userDir + "\\tempfiles\\" + "PtGlNumbers.csv");
            long glCodesLen = glCodeFile.length();
            char[] glCodeArray = new char[(int)glCodesLen];
            FileReader glCodeReader = new FileReader(glCodeFile);
            glCodeReader.read(glCodeArray,0,(int)glCodesLen);
            glCodes = new String(glCodeArray);
            glCodeReader.close();
            File taxCodeFile = new File(userDir + "\\tempfiles\\" + "PtTaxCodes.csv");
            long taxCodesLen = taxCodeFile.length();
            char[] taxCodeArray = new char[(int)taxCodesLen];
            FileReader taxCodeReader = new FileReader(taxCodeFile);
            taxCodeReader.read(taxCodeArray,0,(int)taxCodesLen);
            taxCodes = new String(taxCodeArray);
            taxCodeReader.close();
            File taxAuthCodeFile = new File(userDir + "\\tempfiles\\" + "PtTaxAuthCodes.csv");
            long taxAuthCodesLen = taxAuthCodeFile.length();
            char[] taxAuthCodeArray = new char[(int)taxAuthCodesLen];
            FileReader taxAuthCodeReader = new FileReader(taxAuthCodeFile);
            taxAuthCodeReader.read(taxAuthCodeArray,0,(int)taxAuthCodesLen);
            taxAuthorityCodes = new String(taxAuthCodeArray);
            taxAuthCodeReader.close();
            testResults = "";            //  To indicate that all is well
        } catch (Exception err) {
            handleException(err);
        }
    }
    /**
     * A PO line pair. Equality compares only the item code, ignoring case, which lets
     * getLineNumber probe with any line value.
     */
    class PurchaseOrderLine
    {
	public PurchaseOrderLine(String itemCode, int line)
	{
	    this.itemCode = itemCode;
	    this.line = line;
	}

        public String itemCode;
        public int line;

        @Override
	public boolean equals(Object source)
	{
	    if (source.getClass() == PurchaseOrderLine.class)
	    {
		return itemCode.compareToIgnoreCase(((PurchaseOrderLine)source).itemCode) == 0;
	    }
	    else
	    {
		return false;
	    }
	}
    }


    
    /**
     * One live invoice for the live API. toXml emits fields as stored, with the date in
     * Timestamp.toString form.
     */
    class LiveInvoice {
        String invoiceRefNum;
        Timestamp date;
        Vector liveLineItems = new Vector();
        String note;
        String customerRef;
        
        private void addLineItem(XmlLineItem lineItem)
	{
            LiveLineItem liveLineItem = new LiveLineItem(lineItem);
            liveLineItems.add(liveLineItem);
        }
        
        String toXml() {
            String xml = "<LiveInvoice>";
            xml = xml + "<InvoiceRefNum>" + this.invoiceRefNum + "</InvoiceRefNum>";
            xml = xml + "<Date>" + date + "</Date>";
            xml = xml + "<Note>" + this.note + "</Note>";
            xml = xml + "<CustomerRef>" + this.customerRef + "</CustomerRef>";
            xml = xml + "<LineItemsList>";
            int len = liveLineItems.size();
            for (int i = 0; i < len; i++)
            {
                LiveLineItem thisLineItem = (LiveLineItem)liveLineItems.get(i); 
                xml = xml + thisLineItem.toXml();
            }
            
            xml = xml + "</LineItemsList>";
            xml = xml + "</LiveInvoice>";
            return xml;
        }
    }
    
    /**
     * Values copied from the POS line at construction: amount from the line total and price from
     * the list price. importLiveSales then adds further lines' quantity and amount into it.
     */
    class LiveLineItem
    {
        double amount;
        double price;
        double quantity;
        String accountingRef;
        String description;
        
        LiveLineItem(XmlLineItem lineItem)
	{
            this.amount = lineItem.getLineTotal();
            this.price = lineItem.getListPrice();
            this.quantity = lineItem.getQuantity();
            this.accountingRef = lineItem.getItemAccountingRef();
            this.description = lineItem.getDescription();
        }
        
        String toXml() {
            return "<LiveLineItem>" +
                    "<ItemRef>" + accountingRef + "</ItemRef>" + 
                    "<Description>" + description + "</Description>" + 
                    "<Amount>" + amount + "</Amount>" + 
                    "<Price>" + price + "</Price>" + 
                    "<Quantity>" + quantity + "</Quantity>" +
                    "</LiveLineItem>";
        }
        
    }
    
    // Splits the CSV export into blocks of blockSize lines, each starting with the header,
    // and converts each block to an XML file; returns the number of lines read.
    int splitAndParseCSV(String csvFileName, int blockSize) 
    {
        // Example with blockSize 3 and lines H,a,b,c,d: H,a,b fill block 1; c triggers its write,
        // and the buffer restarts with H; the remainder H,c,d becomes block 2. 5 lines give
        // ceil(5/3) = 2.
        String header = "";
        
        int totalLines = 0;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        int linesCount = 0;
        int blockCount = 0;

        try 
        {
            // One scratch CSV is reused for every block, so each block is parsed before the next
            // one overwrites it.
            String exportedBlockFilePath = userDir + "\\tempfiles\\exportedBlock.csv";
	    FileInputStream fileInputStream = new FileInputStream(csvFileName);
	    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, csvEncoding);
	    reader = new BufferedReader(inputStreamReader);
            String line;
            
            while ((line = reader.readLine()) != null) 
            {
                // Check if we have reached the block size
                if (linesCount == blockSize) 
                {
                    // Process the current block
                    blockCount++;
                    linesCount = 0;

                    Utility.writeXml(exportedBlockFilePath, sb.toString(), csvEncoding, false);
                    // The file name picks the parser: PtItems gives ApItems.N.xml and PtCustomers
                    // gives ApCustomers.N.xml; any other name is only counted.
                    if (csvFileName.contains("PtItems"))
                    {
                        XmlInventory inventory = parseCSVItems(new File(exportedBlockFilePath));
                        Utility.writeXml(userDir + "\\tempfiles\\ApItems." + blockCount + ".xml", inventory.toXml());
                    }
                    else if (csvFileName.contains("PtCustomers"))
                    {
                        XmlARCustomers customers = parseCSVCustomers(new File(exportedBlockFilePath));
                        Utility.writeXml(userDir + "\\tempfiles\\ApCustomers." + blockCount + ".xml", customers.toXml(false));
                    }

                    sb.setLength(0); // Reset the StringBuilder for the next block
                    sb.append(header);
                }

                linesCount++;
                totalLines++;
                sb.append(line).append("\r\n"); // Accumulate the current line

                // The header is captured from the first line and repeated at the start of every
                // later block, so each block file parses with its own headings.
                if (totalLines == 1)
                {
                    header = line + "\r\n";
                }
            }

            // Process the remaining lines of the last block
            if (sb.length() > 0) 
            {
                blockCount++;
                Utility.writeXml(exportedBlockFilePath, sb.toString(), csvEncoding, false);
                if (csvFileName.contains("PtItems"))
                {
                    XmlInventory inventory = parseCSVItems(new File(exportedBlockFilePath));
                    Utility.writeXml(userDir + "\\tempfiles\\ApItems." + blockCount + ".xml", inventory.toXml());
                }
                else if (csvFileName.contains("PtCustomers"))
                {
                    XmlARCustomers customers = parseCSVCustomers(new File(exportedBlockFilePath));
                    Utility.writeXml(userDir + "\\tempfiles\\ApCustomers." + blockCount + ".xml", customers.toXml(false));
                }
            }
        } 
        catch (IOException e) 
        {
            // On a read error, the lines counted so far are returned, so the caller may compute
            // blocks for a partial export.
            System.err.println("Error reading file: " + e.getMessage());
        } finally 
        {
            // Close resources in the finally block to ensure they are always closed
            try 
            {
                if (reader != null) 
                {
                    reader.close();
                }
            } catch (IOException ex) 
            {
                ex.printStackTrace();
            }
        }
        
        return totalLines;
    }

    /**
     * Parses a rejected invoice CSV and looks up the code in column 10, where invoice item rows
     * hold the item code. Codes with no accounting ref are added to the table.
     */
    void getMissingItemsFromInvoice(String filepath, Hashtable missingItemsList, String site)
    {
        CSVFileParser csvParser = new CSVFileParser();
	File file = new File(filepath);
        
        try 
        {
	    ArrayList csvLines = csvParser.parse(file, csvEncoding, textOut);
            int len = csvLines.size();
            for (int i = 0; i < len; i++)
            {
                ArrayList csvLine = (ArrayList)csvLines.get(i);
                String itemId = (String)csvLine.get(10);
                if (!itemId.isEmpty())
                {
                    String accountingRef = this.getItemAccountingRef(itemId, site);
                    if (accountingRef.isEmpty())
                    {
                        missingItemsList.put(itemId, accountingRef);
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            logger.log(ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Same scan on column 0, the customer code, which every invoice row carries.
     */
    void getMissingCustomersFromInvoice(String filepath, Hashtable missingCustomersList, String site)
    {
        CSVFileParser csvParser = new CSVFileParser();
	File file = new File(filepath);
        
        try 
        {
	    ArrayList csvLines = csvParser.parse(file, csvEncoding, textOut);
            int len = csvLines.size();
            for (int i = 0; i < len; i++)
            {
                ArrayList csvLine = (ArrayList)csvLines.get(i);
                String customerId = (String)csvLine.get(0);
                if (!customerId.isEmpty())
                {
                    String accountingRef = this.getCustomerAccountingRef(customerId, site);
                    if (accountingRef.isEmpty())
                    {
                        missingCustomersList.put(customerId, accountingRef);
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            logger.log(ex);
            ex.printStackTrace();
        }        
    }
    
    /**
     * Exports PtTaxCodes.xml and turns each authority of each tax code into an XmlTax with zero
     * tax, its rate, GL account and code. For example, code TX with two authorities gives two
     * elements.
     */
    String getTaxCodesXml(String site) 
    {
        StringBuilder result = new StringBuilder();
        StringBuilder request = new StringBuilder();
        request.append("<ACTION>EXPORT_TAX_CODES</ACTION>");
        request.append("<SITE>").append(site).append("</SITE>");
        
        String reply = commandReply(request.toString());
        result.append("<TaxCodes>\r\n");
        
        // Only a reply ending in "completed successfully" is read; otherwise an empty TaxCodes
        // wrapper is returned.
        if (reply.endsWith("completed successfully"))
        {
            addToText(reply);
            String path = userDir + "\\tempfiles\\PtTaxCodes.xml";
            String ptTaxCodesXml = Utility.getXml(path);
            if (!ptTaxCodesXml.isEmpty())
            {
		Vector ptTaxCodesList = Utility.getElementList("PAW_Sales_Tax_Code", ptTaxCodesXml);
                int len = ptTaxCodesList.size();
                for (int i = 0; i < len; i++)
                {
                    String thisPtTaxCode = (String)ptTaxCodesList.get(i);
                    String taxCode = Utility.getElement("ID", thisPtTaxCode);
                    Vector ptAuthorities = Utility.getElementList("Authority", thisPtTaxCode);
                    int authoritiesCount = ptAuthorities.size();
                    for (int j = 0; j < authoritiesCount; j++)
                    {
                        String thisPtAuthority = (String)ptAuthorities.get(j);
                        String authorityCode = Utility.getElement("ID", thisPtAuthority);
                        double rate = Utility.getDoubleElement("Rate", thisPtAuthority);
                        String gl = Utility.getElement("AccountID", thisPtAuthority);
                        XmlTax xmlTax = new XmlTax(authorityCode, 0.0, rate, gl, taxCode);
                        result.append(xmlTax.toXml(false));
                    }
                }               
            }
        }
        else
        {
            addToText("Could not get tax codes");
        }
        
        result.append("</TaxCodes>\r\n");
        
        return result.toString();
    }
}
