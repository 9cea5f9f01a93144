package de.ixnovo.halloServer.tools;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnovo.halloServer.DB2;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.SQLException;

import org.junit.Test;

/**
 * DB2 baut die URL jdbc:db2:&lt;param&gt; für IBM's JDBC-Treiber. Ein DB2-Server ist nicht zu
 * haben: der Treiber nimmt die URL an und scheitert erst am Verbindungsaufbau zu 127.0.0.1.
 */
public class DB2Test {

    @Test
    public void urlReachesIbmDriver() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        try {
            DB2.getInstance("//127.0.0.1:" + port + "/KAI", null, "kai", "geheim");
            fail("no DB2 server on 127.0.0.1:" + port);
        } catch (RuntimeException e) {
            SQLException cause = (SQLException) e.getCause();
            // not "No suitable driver": IBM's driver took the URL and tried to connect
            assertTrue(cause.toString(), cause.getClass().getName().startsWith("com.ibm.db2.jcc."));
            assertTrue(cause.getMessage(), cause.getMessage().contains("127.0.0.1") && cause.getErrorCode() == -4499);
        }
    }
}
