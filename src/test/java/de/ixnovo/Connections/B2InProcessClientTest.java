/*
 * Checks the Echo exchange without sockets. Connection=local dispatches inside this process, and
 * the rmi test gives B2Connection an IpLen10Service that passes each buffer straight to a
 * LocalDispatcher.
 */
package de.ixnovo.Connections;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.IpLen10Service;
import de.ixnovo.halloServer.LocalDispatcher;
import org.junit.Test;

import java.util.Properties;

/**
 * B2Connection without network: Connection=local (LocalDispatcher) and an in-process
 * IpLen10Service through the RmiDispatcher (Connection=rmi).
 */
public class B2InProcessClientTest extends ConnectionTestSupport {

    @Test
    public void local() throws Exception {
        assertEcho(new B2Connection(props("Connection", "local"), "Echo", "03.00"));
    }

    @Test
    public void rmi() {
        LocalDispatcher application = new LocalDispatcher(new Properties());
        // The service is a lambda over LocalDispatcher.converse, and any exception from converse
        // is rethrown as a ServiceException.
        IpLen10Service service = buf -> {
            try {
                return application.converse(buf);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        };
        assertEcho(new B2Connection(service, "tester", "Echo", "03.00"));
    }
}
