/*
 * Starts the Kai server several times in this JVM from ini/halloServer.ini, each time on a free
 * port with some settings overridden. Each test compares the answers over one socket connection
 * type (IpLen10, IpLen8, IpLen5 or a relay) with the answers over HTTP. StartServer first starts
 * the HTTP side, saves the B2Parameter properties and starts the IpLen10 server. Each test sends
 * META, GEBPUT and GEBQRY through both paths and compares the collected messages and values.
 * StopServers closes every registered event listener and restores the saved properties, because
 * all starts share the single B2Parameter instance.
 */
package de.ixnovo.Kai.web;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.ISCMEventListener;
import de.ixnovo.Connections.SCMEventManager;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * Der Socket-Start des Servers wie mit "mvn compile exec:java" (KaiAppCtx.main mit
 * ini/halloServer.ini, hier mit freiem Port und einer neuen Derby-Datenbank unter target/): B2Connection
 * mit Connection=IpLen10, IpLen8 und IpLen5 und über ein Relais (Relais=true) bekommt dieselben
 * Antworten wie über HTTP (KaiServerSupport). Die Parameter (B2Parameter) teilen sich beide Starts in
 * dieser JVM; sie werden am Ende wiederhergestellt.
 */
public class KaiSocketStartTest {
    /**
     * One directory per run under target/kaisocket, named by the current time, so every run gets a
     * new database.
     */
    private static File base;
    /**
     * A copy of the properties taken before any socket start; stopServers puts it back.
     */
    private static Properties saved;
    /**
     * The ServiceProvider bean of the socket start. AssertSameAnswers sets it as a parameter
     * before each socket connection.
     */
    private static ServiceProvider serviceProvider;
    /**
     * The port of the IpLen10 server, started once in startServer and used by both ipLen10 and
     * relay.
     */
    private static int ipLen10Port;

    @BeforeClass
    public static void startServer() throws Exception {
        KaiServerSupport.start();
        // The copy is made after the HTTP start, so restoring keeps that start's parameters and
        // drops those added by the socket starts.
        saved = (Properties) B2Parameter.getInstance().getProperties().clone();
        base = new File("target/kaisocket/" + System.currentTimeMillis()).getAbsoluteFile();
        base.mkdirs();
        ipLen10Port = start("Connection", "IpLen10");
        serviceProvider = (ServiceProvider) KaiAppCtx.getBean(ServiceProvider.class);
        // This uses the SQL bean of the socket start, whose Derby database lies under base.
        KaiServerSupport.mandantUndBenutzer(serviceProvider.getSqlBean().get());
    }

    @AfterClass
    public static void stopServers() {
        for (ISCMEventListener l : SCMEventManager.getInstance().getEventListeners())
            l.close();
        B2Parameter.getInstance().getProperties().clear();
        B2Parameter.getInstance().getProperties().putAll(saved);
    }

