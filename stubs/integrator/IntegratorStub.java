/*
 * Stand-in for the AccuPOS Integrator app, the POS server the adapter connects to over a websocket.
 * It listens on the adapter's Integrator address (Integrator.cfg in the working folder, or --url),
 * sends each request file given to it to the adapter, one text message each and in order, and
 * prints every message the adapter sends back. It ends (exit 0) once every request has had its
 * reply, or exits 1 after the time limit (--timeout SECONDS, default 60).
 *
 * java -cp <classes:deps> integrator.IntegratorStub [--url ws://localhost:8025] [--timeout 60] request.xml ...
 */
package integrator;

import AccuServerBase.Utility;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class IntegratorStub extends WebSocketServer
{
    private final List<String> requestFiles;
    private final List<String> requests;
    private final CountDownLatch replies;
    private boolean sent = false;

    IntegratorStub(InetSocketAddress address, List<String> requestFiles, List<String> requests)
    {
        super(address);
        this.requestFiles = requestFiles;
        this.requests = requests;
        this.replies = new CountDownLatch(requests.size());
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception
    {
        String url = null;
        int timeout = 60;
        List<String> requestFiles = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--url")) {
                url = args[++i];
            } else if (args[i].equals("--timeout")) {
                timeout = Integer.parseInt(args[++i]);
            } else {
                requestFiles.add(args[i]);
            }
        }
        if (url == null) {
            url = Utility.getElement("IntegratorUrl", Utility.getXml("Integrator.cfg")).trim();
            if (url.isEmpty()) {
                url = "ws://localhost:8025";
            }
        }

        List<String> requests = new ArrayList<String>();
        for (String file : requestFiles) {
            String text = Utility.getXml(file);
            if (text == null) {
                System.out.println("Cannot read request file " + file);
                System.exit(1);
            }
            requests.add(text);
        }

        URI uri = new URI(url);
        IntegratorStub server = new IntegratorStub(new InetSocketAddress(uri.getHost(), uri.getPort()),
                requestFiles, requests);
        server.start();
        boolean done = server.replies.await(timeout, TimeUnit.SECONDS);
        if (!done) {
            System.out.println("Timed out after " + timeout + " s: " + server.replies.getCount()
                    + " request(s) without a reply");
        }
        server.stop(1000);
        System.exit(done ? 0 : 1);
    }

    @Override
    public void onStart()
    {
        System.out.println("Integrator stand-in listening on " + getAddress());
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        System.out.println("Adapter connected from " + conn.getRemoteSocketAddress());
        if (!sent) {
            sent = true;
            for (int i = 0; i < requests.size(); i++) {
                System.out.println(">>> " + requestFiles.get(i));
                conn.send(requests.get(i));
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message)
    {
        System.out.println("<<< " + message);
        if (!Utility.getElement("IntegratorAction", message).equals("ModifiedItemsCustomer")) {
            replies.countDown();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        System.out.println("Adapter disconnected (" + code + " " + reason + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        System.out.println("Websocket error: " + ex);
        if (conn == null) {
            // the server itself failed, e.g. the address is in use
            System.exit(1);
        }
    }
}
