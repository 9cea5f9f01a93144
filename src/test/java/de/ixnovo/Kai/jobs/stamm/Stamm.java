package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;

/** Aufträge an den gestarteten Server (KaiServerSupport) über B2Connection, für die Stammdaten-Tests */
final class Stamm {
    private static B2Connection con;

    private Stamm() {
    }

    static B2Connection con() throws Exception {
        if (con == null)
            con = KaiServerSupport.connection();
        return con;
    }

    /** eine weitere Verbindung über HTTP unter einem anderen Benutzer */
    static B2Connection als(String user) throws Exception {
        B2Connection c = KaiServerSupport.connection();
        c.setUser(user, "");
        return c;
    }

    /** Mandant und Buchungskreis des Test-Servers */
    static void mh(Object key) {
        ((DtaMandantPKey) key).mandant.fromExternalString(KaiServerSupport.MANDANT);
        ((DtaMandantPKey) key).haushalt.fromExternalString(KaiServerSupport.BUCKR);
    }

    /** Auftrag ausführen; liefert den Returncode */
    static int run(String tran, String op, B2DataGroupItem req, B2DataGroupItem resp) throws Exception {
        return con().anfragen3(tran, op, req, resp);
    }

    /** Auftrag, der mit rc 0 enden muss */
    static void ok(String tran, String op, B2DataGroupItem req, B2DataGroupItem resp) throws Exception {
        assertEquals(tran + "/" + op + ": " + con().getMessage(), 0, run(tran, op, req, resp));
    }

    static String msg() throws Exception {
        return con().getMessage().trim();
    }

    /** Version eines Caches des Test-Mandanten aus CACHE/GET (0: noch keine) */
    static int cacheVersion(String cacheName) throws Exception {
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
        mh(req.pKey);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
        ok("CACHE", "GET", req, resp);
        return resp.data.getItemByFieldName(cacheName) == null ? 0
                : Integer.parseInt(resp.data.getItemByFieldName(cacheName).toString().trim());
    }

    /** so viele Journal-Einträge tac/opc mit diesem Text (der JournalWorker schreibt nebenläufig: bis 5 s warten) */
    static void journal(int anzahl, String tac, String opc, String msg) throws Exception {
        AbstractSql sql = KaiServerSupport.sql();
        int n = -1;
        for (int i = 0; i < 50 && n != anzahl; i++) {
            if (i > 0)
                Thread.sleep(100);
            ResultSet rs = sql.executeQuery("select count(*) from journal where mandant=? and tac=? and opc=? and trim(msg)=?",
                    new Object[]{KaiServerSupport.MANDANT, tac, opc, msg});
            try {
                rs.next();
                n = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
        }
        assertEquals(tac + "/" + opc + ": " + msg, anzahl, n);
    }

    /** Zeile per SQL (für Daten, die andere Aufträge anlegen: Inventar, Inventuren) */
    static void insert(String table, String columns, Object... values) throws Exception {
        KaiServerSupport.start();
        KaiTestDb.insert(KaiServerSupport.sql(), table, columns, values);
    }

    /** SQL-Änderung an den Testdaten */
    static void update(String stmt, Object... values) throws Exception {
        KaiServerSupport.start();
        KaiServerSupport.sql().executeUpdate(stmt, values);
    }
}
