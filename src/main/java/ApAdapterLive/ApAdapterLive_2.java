/*
 * Base class for an adapter process. It keeps a second copy from running in the same working
 * folder by locking a file there, and sends text to a window (or standard output) and to a log
 * file. It also keeps a websocket client that a background loop reconnects. Each incoming text
 * message goes to the subclass's handleRequest, and replies go back over the same connection
 * through websocketReply. startForm must run before clearText, setStatus, busy, idle or
 * makeTrayIcon, which use textOut directly, and startLogger must run before anything reaches the
 * log.
 */
package ApAdapterLive;

import AccuServerBase.Utility;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileLock;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/*
 * The adapter framework: the output window, the log, the dialogs, the string and XML helpers,
 * and the websocket link to the AccuPOS Integrator app, whose requests go to handleRequest.
 */
public abstract class ApAdapterLive_2
{

    /**
     * Used when Integrator.cfg is missing, cannot be read or has an empty IntegratorUrl.
     */
    static final String DEFAULT_INTEGRATOR_URL = "ws://localhost:8025";

    protected boolean debug = false;

    protected ArrayList<String> diagnosticsFilePathArray;

    protected String glCodes = "";

    public ApAdapterLogger logger;

    public boolean pretest = false;

    protected String taxAuthorityCodes = "";

    protected String taxCodes = "";

    protected String testResults = "";

    public ApAdapterWindow textOut;

    protected String userDir = System.getProperty("user.dir");

    /**
     * Replaced by connect on each connection attempt; null until the first attempt.
     */
    private WebSocketClient client = null;

    /**
     * Kept in a field so the lock stays referenced for as long as the adapter runs.
     */
    private FileLock runningLock = null;

    /**
     * The label and running total that incrementCounter shows in the status line.
     */
    private String counterLabel = "";

    private int counter = 0;

    /**
     * Takes one request XML received from the Integrator app.
     */
    public abstract void handleRequest(String requestXml);

    /**
     * Opens the setup screen.
     */
    public abstract void doSetup();

    /**
     * Returns true when another adapter already runs in this working folder.
     */
    public boolean isRunning()
    {
        try {
            // Opens the lock file in the working folder, creating it if it does not exist.
            RandomAccessFile lockFile = new RandomAccessFile(userDir + File.separator + "ApAdapterLive.lock", "rw");
            // tryLock returns null at once, without waiting, when another process holds the lock.
            runningLock = lockFile.getChannel().tryLock();
        } catch (Exception e) {
            // Any failure is treated like a held lock: for example the folder cannot be written,
            // or this JVM already holds the lock (OverlappingFileLockException).
            runningLock = null;
        }
        return runningLock == null;
    }

    public void startForm(String title)
    {
        // Until this runs, textOut is null and addToText falls back to standard output.
        textOut = new ApAdapterWindow(title, this);
    }

    protected void startLogger(String version)
    {
        // Before this runs, addToLog calls are dropped without notice.
        logger = new ApAdapterLogger(userDir + File.separator + "ApAdapterLive.log");
        logger.log("Adapter version " + version + " started in " + userDir);
    }

    public void addToText(String text)
    {
        if (textOut != null) {
            textOut.addToText(text);
        } else {
            System.out.println(text);
        }
    }

    public void addToLog(String text)
    {
        if (logger != null) {
            logger.log(text);
        }
    }

    public void addToLog(Exception e)
    {
        if (logger != null) {
            logger.log(e);
        }
    }

    protected void clearText()
    {
        textOut.clearText();
    }

    protected void setStatus(String status)
    {
        textOut.setStatus(status);
    }

    protected void busy()
    {
        textOut.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    }

    protected void idle()
    {
        textOut.setCursor(java.awt.Cursor.getDefaultCursor());
        // Clearing the wait cursor also resets the status text.
        setStatus("idle");
    }

    protected void startCounter(String label)
    {
        counterLabel = label;
        counter = 0;
        // For example, startCounter("Invoices") followed by incrementCounter(5) twice shows
        // "Invoices 10".
        setStatus(label);
    }

    protected void incrementCounter(int count)
    {
        counter += count;
        setStatus(counterLabel + " " + counter);
    }

    protected void makeTrayIcon()
    {
        textOut.makeTrayIcon();
    }

