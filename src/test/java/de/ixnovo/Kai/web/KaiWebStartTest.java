/*
 * Exercises the server after its web start through four client paths: the default connection from
 * KaiServerSupport, a B2Connection built from the server properties that routes through a
 * RmiDispatcher over HTTP, the in-process IpLen10Service of a service provider, and a
 * RemoteService proxy. Each transaction test builds a request and response pair with
 * MessageFactory and sends it with anfragen3 under a transaction name and a mode. It then checks
 * the return code: 0 for success, 98 and 99 for the failures tested here. All tests in the JVM
 * share one server database and the global B2Parameter properties, so rows written elsewhere may
 * show up here, and the test that changes the properties restores them.
 */
package de.ixnovo.Kai.web;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RemoteService;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Der Server über seinen echten Web-Start (web.xml in Jetty): Aufträge über HTTP
 * (ServletDispatcher), über den RmiDispatcher (IpLen10Service per RemoteService) und im Prozess
 * (IpLen10ServiceImpl des ServiceProviders), Service-Aufrufe über HTTP.
 */
public class KaiWebStartTest {

    /**
     * Sets the mandant and haushalt fields of a DtaMandantPKey to KaiServerSupport.MANDANT and
     * KaiServerSupport.BUCKR, so every request in this class addresses the same data; a key of
     * another type fails with ClassCastException.
     */
    private static void mandantKey(Object key) {
        ((DtaMandantPKey) key).mandant.fromExternalString(KaiServerSupport.MANDANT);
        ((DtaMandantPKey) key).haushalt.fromExternalString(KaiServerSupport.BUCKR);
    }

