/*
 * Runs the Echo exchange through B2Connection against host stubs for the cics, otma, zos and zos8
 * connection types, and checks an OTMA logon refused for a wrong password. Each test assigns its
 * started stub to host, and closeHost stops it after the test. Every test must therefore set host
 * before the @After method runs.
 */
package de.ixnovo.Connections;

import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.stubs.CicsHostStub;
import de.ixnovo.stubs.HostStub;
import de.ixnovo.stubs.ImsConnectStub;
import de.ixnovo.stubs.ZosHostStub;
import org.junit.After;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * B2Connection with the mainframe clients (cics, otma, zos, zos8) against the host stand-ins in
 * stubs/, which run the Echo application as host transaction.
 */
public class B2HostClientTest extends ConnectionTestSupport {

    private HostStub host;

    @After
    public void closeHost() throws Exception {
        host.close();
    }

    /**
     * Merges the given key/value pairs with the address of the running stub, taken from
     * host.getPort(), and a 5000 ms timeout, so the tests need no fixed port.
     */
    private Properties address(String... more) {
        Properties p = props(more);
        p.setProperty("Ip-Adresse", "127.0.0.1:" + host.getPort());
        p.setProperty("Timeout", "5000");
        return p;
    }

    @Test
    public void cics() throws Exception {
        host = new CicsHostStub(0, "KAIT").start();
        // The transaction name in the connection properties is the one the stub was started with.
        assertEcho(new B2Connection(address("Connection", "cics", "Transaktion", "KAIT"), "Echo", "03.00"));
    }

    @Test
    public void otmaAndRacfFailure() throws Exception {
        host = new ImsConnectStub(0, "IMSA", "KAITRAN", "RACFUSR", "GEHEIM").start();
        String[] otma = {"Connection", "otma", "Transaktion", "KAITRAN", "IMS-Id", "IMSA", "Lterm", "LTERM1",
                "Otma_UserID", "RACFUSR", "Otma_Passwd", "GEHEIM"};
        assertEcho(new B2Connection(address(otma), "Echo", "03.00"));

        Properties wrong = address(otma);
        wrong.setProperty("Otma_Passwd", "FALSCH");
        B2Connection con = new B2Connection(wrong, "Echo", "03.00");
        // With a wrong Otma_Passwd, anfragen3 does not throw: it returns 99, and getMessage
        // carries the logon error text.
        assertEquals(99, con.anfragen3("TRAN", "GET", new Text(), new Text()));
        assertEquals("UserId oder Passwort falsch", con.getMessage());
    }

    @Test
    public void zos() throws Exception {
        // The stub is built with 5 here and with 8 for the zos8 test, matching the connection type
        // each test uses.
        host = new ZosHostStub(0, 5).start();
        assertEcho(new B2Connection(address("Connection", "zos"), "Echo", "03.00"));
    }

    @Test
    public void zos8() throws Exception {
        host = new ZosHostStub(0, 8).start();
        assertEcho(new B2Connection(address("Connection", "zos8"), "Echo", "03.00"));
    }
}
