package de.ixnovo.kaidroid.sync;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The Kai server of KaiServerSupport (web start in Jetty) for the app's tests in Robolectric's sandbox. The sandbox loads
 * every class of the project anew, so a server started from there would share the app's statics (B2Parameter
 * "serviceProvider", which KaiDroidSync overwrites with the sync source, and the JDBC drivers). This class is therefore
 * always run in the JVM's own class loader ({@link #call}): the server keeps its own classes, as in another process, and
 * only JDK types cross. It adds mandant S01 with booking circle 0001, user SYNCER and stocktaking INV0000001 with walk
 * 001 of device GERAET1 (room G1/EG/R1, items 100 and 101, unit STK) to the server's database.
 */
public final class ServerSide {
    public static final String MANDANT = "S01";
    public static final String BUCKR = "0001";
    public static final String USER = "SYNCER";
    public static final String PASSWORD = "geheim2";
    public static final String RESOURCEID = "GERAET1";
    public static final String MANDANT2 = "S02";

    private static boolean seeded, seeded2;

    private ServerSide() {
    }

    /** Calls a method of this class in the JVM's class loader (from the sandbox: the server's side); varargs as an array. */
    public static Object call(String method, Object... args) throws Exception {
        Class<?> c = ClassLoader.getSystemClassLoader().loadClass(ServerSide.class.getName());
        for (Method m : c.getMethods())
            if (m.getName().equals(method))
                return m.invoke(null, args);
        throw new NoSuchMethodException(method);
    }

