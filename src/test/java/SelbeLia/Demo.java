/*
 * Shared test fixture, set up once per JVM under the synchronized adapter(). It builds the working
 * folder from demo files in the project, starts a database server and the API for the company, and
 * opens a websocket server on the adapter's default address. Then it creates and initializes one
 * adapter. Tests send requests to the adapter through the server's socket and wait for the reply
 * whose IntegratorAction matches.
 */
package SelbeLia;

import AccuServerBase.Utility;

import com.pervasive.PervasiveServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import sage50.ApPtAdapterApi;

/*
 * What the tests share: the demo company copied into the working folder (target/work), the
 * database and ApPtAdapterAPI stand-ins, an Integrator that the tests drive, and one adapter
 * started with main's own steps.
 */
class Demo
{

    /**
     * The process working folder, which the adapter also takes as its userDir.
     */
    static final File WORK = new File(System.getProperty("user.dir")).getAbsoluteFile();

    /**
     * Two levels above the working folder; the demo files and templates are read from here.
     */
    static final File TOP = WORK.getParentFile().getParentFile();

    static SelbeLia_2 adapter;

    static Integrator integrator;

    static synchronized SelbeLia_2 adapter() throws Exception
    {
        if (adapter == null) {
            copyDemo();
            PervasiveServer.start(new File(WORK, "db").getPath(), new File(TOP, "stubs/demo/DemoGarden.sql").getPath());
            ApPtAdapterApi.start("DemoCompany");
            integrator = new Integrator();
            // Started before the adapter is set up, so the server is already listening when the
            // adapter connects.
            integrator.start();
            adapter = new SelbeLia_2();
            // This takes the folder lock, which the adapter then keeps for the rest of the run.
            if (adapter.isRunning()) {
                throw new IllegalStateException("adapter already running");
            }
            adapter.startForm("AccuLINK PTAdapter Live");
            adapter.initialize();
            // Waits up to 100 × 100 ms = 10 s for the adapter to connect. If it does not, the loop
            // ends and the adapter is returned anyway.
            for (int i = 0; i < 100 && integrator.adapterSocket == null; i++) {
                Thread.sleep(100);
            }
        }
        return adapter;
    }

    static void copyDemo() throws Exception
    {
        // Removes leftovers from a previous run so each run starts from a fresh copy of the demo
        // files.
        for (String name : new String[] {"DemoCompany", "db", "tempfiles", "templates"}) {
            delete(new File(WORK, name).toPath());
        }
        new File(WORK, "AutoUpdate.cfg").delete();
        copy(new File(TOP, "stubs/demo/DemoCompany").toPath(), new File(WORK, "DemoCompany").toPath());
        copy(new File(TOP, "templates").toPath(), new File(WORK, "templates").toPath());
        Files.copy(new File(TOP, "stubs/demo/ApPtAdapter.cfg").toPath(), new File(WORK, "ApPtAdapter.cfg").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so folders exist before their
            // files are copied. The root maps to "to" itself, because it relativizes to an empty
            // path.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path path) throws Exception
    {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order deletes children before their parents; the results of delete are
                // not checked.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String request(String action, String integratorAction, String body)
    {
        // RequestId is set to the IntegratorAction, and Site is left empty.
        return "<Request><Action>" + action + "</Action><Site></Site><SerialNumber>TEST-POS</SerialNumber>"
                + "<Version>25.0</Version><RequestId>" + integratorAction + "</RequestId>"
                + "<IntegratorAction>" + integratorAction + "</IntegratorAction>" + body + "</Request>";
    }

    /**
     * Sends a request as the Integrator does and returns the adapter's reply to it.
     */
    static String ask(String action, String integratorAction, String body) throws Exception
    {
        return send(request(action, integratorAction, body), integratorAction);
    }

    static String send(String requestXml, String integratorAction) throws Exception
    {
        adapter();
        // The reply arrives later on the server's thread and is picked up from the queue by next.
        integrator.adapterSocket.send(requestXml);
        return integrator.next(integratorAction);
    }

    /**
     * What Sage 50 has imported so far.
     */
    static String importLog()
    {
        String log = Utility.getXml(new File(WORK, "DemoCompany/ImportLog.txt").getPath());
        return log == null ? "" : log;
    }

    static class Integrator extends WebSocketServer
    {

        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        volatile WebSocket adapterSocket;

        Integrator()
        {
            // The same port as the adapter's default address, so the adapter reaches this server
            // when Integrator.cfg gives no address.
            super(new InetSocketAddress("localhost", 8025));
            // Lets the port be bound again soon after a previous run has closed it.
            setReuseAddr(true);
        }

        /**
         * The next message the adapter sends with this IntegratorAction; others are passed over.
         */
        String next(String integratorAction) throws Exception
        {
            // Gives up after 60 s, checking the queue once a second. A late reply to an earlier
            // request that arrives here is discarded.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                String message = messages.poll(1, TimeUnit.SECONDS);
                if (message != null && Utility.getElement("IntegratorAction", message).equals(integratorAction)) {
                    return message;
                }
            }
            throw new AssertionError("no reply for " + integratorAction);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake)
        {
            // Only the latest connection is kept; a new one replaces the old.
            adapterSocket = conn;
        }

        @Override
        public void onMessage(WebSocket conn, String message)
        {
            // Runs on the server's thread; the blocking queue hands each message to the waiting
            // test thread.
            messages.add(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote)
        {
        }

        @Override
        public void onError(WebSocket conn, Exception ex)
        {
            ex.printStackTrace();
        }

        @Override
        public void onStart()
        {
        }
    }
}
