/*
 * Starts the web app from src/main/webapp in an embedded Jetty with an override descriptor that
 * sets Kai_dbClass to ContainerManagedDB and Kai_dbName to jdbc/kai. It binds an in-memory Derby
 * EmbeddedDataSource under that JNDI name. A META/GET over HTTP must then report that database
 * class and version 1. After the server stops, the test opens the data source directly and finds
 * btfsystem at version 1, showing that the server built its schema through the container's
 * DataSource. Parameters and registered JDBC drivers outlive the test in the JVM, so both are
 * captured first and restored in the finally block.
 */
package de.ixnovo.halloServer.tools;

import static org.junit.Assert.assertEquals;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.eclipse.jetty.ee10.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * Der Web-Start des Servers (src/main/webapp/WEB-INF/web.xml in Jetty) mit
 * Kai_dbClass=ContainerManagedDB: die Datenbank ist eine DataSource, die der Container per JNDI
 * unter java:comp/env/jdbc/kai bereitstellt (Jetty plus, wie in WEB-INF/jetty-env.xml).
 */
public class ContainerManagedDBTest {

    @Test
    public void serverStartsOnJndiDataSource() throws Exception {
        // Parameter und JDBC-Treiber sind je JVM global: nach dem Test wie vorher
        Properties params = B2Parameter.getInstance().getProperties();
        // A copy, because params is the live global object that the web start may change; the
        // finally block puts this copy back.
        Properties savedParams = (Properties) params.clone();
        // Snapshot of the registered drivers; they are registered again in the finally block so
        // later tests in the JVM find them.
        List<Driver> drivers = Collections.list(DriverManager.getDrivers());
        File base = new File("target/h12-dbtools/jndi").getAbsoluteFile();
        base.mkdirs();
        File override = new File(base, "override-web.xml");
        // Adds context parameters and a resource-ref for jdbc/kai of type DataSource with
        // container authentication. Values go into the XML unescaped, so paths must not contain
        // characters such as & or <.
        Files.writeString(override.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">\n"
                + param("Kai_dbClass", "ContainerManagedDB") + param("Kai_dbName", "jdbc/kai")
                + param("LogDir", new File(base, "logs").getPath()) + param("DumpDir", new File(base, "dump").getPath())
                + "  <resource-ref><res-ref-name>jdbc/kai</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref>\n"
                + "</web-app>\n");
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName("memory:kaijndi");
        // "create" makes Derby create the memory database on the first connection, so the server
        // starts on an empty database and must build its schema itself.
        dataSource.setCreateDatabase("create");

        WebAppContext webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/kai");
        // Jetty applies the override after web.xml, so these context parameters add to or replace
        // those of the webapp's own descriptor.
        webapp.addOverrideDescriptor(override.getPath());
        webapp.setTempDirectory(new File(base, "jetty"));
        // EnvConfiguration and PlusConfiguration make java:comp/env and resource-ref binding
        // available; without them the server would not find the resource registered on the next
        // line.
        webapp.addConfiguration(new EnvConfiguration(), new PlusConfiguration());
        // Registers the data source in the webapp's JNDI scope as jdbc/kai, which the resource-ref
        // exposes as java:comp/env/jdbc/kai.
        new org.eclipse.jetty.plus.jndi.Resource(webapp, "jdbc/kai", dataSource);
        // Port 0 lets the system pick a free port; the actual port is read from the first
        // connector when the URL is built.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(webapp);
        try {
            server.start();
            // Jetty can start the server while the webapp itself failed to deploy; that failure is
            // turned into an exception here, so it does not surface later as a connection error.
            if (webapp.getUnavailableException() != null)
                throw new IllegalStateException(webapp.getUnavailableException());
            Properties props = new Properties();
            props.setProperty("Connection", "http");
            // Points the client at the ServletDispatcher under the context path /kai on the chosen
            // port.
            props.setProperty("ServletUrl", "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/kai/ServletDispatcher");
            B2Connection con = new B2Connection(props, "Kai", "03.00");
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getMetaResp);
            assertEquals(con.getMessage(), 0, con.anfragen3("META", "GET", req, resp));
            Properties meta = new Properties();
            meta.load(new StringReader(B2Utils.decompress(((DtaServerMetaData) resp.data).properties.toString())));
            assertEquals("ContainerManagedDB", meta.getProperty("Kai_dbClass"));
            assertEquals("1", meta.getProperty("Kai_dbVersion"));
        } finally {
            // The server stops before the parameters are restored, so the webapp does not run on
            // the restored values.
            server.stop();
            params.clear();
            params.putAll(savedParams);
            for (Driver d : drivers)
                DriverManager.registerDriver(d);
        }
        // das Schema des Servers liegt in der Datenbank hinter der DataSource
        try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery("select dbversion from btfsystem")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    /**
     * Builds one context-param element for the override descriptor; name and value are inserted as
     * they are.
     */
    private static String param(String name, String value) {
        return "  <context-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></context-param>\n";
    }
}