    /** Starts the server once, seeds it once; server.address, server.port and server.servlet.contextPath. */
    public static synchronized Properties start() throws Exception {
        // if the sandbox initialised java.sql.DriverManager first, Derby is not yet registered for this class loader
        Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
        // Jetty takes the caller's context class loader as parent of the web application and for its threads
        Thread t = Thread.currentThread();
        ClassLoader caller = t.getContextClassLoader();
        t.setContextClassLoader(ServerSide.class.getClassLoader());
        Properties p;
        try {
            p = KaiServerSupport.serverProperties();
        } finally {
            t.setContextClassLoader(caller);
        }
        if (!seeded) {
            AbstractSql s = sql();
            KaiTestDb.insert(s, "mandanten", "mandant, bezeichnung", MANDANT, "Sync");
            KaiTestDb.insert(s, "buchungskreise", "mandant, buckr, bezeichnung, autoinvnum, noanlbu, invnumformatclass", MANDANT, BUCKR, "Rathaus", 0, 0, "de.ixnovo.Kai.formatter.StandardPattern");
            KaiTestDb.insert(s, "benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd", MANDANT, USER, B2Utils.crypt(PASSWORD, 8), "Sync", 0, 0, 0);
            for (String buckr : new String[]{"", BUCKR})
                KaiTestDb.insert(s, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin", MANDANT, USER, buckr, 1, 1, 0, 0, 0);
            KaiTestDb.insert(s, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", MANDANT, BUCKR, "G1", "Haus");
            KaiTestDb.insert(s, "mengeneinheit", "mandant, haushalt, einheit, bezeichnung", MANDANT, BUCKR, "STK", "Stück");
            KaiTestDb.insert(s, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", MANDANT, BUCKR, "001", "Möbel");
            KaiTestDb.insert(s, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", MANDANT, BUCKR, "001", "01", "Stuhl");
            KaiTestDb.insert(s, "abistamm", "mandant, haushalt, abinummer, bezeichnung, status", MANDANT, BUCKR, "INV0000001", "Inventur", 2);
            KaiTestDb.insert(s, "gangliste", "mandant, haushalt, abinummer, gangnr, status, resourceid", MANDANT, BUCKR, "INV0000001", "001", 0, RESOURCEID);
            KaiTestDb.insert(s, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", MANDANT, BUCKR, "INV0000001", "001", "G1", "EG", "R1", 0);
            for (String nr : new String[]{"100", "101"}) {
                KaiTestDb.insert(s, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, abinummer", MANDANT, BUCKR, nr, "001", "01", "Tisch " + nr, "INV0000001");
                KaiTestDb.insert(s, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, sollgebaeude, solletage, sollraum, istgebaeude", MANDANT, BUCKR, "INV0000001", "001", nr, "Tisch " + nr, "G1", "EG", "R1", "");
            }
            seeded = true;
        }
        return p;
    }

    /**
     * Mandant {@link #MANDANT2} (once): booking circle 0001 (NumericPattern06), users SYNCER and TESTER (the server
     * jobs' user), unit STK, stocktaking INV0000001 (started, first capture) with walk 001 of device GERAET1 for the
     * numbers 000500 to 000599 and the open rooms G1/EG/R1 and G1/EG/R2, no items yet.
     */
    public static synchronized void erstErfassung() throws Exception {
        if (seeded2)
            return;
        AbstractSql s = sql();
        KaiServerSupport.mandant(s, MANDANT2, "Erstinventur", "-", 1, BUCKR, "Rathaus");
        KaiTestDb.insert(s, "benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd", MANDANT2, USER, B2Utils.crypt(PASSWORD, 8), "Sync", 0, 0, 0);
        for (String buckr : new String[]{"", BUCKR})
            KaiTestDb.insert(s, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin", MANDANT2, USER, buckr, 1, 1, 0, 0, 0);
        KaiTestDb.insert(s, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", MANDANT2, BUCKR, "G1", "Haus");
        KaiTestDb.insert(s, "etagen", "mandant, haushalt, gebaeude, etage, bezeichnung", MANDANT2, BUCKR, "G1", "EG", "Erdgeschoss");
        KaiTestDb.insert(s, "mengeneinheit", "mandant, haushalt, einheit, bezeichnung", MANDANT2, BUCKR, "STK", "Stück");
        KaiTestDb.insert(s, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", MANDANT2, BUCKR, "001", "Möbel");
        KaiTestDb.insert(s, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", MANDANT2, BUCKR, "001", "01", "Tisch");
        KaiTestDb.insert(s, "abistamm", "mandant, haushalt, abinummer, bezeichnung, status, ersterf", MANDANT2, BUCKR, "INV0000001", "Erstinventur", 2, "1");
        KaiTestDb.insert(s, "gangliste", "mandant, haushalt, abinummer, gangnr, status, numvon, numbis, resourceid", MANDANT2, BUCKR, "INV0000001", "001", 0, "000500", "000599", RESOURCEID);
        for (String raum : new String[]{"R1", "R2"}) {
            KaiTestDb.insert(s, "raeume", "mandant, haushalt, gebaeude, etage, raum, bezeichnung", MANDANT2, BUCKR, "G1", "EG", raum, "Raum " + raum);
            KaiTestDb.insert(s, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", MANDANT2, BUCKR, "INV0000001", "001", "G1", "EG", raum, 0);
        }
        seeded2 = true;
    }

    private static DtaAbiStammPKey inventur2() {
        DtaAbiStammPKey abi = new DtaAbiStammPKey();
        abi.manHH.mandant.fromExternalString(MANDANT2);
        abi.manHH.haushalt.fromExternalString(BUCKR);
        abi.abinummer.fromExternalString("INV0000001");
        return abi;
    }

    /** ABIPUT IUPS of the stocktaking of {@link #MANDANT2} to status: null if it went through, else the server's message */
    public static String status(int status) throws Exception {
        B2Connection con = KaiServerSupport.connection();
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(inventur2());
        B3MessageGetResponse abi = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        if (con.anfragen3("ABIGET", "IANZ", get, abi) != 0)
            return con.getMessage();
        ((DtaAbiStamm) abi.data).data.status.setContent(status);
        B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putAbiStammReq, (k, d) -> {
            ((DtaAbiStammPKey) k).copyFrom(((DtaAbiStamm) abi.data).pKey);
            ((DtaAbiStammData) d).copyFrom(((DtaAbiStamm) abi.data).data);
        });
        return con.anfragen3("ABIPUT", "IUPS", put, MessageFactory.newPutResp(MessageFactory.putAbiStammResp)) == 0 ? null : con.getMessage().trim();
    }

    /** ABISTAT op (ENDE, FERT) of that stocktaking, called with the returned token until it reports no more rows */
    public static void schritt(String op) throws Exception {
        B2Connection con = KaiServerSupport.connection();
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAbiStatusReq);
        req.sKey.copyFrom(inventur2());
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        do {
            if (con.anfragen3("ABISTAT", op, req, resp) != 0)
                throw new IllegalStateException(con.getMessage());
            req.token.setContent(resp.token.getContent());
        } while (resp.count.getContent() != 0);
    }

    /** STATQRY of stocktaking INV0000001 of the mandant (started): the unknown numbers of its walk 001 */
    public static int unbekannt(String mandant) throws Exception {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
        DtaInvStatistikPKey k = (DtaInvStatistikPKey) req.sKey;
        k.manHH.mandant.fromExternalString(mandant);
        k.manHH.haushalt.fromExternalString(BUCKR);
        k.abinummer.fromExternalString("INV0000001");
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
        B2Connection con = KaiServerSupport.connection();
        if (con.anfragen3("STATQRY", "IQRY", req, resp) != 0)
            throw new IllegalStateException(con.getMessage());
        return ((DtaInvStatistik) resp.getZeile(1)).data.anzUnknown.getContent();
    }

    private static AbstractSql sql() throws Exception {
        return KaiServerSupport.serviceProvider().getSqlBean().get();
    }

    public static int update(String statement, Object... args) throws Exception {
        return sql().executeUpdate(statement, args);
    }

    /** first column of the first row of a query on the server's database (trimmed text), or null */
    public static String value(String query, Object... args) throws Exception {
        AbstractSql s = sql();
        ResultSet rs = s.executeQuery(query, args);
        try {
            return rs.next() ? String.valueOf(rs.getObject(1)).trim() : null;
        } finally {
            s.close(rs);
        }
    }

    public static byte[] bytes(String query, Object... args) throws Exception {
        AbstractSql s = sql();
        ResultSet rs = s.executeQuery(query, args);
        try {
            return rs.next() ? rs.getBytes(1) : null;
        } finally {
            s.close(rs);
        }
    }
}
