/*
 * Stand-in for ApPtAdapterAPI.exe, the .NET bridge to Sage 50's SDK that the adapter starts and
 * talks to on localhost:18890 (SelbeLia.ApPtAdapterAPI.sendLiveApiRequest): the client writes the
 * request XML then <EOF>, the server answers the reply XML then <EOF>; one request per connection.
 * It serves the company folders it is given (default DemoCompany); each holds Company.xml, and the
 * company's live invoices are kept in the folder's LiveInvoices.xml.
 */
package sage50;

import AccuServerBase.Utility;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Vector;

public class ApPtAdapterApi
{
    public static final int PORT = 18890;
    private static final String EOF = "<EOF>";

    private static ServerSocket serverSocket;
    private static Thread serverThread;
    private static String[] companyFolders;

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0) {
            args = new String[] {"DemoCompany"};
        }
        start(args);
        System.out.println("ApPtAdapterAPI stand-in listening on localhost:" + PORT);
        serverThread.join();
    }

    /**
     * Opens the socket and answers requests on a background thread until stop() or Terminate.
     */
    public static synchronized void start(String... folders) throws IOException
    {
        companyFolders = folders;
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        final ServerSocket listening = serverSocket;
        serverThread = new Thread(() -> serve(listening), "ApPtAdapterApi");
        serverThread.start();
    }

    public static synchronized void stop() throws InterruptedException
    {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverThread.join();
            serverSocket = null;
        }
    }

    private static void serve(ServerSocket listening)
    {
        while (!listening.isClosed()) {
            try (Socket socket = listening.accept()) {
                String request = readRequest(socket);
                String action = Utility.getElement("Action", request);
                String reply = answer(action, request);
                System.out.println("ApPtAdapterAPI " + action + ": " + Utility.getElement("Status", reply)
                        + " " + Utility.getElement("Message", reply));

                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(reply);
                out.write(EOF);
                out.flush();

                if (action.equalsIgnoreCase("Terminate")) {
                    listening.close();
                }
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readRequest(Socket socket) throws IOException
    {
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        StringBuilder request = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        while (request.indexOf(EOF) < 0 && (read = in.read(buffer)) > 0) {
            request.append(buffer, 0, read);
        }
        int eof = request.indexOf(EOF);
        if (eof >= 0) {
            request.setLength(eof);
        }
        return request.toString();
    }

    static String answer(String action, String request) throws IOException
    {
        if (action.equalsIgnoreCase("GetCompanyInfoList")) {
            return getCompanyInfoList();
        } else if (action.equalsIgnoreCase("CheckAppAuthorization")) {
            return checkAppAuthorization(Utility.getElement("Company", request));
        } else if (action.equalsIgnoreCase("ImportLiveSales")) {
            return importLiveSales(request);
        } else if (action.equalsIgnoreCase("VoidLiveInvoice")) {
            return voidLiveInvoice(request);
        } else if (action.equalsIgnoreCase("Terminate")) {
            return reply("OK", "ApPtAdapterAPI terminated", "");
        }
        return reply("ERROR", "Unknown action: " + action, "");
    }

    private static String reply(String status, String message, String companyPath)
    {
        String xml = "<ApResponse><Status>" + status + "</Status><Message>" + message + "</Message>";
        if (!companyPath.isEmpty()) {
            xml += "<CompanyPath>" + companyPath + "</CompanyPath>";
        }
        return xml + "</ApResponse>";
    }

    private static boolean isServed(String path)
    {
        for (String folder : companyFolders) {
            if (folder.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static String companyName(String path)
    {
        return Utility.getElement("CompanyName", Utility.getXml(path + "/Company.xml"));
    }

    private static String getCompanyInfoList()
    {
        StringBuilder xml = new StringBuilder("<ApResponse><Status>OK</Status><CompanyList>");
        for (String folder : companyFolders) {
            String company = Utility.getXml(folder + "/Company.xml");
            xml.append("<Company>");
            xml.append("<CompanyName>").append(Utility.getElement("CompanyName", company)).append("</CompanyName>");
            xml.append("<Guid>").append(Utility.getElement("Guid", company)).append("</Guid>");
            xml.append("<Path>").append(folder).append("</Path>");
            xml.append("<DatabaseName>").append(Utility.getElement("DatabaseName", company)).append("</DatabaseName>");
            xml.append("</Company>");
        }
        return xml.append("</CompanyList></ApResponse>").toString();
    }

    private static String checkAppAuthorization(String path)
    {
        if (!isServed(path)) {
            return "<ApResponse><status>ERROR</status><message>Unknown company: " + path + "</message></ApResponse>";
        }
        return "<ApResponse><status>OK</status><message>Pt Adapter Live is authorized for "
                + companyName(path) + "</message></ApResponse>";
    }

    private static String importLiveSales(String request) throws IOException
    {
        String path = Utility.getElement("Company", request);
        if (!isServed(path)) {
            return reply("ERROR", "Unknown company: " + path, path);
        }
        Vector invoices = Utility.getElementList("LiveInvoice", request);
        if (invoices.isEmpty()) {
            return reply("ERROR", "No live invoices in the request", path);
        }

        StringBuilder record = new StringBuilder();
        double total = 0.0;
        for (Object invoice : invoices) {
            record.append("<LiveInvoice>").append(invoice).append("</LiveInvoice>\n");
            for (Object line : Utility.getElementList("LiveLineItem", (String) invoice)) {
                total += Utility.getDoubleElement("Amount", (String) line);
            }
        }
        Utility.writeXml(path + "/LiveInvoices.xml", record.toString(), "UTF-8", true);

        return reply("OK", String.format(Locale.US, "%d live invoice(s) recorded in %s, total %.2f",
                invoices.size(), companyName(path), total), path);
    }

    private static String voidLiveInvoice(String request) throws IOException
    {
        String path = Utility.getElement("Company", request);
        String refNum = Utility.getElement("InvoiceRefNum", request);
        if (!isServed(path)) {
            return reply("ERROR", "Unknown company: " + path, path);
        }

        String file = path + "/LiveInvoices.xml";
        StringBuilder kept = new StringBuilder();
        int voided = 0;
        for (Object invoice : Utility.getElementList("LiveInvoice", Utility.getXml(file))) {
            if (Utility.getElement("InvoiceRefNum", (String) invoice).equals(refNum)) {
                voided++;
            } else {
                kept.append("<LiveInvoice>").append(invoice).append("</LiveInvoice>\n");
            }
        }
        if (voided == 0) {
            return reply("ERROR", "No live invoice " + refNum + " in " + companyName(path), path);
        }
        Utility.writeXml(file, kept.toString());
        return reply("OK", "Live invoice " + refNum + " voided in " + companyName(path), path);
    }
}
