package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlResponse;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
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

    class PurchaseOrder
    {

        String poNumber;

        ArrayList lines = null;

        public PurchaseOrder(String poNumber)
        {
            this.poNumber = poNumber;
            lines = new ArrayList();
        }

        public void addLine(String itemCode, int line)
        {
            lines.add(new PurchaseOrderLine(itemCode, line));
        }

        public int getLineNumber(String itemCode)
        {
            int result = -1;
            result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
            if (result > -1) {
                PurchaseOrderLine thisLine = (PurchaseOrderLine) lines.get(result);
                if (thisLine != null) {
                    result = thisLine.line;
                }
            }

            return result;
        }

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

    private class RequestQueueData
    {

        String queueFileName = "";

        String requestXml;

        public RequestQueueData()
        {
        }

        private RequestQueueData(String requestXml)
        {
            this.queueFileName = requestXml;
        }
    }

    ApPtAdapterAPI liveApi;

    public String customerArAccount;

    public ArrayList csvList = new ArrayList();

    public ArrayList purchaseOrdersList = null;

    Hashtable customerTaxCodes = null;

    boolean poaUsesCreditMemo = false;

    BlockingQueue<RequestQueueData> requestQueue = null;

    RequestQueueData currentRequest = null; // Current Integrator app request

    Timer autoUpdateTimer = null;

    Timestamp timestampModifedFrom = null;

    boolean autoUpdateActive = true;

    private boolean isService;

    public Configuration config = null;

    public Vector companyList = null;

    String cashSalesAccountingRef = "";

    PtComBridge ptComBridge = null;

    ODBCConnector odbcConnector = null;

    boolean setupOpen = false;

    private int totalBlocks = 0;

    final int blockSize = 3000;

    final String csvEncoding = "ISO-8859-1";

    final String xmlEncoding = "UTF-8";

    public SelbeLia_2()
    {
        diagnosticsFilePathArray = new ArrayList<String>();
        diagnosticsFilePathArray.add(".");
        diagnosticsFilePathArray.add("./tempfiles");
    }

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
    }

    void getCompanies()
    {
        String xml = liveApi.sendLiveApiRequest("<ApRequest><Action>GetCompanyInfoList</Action></ApRequest>");
        String status = Utility.getElement("Status", xml);
        if (status.equals("ERROR")) {
            showMessageDialog("Could not load company list. ");
            return;
        }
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
            System.exit(1);

        } catch (Throwable e) {
            System.out.println("Error, exiting main thread!!!");
            e.printStackTrace();
        } finally {
            System.out.println("Finnally");
        }
    }

    public WindowAdapter onWindowCloseEventListener = new WindowAdapter()
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            textOut.warnExit();
        }
    };

    public void initialize()
    {
        startLogger(getVersion());
        customerArAccount = "";

        liveApi = new ApPtAdapterAPI(this);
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

        if (config.noTrayIcon) {
            textOut.setVisible(true);
            textOut.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            textOut.addWindowListener(onWindowCloseEventListener);
            BufferedImage image = textOut.readImageFromJar("ApAdapterLive.jar", "AccuPOS.png");
            textOut.setIconImage(image);
        } else {
            makeTrayIcon();
        }
        ptComBridge = new PtComBridge(this);
        odbcConnector = new ODBCConnector(this);

        boolean hasPtConnection = false;
        requestQueue = new LinkedBlockingQueue<RequestQueueData>();

        //////////////////////////// auto updater config ////////////////////////////
        //Last time items and customers were transmitted
        timestampModifedFrom = new Timestamp(System.currentTimeMillis());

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
            if (autoUpdateConfig.isEmpty()) {
                String conifgXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                        + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
                try {
                    Utility.writeXml("AutoUpdate.cfg", conifgXml);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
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
        File tempFilesDir = new File(userDir + "\\tempfiles\\");
        if (!tempFilesDir.exists()) {
            tempFilesDir.mkdir();
        }

        // processRequests loop, handles all integrator requests
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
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
        t.start();
        startConnection();

        if (autoUpdateActive) {
            startAutoUpdate();
        }
        String companyPath = config.getCompanyPath("");
        String companyName = "";
        if (companyPath != null) {
            // Load the companies to find the name of the selected one
            getCashSalesAccountingRef("");
            getCompanies();
            int len = companyList.size();
            for (int i = 0; i < len; i++) {
                AccountingCompany accountingCompany = (AccountingCompany) companyList.get(i);
                if (accountingCompany.path.equals(companyPath)) {
                    companyName = accountingCompany.name;
                }
            }
            checkAppAuthorization(companyPath);
        }

        try {
            String path = userDir + "\\ApPtAdapter.cfg";
            File checkFile = new File(path);
            if (checkFile.exists()) {

                //log user info
                addToText("\nAdapter Settings");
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

    public void autoUpdateTaskHandler()
    {
        if (isConnected()) {
            System.out.println("Starting Get Modified Items/Customers");
            try {

                //fetch modified items and customers
                Timestamp now = null;
                Timestamp lastTimestamp = null;

                lastTimestamp = timestampModifedFrom;
                now = new Timestamp(System.currentTimeMillis());

                //update AutoUpdate.cfg timestamp to now
                timestampModifedFrom = now;

                try {
                    String conifgXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                            + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
                    Utility.writeXml("AutoUpdate.cfg", conifgXml);
                } catch (IOException ex) {
                    addToText("IOException error, could not update AutoUpdate.cfg");
                    ex.printStackTrace();
                }

                boolean hasMoreItems = true;
                boolean hasMoreCustomers = true;
                int page = 0;
                while (hasMoreCustomers || hasMoreItems) {
                    XmlInventory items = new XmlInventory();
                    if (hasMoreItems) {
//                      AutoUpdate: retrieve modified items
                        ArrayList itemsList = odbcConnector.getItems(lastTimestamp, now, "", true, page);
                        items.setItems(itemsList);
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

                    if (hasMoreCustomers || hasMoreItems) {
                        // Response to Integrator App
                        String serialNumber = "";
                        XmlResponse response = new XmlResponse(serialNumber, "ModifiedItemsCustomer");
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
            } catch (LinkageError ex) {
                stopAutoUpdate();
                handleLinkageError(ex);
            }
        }
    }

    public String commandReply(String command)
    {
        return ptComBridge.commandReply(command);
    }

    public void doSetup()
    {
        if (setupOpen == false) {
            setupOpen = true;
            ApPtConfig config = new ApPtConfig(this, true);
            config.setVisible(true);
        }
    }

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
        Date time = new Date();
        addToText(result + "\n");
        logger.log(result);

        String upResult = result.toUpperCase();
    }

    public void getPoList(String site, String poNumber)
    {
        String command
                = "<ACTION>EXPORT_PURCHASE_ORDER</ACTION>"
                + "<SITE>" + site + "</SITE>"
                + "<PO_NUMBER>" + poNumber + "</PO_NUMBER>";

        commandReply(command);

        File poFile = new File(System.getProperty("user.dir") + "\\tempfiles\\" + "PtPurchaseOrdersExport.xml");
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
            BufferedReader reader = new BufferedReader(new FileReader(poFile));
            StringBuffer poXmlBuffer = new StringBuffer();
            String line = "";
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    poXmlBuffer.append(line + "\r\n");
                }
            }
            String poXml = new String(poXmlBuffer);
            purchaseOrdersList = new ArrayList();
            ArrayList lines;
            String thisPoXml, thisPoNumber;
            PurchaseOrder thisPo;
            String thisLineXml, item, lineText;
            int lineNumber;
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
        RequestQueueData queueData;
        boolean hasError = false;
        IOException hasIOError = null;
        InterruptedException hasInterruptedError = null;

        try {

            String action = Utility.getElement("action", requestXml);
            /* Make EXPORT requests and regular requests act like a queue part 1/2*/
            if (currentRequest != null && !action.contains("EXPORT")) {
                String queueFileName = userDir + "\\tempfiles\\" + action + System.currentTimeMillis() + ".xml";
                File queueDir = new File(userDir + "\\tempfiles\\").getCanonicalFile();
                File queueFile = new File(queueFileName).getCanonicalFile();
                if (!queueFile.toPath().startsWith(queueDir.toPath())) {
                    throw new IOException("Invalid request action: " + action);
                }
                Utility.writeXml(queueFileName, requestXml);
                queueData = new RequestQueueData(queueFileName);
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
        if (!response.filename.isEmpty() && response.status.equals("OK")) {
            String filename = userDir + "\\" + response.filename;
            response.result = Utility.getXml(filename);
        }

        response.additionalInfoXml = response.additionalInfoXml + "<AdapterCode>PT</AdapterCode>";

        websocketReply(response.toXml());
    }
}
