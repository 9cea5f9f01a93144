/*
 * Starts Dispatcher.main on free local ports for IpLen5, IpLen8 and IpLen10 and runs the Echo
 * exchange through B2Connection. The relay test chains two dispatchers so that the client talks
 * only to the second one, which forwards to the first. Failure paths are covered too: a refused
 * connect raises B2ConnectionException in the raw client, B2Connection returns 99 for the same
 * case, and a malformed address is rejected in the constructor.
 */
package de.ixnovo.Connections;

import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.halloServer.B2Connection;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * B2Connection with the IpLen clients against Dispatcher.main (Connection=IpLen5/8/10 loads
 * B2IpLen*Server), directly and through the relay (Relais=true, B2OpenConnectionManager).
 */
public class B2IpLenDispatcherTest extends ConnectionTestSupport {

    /**
     * Dispatcher and client use the same connection type and the same port; startDispatcher
     * returns only once that port accepts a socket, so the exchange does not race the server
     * start.
     */
    private void exchange(String type) throws Exception {
        int port = freePort();
        startDispatcher(port, "Connection", type);
        assertEcho(new B2Connection(props("Connection", type, "Ip-Adresse", "127.0.0.1:" + port, "Timeout", "5000"), "Echo", "03.00"));
    }

    @Test
    public void ipLen10() throws Exception {
        exchange("IpLen10");
    }

    @Test
    public void ipLen8() throws Exception {
        exchange("IpLen8");
    }

    @Test
    public void ipLen5() throws Exception {
        exchange("IpLen5");
    }

    @Test
    public void relay() throws Exception {
        int server = freePort();
        startDispatcher(server, "Connection", "IpLen10");
        int relay = freePort();
        // The relay dispatcher listens on its own port and, through the RELAIS_ settings, forwards
        // to the server dispatcher; the client is given only the relay port.
        startDispatcher(relay, "Relais", "true", "RELAIS_Connection", "IpLen10", "RELAIS_Ip-Adresse", "127.0.0.1:" + server);
        B2Connection con = new B2Connection(props("Connection", "IpLen10", "Ip-Adresse", "127.0.0.1:" + relay, "Timeout", "5000"), "Echo", "03.00");
        assertEcho(con);
    }

    @Test
    public void refusedConnectionAndWrongAddress() throws Exception {
        // freePort closes its socket before returning, so nothing is listening on this port and
        // the connect is refused.
        String closed = "127.0.0.1:" + freePort();
        B2IpLen10Client client = new B2IpLen10Client();
        // The array follows the parseFunction layout: type, timeout 2000, address at index 3, and
        // 262400 last, with empty strings in the other places.
        client.setConnectionParms(new String[]{"IpLen10", "2000", "", closed, "", "", "", "262400"});
        try {
            client.converse(new B2ByteBuffer("x".getBytes()));
            fail("no exception");
        } catch (B2ConnectionException e) {
            // the connection's own exception, naming the refused connect
            assertTrue(e.getMessage(), e.getMessage().contains("ConnectException"));
        }

        B2Connection con = new B2Connection(props("Connection", "IpLen10", "Ip-Adresse", closed), "Echo", "03.00");
        // Through B2Connection the same refused connect is not thrown; it comes back as result 99.
        assertEquals(99, con.anfragen3("TRAN", "GET", new Text(), new Text()));

        try {
            // A non-numeric port makes the constructor itself throw B2ConnectionParmsException,
            // before any exchange.
            new B2Connection(props("Connection", "IpLen10", "Ip-Adresse", "127.0.0.1:x"), "Echo", "03.00");
            fail("no exception");
        } catch (B2ConnectionParmsException e) {
            // wrong address
        }
    }
}
