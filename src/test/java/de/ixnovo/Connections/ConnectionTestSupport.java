package de.ixnovo.Connections;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.Dispatcher;
import org.junit.After;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Shared parts of the connection tests: the Dispatcher started from a parameter file, and one
 * exchange with the test application de.ixnovo.Echo.Application.
 */
public abstract class ConnectionTestSupport {

    /** request and response data of the exchange */
    public static class Text extends B2DataGroupItem {
        public B2DataElementStringItem text = new B2DataElementStringItem(40);

        public Text() {
            registerItem(text);
        }
    }

    protected static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    /** Dispatcher.main with a parameter file of these settings (own thread); returns when the port answers */
    protected static void startDispatcher(int port, String... settings) throws Exception {
        File par = File.createTempFile("dispatcher", ".ini");
        par.deleteOnExit();
        Properties p = props("InPort", "" + port, "Timeout", "10000", "Relais", "false", "Compress", "true");
        p.putAll(props(settings));
        try (OutputStream os = new FileOutputStream(par)) {
            p.store(os, null);
        }
        Thread t = new Thread(() -> {
            try {
                Dispatcher.main(new String[]{par.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        fail("Dispatcher not listening on " + port);
    }

    /** one anfragen3 through the connection, answered by the Echo application */
    protected static void assertEcho(B2Connection con) {
        con.setUser("tester", "");
        Text request = new Text();
        request.text.setContent("Hallo Host äöü ß");
        Text response = new Text();
        assertEquals(con.getMessage(), 0, con.anfragen3("TRAN", "GET", request, response));
        assertEquals("TRAN/GET/tester", con.getMessage());
        assertEquals("Hallo Host äöü ß", response.text.getContent().trim());
        con.close();
    }

    /** stops the servers the test started (they are registered with the SCMEventManager) */
    @After
    public void closeServers() {
        for (ISCMEventListener l : SCMEventManager.getInstance().getEventListeners())
            l.close();
    }
}