    public void showMessageDialog(final String message)
    {
        addToLog(message);
        // Built later on the Swing event thread, so callers on other threads, such as the
        // websocket thread, never create Swing components themselves.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JDialog dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(textOut, "AccuLINK");
                // Non-modal, so run returns at once and several dialogs can be open at the same
                // time.
                dialog.setModal(false);
                dialog.setVisible(true);
            }
        });
    }

    public void showMessageDialogBlocking(String message)
    {
        addToLog(message);
        // Waits until the user closes the dialog.
        JOptionPane.showMessageDialog(textOut, message, "AccuLINK", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * There are no mail settings in this adapter, so the notice goes to the log.
     */
    protected void emailNotice(String htmlBody, String subject)
    {
        // Each tag becomes a space, so "<b>Low</b> stock" is logged as " Low  stock".
        addToLog("Notice: " + subject + "\n" + htmlBody.replaceAll("<[^>]*>", " "));
    }

    protected void handleLinkageError(LinkageError error)
    {
        String message = "A required component of the adapter could not be loaded: " + error.getMessage()
                + "\nPlease try reinstalling the adapter.";
        addToText(message);
        showMessageDialog(message);
    }

    public String getTemplatePath(String templateName)
    {
        // For example, "receipt" gives userDir/templates/receipt.html.
        return userDir + File.separator + "templates" + File.separator + templateName + ".html";
    }

    /**
     * Escapes the characters that are special in XML.
     */
    public static String insertSpecial(String text)
    {
        if (text == null) {
            return "";
        }
        // & is replaced first so the & of the added entities is not escaped again: "a<b" becomes
        // "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Turns XML escapes back into the characters they stand for.
     */
    public static String translateSpecial(String text)
    {
        if (text == null) {
            return "";
        }
        // &amp; is replaced last so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Removes the quotes and commas that would break a CSV cell or a number.
     */
    protected String fixString(String text)
    {
        // For example, "\"1,234.50\" " becomes "1234.50".
        return text.replace("\"", "").replace(",", "").trim();
    }

    /**
     * Splits a list written as [a][b][c] into its entries.
     */
    protected ArrayList<String> getBracketList(String text)
    {
        ArrayList<String> list = new ArrayList<String>();
        int start = text.indexOf('[');
        // Text outside brackets is skipped. An opening bracket with no closing one ends the loop,
        // and "[a[b]" yields the single entry "a[b".
        while (start > -1) {
            int end = text.indexOf(']', start);
            if (end < 0) {
                break;
            }
            list.add(text.substring(start + 1, end));
            start = text.indexOf('[', end);
        }
        return list;
    }

    protected String getElement(String name, String xml)
    {
        return Utility.getElement(name, xml);
    }

    protected String getElementOpen(String name, String xml)
    {
        return Utility.getElement(name, xml);
    }

    protected ArrayList getElementList(String name, String xml)
    {
        // Copies the Vector from Utility into an ArrayList.
        return new ArrayList(Utility.getElementList(name, xml));
    }

    protected ArrayList getElementListOpen(String name, String xml)
    {
        return new ArrayList(Utility.getElementList(name, xml));
    }

    /**
     * The Integrator app's address, kept in Integrator.cfg in the working folder.
     */
    String getIntegratorUrl()
    {
        // getXml returns null when the file cannot be read, and getElement turns null into "", so
        // a missing file falls back to the default address.
        String url = Utility.getElement("IntegratorUrl", Utility.getXml(userDir + File.separator + "Integrator.cfg")).trim();
        return url.isEmpty() ? DEFAULT_INTEGRATOR_URL : url;
    }

    /**
     * Keeps a websocket connection to the Integrator app, retrying every few seconds while not connected.
     */
    protected void startConnection()
    {
        Thread connector = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true) {
                    String url = getIntegratorUrl();
                    // When the configured address has changed, the open connection is closed so
                    // that a later pass connects to the new address.
                    if (client != null && client.isOpen() && !client.getURI().toString().equals(url)) {
                        client.close();
                    }
                    if (client == null || !client.isOpen()) {
                        // connect blocks this thread until the attempt opens or fails.
                        connect(url);
                    }
                    try {
                        // Three seconds between checks; this is also the delay before each retry.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop for good.
                        return;
                    }
                }
            }
        }, "Integrator connection");
        // Daemon, so this thread never keeps the JVM alive on its own.
        connector.setDaemon(true);
        connector.start();
    }

    private void connect(String url)
    {
        try {
            client = new WebSocketClient(new URI(url))
            {
                @Override
                public void onOpen(ServerHandshake handshake)
                {
                    addToText("Connected to the Integrator at " + getURI());
                }

                @Override
                public void onMessage(String message)
                {
                    // Each text frame is treated as one whole request. It runs on the websocket
                    // client's thread, not the Swing thread.
                    handleRequest(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote)
                {
                    // Only updates the status; the connector loop does the reconnecting.
                    setStatus("Not connected to the Integrator");
                }

                @Override
                public void onError(Exception e)
                {
                    // Errors from failed connection attempts, when the socket is not open, are not
                    // logged, so retries every three seconds do not fill the log.
                    if (isOpen()) {
                        addToLog(e);
                    }
                }
            };
            // connectBlocking waits until the handshake succeeds or fails. On failure the next
            // pass of the loop tries again.
            client.connectBlocking();
        } catch (Exception e) {
            // A malformed address in Integrator.cfg ends up here, and the same error is logged
            // again on each pass.
            addToLog(e);
        }
    }

    protected boolean isConnected()
    {
        return client != null && client.isOpen();
    }

    protected void websocketReply(String xml)
    {
        if (isConnected()) {
            client.send(xml);
        } else {
            // Without a connection the reply is dropped; only the log keeps it.
            addToLog("Not connected to the Integrator, reply not sent: " + xml);
        }
    }
}