    /** META/GET: die Server-Parameter, komprimiert; ohne das Objekt serviceProvider */
    @Test
    public void metaGetAnswersServerMetadata() throws Exception {
        B2Connection con = KaiServerSupport.connection();
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getMetaResp);
        // The connection's message is the assertion text, so a nonzero return code shows the
        // server's explanation in the failure.
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "GET", req, resp));
        Properties meta = new Properties();
        // The properties field holds compressed text; B2Utils.decompress turns it back into the
        // properties format that Properties.load reads.
        meta.load(new StringReader(B2Utils.decompress(((DtaServerMetaData) resp.data).properties.toString())));
        assertEquals("1", meta.getProperty("Kai_dbVersion"));
        assertEquals("Derby", meta.getProperty("Kai_dbClass"));
        assertTrue(meta.getProperty("Kai_Version").startsWith("03.00"));
        // getProperty gives null only when the key is absent, so this proves the entry was left
        // out of the answer, not sent empty.
        assertEquals(null, meta.getProperty("serviceProvider"));
    }

    /** GEBPUT/IWRT legt ein Gebäude an, GEBQRY/IQRY findet es; CACHE/GET zeigt die neue Version des Gebäude-Caches */
    @Test
    public void gebaeudePutQueryAndCacheVersion() throws Exception {
        B2Connection con = KaiServerSupport.connection();
        B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putGebReq);
        // The first row's key: its manHH part takes the mandant key, and its gebaeude part takes
        // the building id "WEB1" that the query below looks for.
        DtaGebaeudePKey key = (DtaGebaeudePKey) put.getPKeyZeile(0);
        mandantKey(key.manHH);
        key.gebaeude.fromExternalString("WEB1");
        ((DtaGebaeudeData) put.getDataZeile(0)).bezeichnung.fromExternalString("Hauptgebäude");
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGebResp);
        // Mode IWRT on GEBPUT writes the row; if the code is nonzero, the test fails with the
        // server's message.
        assertEquals(con.getMessage(), 0, con.anfragen3("GEBPUT", "IWRT", put, putResp));

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        // The search key carries only mandant and haushalt, so the query returns every Gebäude of
        // that mandant, not only WEB1.
        mandantKey(qry.sKey);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("GEBQRY", "IQRY", qry, qryResp));
        // andere Tests derselben JVM legen im selben Mandanten Gebäude an
        DtaGebaeude geb = null;
        // Scans all returned rows rather than taking row 0, because other tests may have added
        // rows. If WEB1 occurs more than once, the last match wins.
        for (int i = 0; i < qryResp.count.getContent(); i++)
            if (((DtaGebaeude) qryResp.getZeile(i)).pKey.gebaeude.toString().trim().equals("WEB1"))
                geb = (DtaGebaeude) qryResp.getZeile(i);
        assertNotNull(geb);
        // Both sides are trimmed, so trailing blanks in the field's text form do not matter.
        assertEquals("Hauptgebäude", geb.data.bezeichnung.toString().trim());

        B3MessageGetRequest cache = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
        mandantKey(cache.pKey);
        B3MessageGetResponse cacheResp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("CACHE", "GET", cache, cacheResp));
        // The version is read by the cache name as a field of the response and parsed as an int.
        // After the put it must be above 0, and text that is not a number fails with
        // NumberFormatException.
        assertTrue(Integer.parseInt(cacheResp.data.getItemByFieldName(Application.GEBAEUDE_CACHENAME).toString().trim()) > 0);
    }

    /** ein unbekannter Auftrag: rc 98 */
    @Test
    public void unknownTransactionAnswers98() throws Exception {
        B2Connection con = KaiServerSupport.connection();
        // No response object is passed, since an unknown transaction returns no data; rc 98 marks
        // the unknown name, and the message must contain it.
        assertEquals(98, con.anfragen3("NIXDA", "GET", MessageFactory.newGetReq(MessageFactory.getMetaReq), null));
        assertTrue(con.getMessage(), con.getMessage().contains("NIXDA"));
    }

    /** Connection=http mit server.address: RmiDispatcher mit dem IpLen10Service des Servers über HTTP */
    @Test
    public void rmiDispatcherOverHttp() throws Exception {
        // Built from the server properties with application "Kai" and version "03.00"; the client
        // it picks must be a RmiDispatcher, or the rest of the test would not cover that path.
        B2Connection con = new B2Connection(KaiServerSupport.serverProperties(), "Kai", "03.00");
        assertTrue(con.getConnectionClient() instanceof RmiDispatcher);
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        mandantKey(qry.sKey);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("GEBQRY", "IQRY", qry, qryResp));
    }

    /** im Prozess: B2Connection über den IpLen10Service des ServiceProviders, den der Web-Start angelegt hat */
    @Test
    public void inProcessIpLen10Service() throws Exception {
        // Talks to the IpLen10Service object of the provider that the web start created, as
        // KaiServerSupport.USER, without going over HTTP.
        B2Connection con = new B2Connection(KaiServerSupport.serviceProvider().getIpLen10Service(), KaiServerSupport.USER, "Kai", "03.00");
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "GET", MessageFactory.newGetReq(MessageFactory.getMetaReq),
                MessageFactory.newGetResp(MessageFactory.getMetaResp)));
    }

    /** im Prozess: eine Application, deren init scheitert, wird nicht behalten; der nächste Auftrag versucht init erneut */
    @Test
    public void inProcessFailedInitIsNotKept() throws Exception {
        // B2Parameter properties are global for the JVM; this copy lets the finally block put them
        // back after the failing init below.
        Properties saved = (Properties) B2Parameter.getInstance().getProperties().clone();
        try {
            Map<String, String> config = new HashMap<>();
            config.put("dbClass", "Nix");
            config.put("dbName", "nix");
            // A separate LocalServiceProviderImpl whose KaiSQLBean names dbClass "Nix", so
            // initializing the application cannot find a database class.
            B2Connection con = new B2Connection(new LocalServiceProviderImpl(new KaiSQLBean(config)).getIpLen10Service(),
                    KaiServerSupport.USER, "Kai", "03.00");
            // Two rounds. If the failed application were kept, the second call would not run init
            // again, and the same rc 99 and message would not be produced twice.
            for (int i = 0; i < 2; i++) {
                assertEquals(99, con.anfragen3("META", "GET", MessageFactory.newGetReq(MessageFactory.getMetaReq), null));
                assertTrue(con.getMessage(), con.getMessage().contains("Datenbank-Klasse Nix"));
            }
        } finally {
            // Clearing first removes keys added during the test; putAll alone would only overwrite
            // the saved ones.
            B2Parameter.getInstance().getProperties().clear();
            B2Parameter.getInstance().getProperties().putAll(saved);
        }
    }

    /** ein Service über HTTP: Ergebnis und Exception kommen vom Server */
    @Test
    public void serviceCallOverHttp() throws Exception {
        // A ServerInfoService proxy whose calls go to the server over HTTP, using the same server
        // properties as the connections above.
        ServerInfoService service = RemoteService.create(ServerInfoService.class, KaiServerSupport.serverProperties());
        // A null argument must give an InstanceInfo whose dbVersion is 1.
        InstanceInfo info = service.getServerInfo2(null);
        assertEquals(1, info.getDbVersion());
        try {
            // With "r1" the call must end in VersionMismatchException with "r1" in its message;
            // fail() catches the case where the call returns normally.
            service.getServerInfo2("r1");
            fail();
        } catch (VersionMismatchException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("r1"));
        }
    }
}