    /** KaiAppCtx.main mit ini/halloServer.ini und diesen Änderungen (eigener Thread); zurück kommt der Port, wenn er annimmt */
    private static int start(String... settings) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is closed at once so the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties ini = new Properties();
        try (InputStream is = new FileInputStream("ini/halloServer.ini")) {
            ini.load(is);
        }
        ini.setProperty("InPort", "" + port);
        // All starts of one run share the kaidb database under base; only the pid file and the
        // written ini file are named per port.
        ini.setProperty("Kai_dbName", new File(base, "kaidb").getPath());
        ini.setProperty("pid", new File(base, port + ".pid").getPath());
        // Settings come as key and value pairs: "Connection", "IpLen8" sets Connection to IpLen8.
        // An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            ini.setProperty(settings[i], settings[i + 1]);
        File par = new File(base, port + ".ini");
        try (OutputStream os = new FileOutputStream(par)) {
            ini.store(os, null);
        }
        Thread t = new Thread(() -> {
            try {
                KaiAppCtx.main(new String[] {par.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon thread, a server that keeps running does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        // Polls up to 200 times with 50 ms pauses, about ten seconds, until a connect succeeds;
        // the probe socket is closed right away.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("kein Server an Port " + port);
    }

    /** META/GET, GEBPUT/IWRT eines Gebäudes und GEBQRY/IQRY: Meldungen, Server-Parameter und das gefundene Gebäude */
    private static String answers(B2Connection con, String gebaeude) throws Exception {
        B3MessageGetResponse meta = MessageFactory.newGetResp(MessageFactory.getMetaResp);
        // Each call must return 0, and on failure the connection's message becomes the assertion
        // text.
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "GET", MessageFactory.newGetReq(MessageFactory.getMetaReq), meta));
        Properties metaProps = new Properties();
        // The server properties arrive compressed in the metadata and are decompressed before
        // loading. The TreeMap sorts them by key, so the compared string does not depend on
        // Properties' hash order.
        metaProps.load(new StringReader(B2Utils.decompress(((DtaServerMetaData) meta.data).properties.toString())));
        String answers = con.getMessage() + new TreeMap<>(metaProps);

        B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putGebReq);
        DtaGebaeudePKey key = (DtaGebaeudePKey) put.getPKeyZeile(0);
        ((DtaMandantPKey) key.manHH).mandant.fromExternalString(KaiServerSupport.MANDANT);
        ((DtaMandantPKey) key.manHH).haushalt.fromExternalString(KaiServerSupport.BUCKR);
        key.gebaeude.fromExternalString(gebaeude);
        ((DtaGebaeudeData) put.getDataZeile(0)).bezeichnung.fromExternalString("Lager " + gebaeude);
        assertEquals(con.getMessage(), 0, con.anfragen3("GEBPUT", "IWRT", put, MessageFactory.newPutResp(MessageFactory.putGebResp)));
        answers += "|" + con.getMessage();

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        ((DtaMandantPKey) qry.sKey).mandant.fromExternalString(KaiServerSupport.MANDANT);
        ((DtaMandantPKey) qry.sKey).haushalt.fromExternalString(KaiServerSupport.BUCKR);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("GEBQRY", "IQRY", qry, qryResp));
        answers += "|" + con.getMessage();
        // Only the row whose trimmed key equals gebaeude is appended, so other buildings in the
        // query result do not affect the comparison.
        for (int i = 0; i < qryResp.count.getContent(); i++) {
            DtaGebaeude geb = (DtaGebaeude) qryResp.getZeile(i);
            if (geb.pKey.gebaeude.toString().trim().equals(gebaeude))
                answers += "|" + geb.data.bezeichnung + geb.data.fremdschluessel;
        }
        con.close();
        return answers;
    }

    /** dasselbe über HTTP und über den Socket-Server an port (mit dessen ServiceProvider) */
    private static void assertSameAnswers(String connection, int port, String gebaeude) throws Exception {
        String http = answers(KaiServerSupport.connection(), gebaeude);
        B2Parameter.getInstance().setProperty("serviceProvider", serviceProvider);
        Properties props = new Properties();
        props.setProperty("Connection", connection);
        props.setProperty("Ip-Adresse", "127.0.0.1:" + port);
        props.setProperty("userID", KaiServerSupport.USER);
        assertEquals(http, answers(new B2Connection(props, "Kai", "03.00"), gebaeude));
    }

    @Test
    public void ipLen10() throws Exception {
        assertSameAnswers("IpLen10", ipLen10Port, "SOCKET10");
    }

    @Test
    public void ipLen8() throws Exception {
        assertSameAnswers("IpLen8", start("Connection", "IpLen8"), "SOCKET8");
    }

    @Test
    public void ipLen5() throws Exception {
        assertSameAnswers("IpLen5", start("Connection", "IpLen5"), "SOCKET5");
    }

    /** Relais=true vor dem IpLen10-Server */
    @Test
    public void relay() throws Exception {
        // The relay server gets Relais=true and RELAIS_ settings pointing at the IpLen10 server,
        // while the client still speaks IpLen10 to the relay's own port.
        int relay = start("Relais", "true", "RELAIS_Connection", "IpLen10", "RELAIS_Ip-Adresse", "127.0.0.1:" + ipLen10Port);
        assertSameAnswers("IpLen10", relay, "RELAIS");
    }
}
