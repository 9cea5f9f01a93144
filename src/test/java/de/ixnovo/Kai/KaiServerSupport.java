package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Der Kai-Server wie beim Start mit "mvn jetty:run": src/main/webapp/WEB-INF/web.xml in Jetty, hier
 * auf einem freien Port von 127.0.0.1 und über einer neuen Derby-Datenbank unter target/ (ein
 * Override-Deskriptor setzt nur Kai_dbName, LogDir und DumpDir). Einmal je JVM gestartet und beim
 * Ende der JVM beendet.
 * <p>
 * Eine neue Datenbank hat keinen Mandanten: kein Service und keine Transaktion legt Mandanten,
 * Buchungskreise oder Benutzer an (die Synchronisation übernimmt sie nur von einem anderen Server).
 * Sie kommen deshalb mit SQL in die Datenbank: Mandant {@link #MANDANT}, Buchungskreis
 * {@link #BUCKR} und Benutzer {@link #USER} (Passwort {@link #PASSWORD}) mit allen Rechten in
 * diesem Mandanten.
 */
public final class KaiServerSupport {
    public static final String CONTEXT_PATH = "/kai";
    public static final String MANDANT = "T01";
    public static final String BUCKR = "0000";
    public static final String USER = "TESTER";
    public static final String PASSWORD = "geheim1";

    private static Server server;
    private static int port;
    private static ServiceProvider serviceProvider;

    private KaiServerSupport() {
    }

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        File base = new File("target/kaiserver/" + System.currentTimeMillis()).getAbsoluteFile();
        base.mkdirs();
        System.setProperty("derby.stream.error.file", new File(base, "derby.log").getPath());
        File override = new File(base, "override-web.xml");
        Files.writeString(override.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">\n"
                + param("Kai_dbName", new File(base, "kaidb").getPath())
                + param("LogDir", new File(base, "logs").getPath())
                + param("DumpDir", new File(base, "dump").getPath())
                + "</web-app>\n");

        WebAppContext webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), CONTEXT_PATH);
        webapp.addOverrideDescriptor(override.getPath());
        webapp.setTempDirectory(new File(base, "jetty"));
        Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
        s.setHandler(webapp);
        s.start();
        if (webapp.getUnavailableException() != null)
            throw new IllegalStateException(webapp.getUnavailableException());
        port = ((ServerConnector) s.getConnectors()[0]).getLocalPort();
        serviceProvider = (ServiceProvider) KaiAppCtx.getBean(ServiceProvider.class);
        server = s;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                s.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        mandantUndBenutzer(serviceProvider().getSqlBean().get());

        // der erste Auftrag legt die Application des ServletDispatchers mit den Parametern dieses Servers an
        B2Connection con = connection();
        if (con.anfragen3("META", "RELI", MessageFactory.newGetReq(MessageFactory.getMetaReq), null) != 0)
            throw new IllegalStateException(con.getMessage());
    }

    /** Mandant {@link #MANDANT}, Buchungskreis {@link #BUCKR} und Benutzer {@link #USER} in einer neuen Datenbank */
    public static void mandantUndBenutzer(AbstractSql sql) {
        KaiTestDb.insert(sql, "mandanten", "mandant, bezeichnung", MANDANT, "Testmandant");
        KaiTestDb.insert(sql, "buchungskreise", "mandant, buckr, bezeichnung, bezeichnungGebaeude, autoinvnum, noanlbu",
                MANDANT, BUCKR, "Zentrale Stammdaten", "Gebäude", 0, 0);
        benutzer(sql, MANDANT, B2Utils.crypt(PASSWORD, 8), 1);
    }

    /**
     * Mandant mandant mit den Buchungskreisen buckrBezeichnung (Buchungskreis, Bezeichnung, ...;
     * Inventarnummern NumericPattern06, automatisch vergeben) und dem Benutzer {@link #USER}
     */
    public static void mandant(AbstractSql sql, String mandant, String bezeichnung, String passwd, int pOnline, String... buckrBezeichnung) {
        KaiTestDb.insert(sql, "mandanten", "mandant, bezeichnung", mandant, bezeichnung);
        for (int i = 0; i < buckrBezeichnung.length; i += 2)
            KaiTestDb.insert(sql, "buchungskreise", "mandant, buckr, bezeichnung, bezeichnungGebaeude, invnumformatclass, autoinvnum, noanlbu",
                    mandant, buckrBezeichnung[i], buckrBezeichnung[i + 1], "Gebäude", "de.ixnovo.Kai.formatter.NumericPattern06", 1, 0);
        benutzer(sql, mandant, passwd, pOnline);
    }

    /** Benutzer {@link #USER} mit allen Rechten (p_online: pOnline) in allen Buchungskreisen des Mandanten */
    private static void benutzer(AbstractSql sql, String mandant, String passwd, int pOnline) {
        KaiTestDb.insert(sql, "benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd",
                mandant, USER, passwd, "Test", 0, 0, 0);
        KaiTestDb.insert(sql, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin",
                mandant, USER, "    ", pOnline, 1, 1, 1, 1);
    }

    public interface Fill {
        void fill(Object key, Object data);
    }

    /** neue Put-Anfrage mit einer Zeile */
    public static B3MessagePutRequest putReq(B3MessagePutRequest vorlage) {
        B3MessagePutRequest r = MessageFactory.newPutReq(vorlage);
        r.count.setContent(1);
        return r;
    }

    /** neue Put-Anfrage mit einer Zeile, Schlüssel und Daten setzt fill */
    public static B3MessagePutRequest putReq(B3MessagePutRequest vorlage, Fill fill) {
        B3MessagePutRequest r = putReq(vorlage);
        fill.fill(r.getPKeyZeile(0), r.getDataZeile(0));
        return r;
    }

    public static String s(Object item) {
        return item.toString().trim();
    }

    private static String param(String name, String value) {
        return "  <context-param><param-name>" + name + "</param-name><param-value>" + value
                + "</param-value></context-param>\n";
    }

    /**
     * Der ServiceProvider des laufenden Servers (KaiAppCtx). Er kommt wieder in B2Parameter, weil
     * andere Tests derselben JVM dort ihren eigenen ablegen (IpLen10ServiceImpl, Synchronisation).
     */
    public static ServiceProvider serviceProvider() throws Exception {
        start();
        B2Parameter.getInstance().setProperty("serviceProvider", serviceProvider);
        return serviceProvider;
    }

    /** die Datenbank des laufenden Servers */
    public static AbstractSql sql() throws Exception {
        return serviceProvider().getSqlBean().get();
    }

    /** Verbindung wie bei einem Client: Connection=http, ServletUrl auf den ServletDispatcher */
    public static B2Connection connection() throws Exception {
        serviceProvider();
        Properties props = new Properties();
        props.setProperty("Connection", "http");
        props.setProperty("ServletUrl", "http://127.0.0.1:" + port + CONTEXT_PATH + "/ServletDispatcher");
        props.setProperty("userID", USER);
        return new B2Connection(props, "Kai", "03.00");
    }

    /** server.address, server.port und server.servlet.contextPath des Servers (RmiDispatcher, RemoteService) */
    public static Properties serverProperties() throws Exception {
        serviceProvider();
        Properties props = new Properties();
        props.setProperty("Connection", "http");
        props.setProperty("server.address", "127.0.0.1");
        props.setProperty("server.port", "" + port);
        props.setProperty("server.servlet.contextPath", CONTEXT_PATH);
        props.setProperty("userID", USER);
        return props;
    }
}
