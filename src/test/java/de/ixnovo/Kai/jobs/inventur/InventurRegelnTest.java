package de.ixnovo.Kai.jobs.inventur;

import static de.ixnovo.Kai.jobs.inventur.Inventur.s;
import static de.ixnovo.Kai.jobs.inventur.InventurZyklusTest.gang;
import static de.ixnovo.Kai.jobs.inventur.InventurZyklusTest.neueInventur;
import static de.ixnovo.Kai.jobs.inventur.InventurZyklusTest.raum;
import static de.ixnovo.Kai.jobs.inventur.InventurZyklusTest.sachplan;
import static de.ixnovo.Kai.jobs.inventur.InventurZyklusTest.status;
import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import org.junit.Test;

/**
 * Die Regeln, auf denen der Inventurablauf ruht: Statuswechsel nur in Einzelschritten und nur, wenn
 * der Stand es erlaubt; Zählungen korrigieren und zurücksetzen; Löschen mit allem darunter.
 */
public class InventurRegelnTest {

    @Test
    public void statuswechselNurInEinzelschrittenUndWennDerStandEsErlaubt() throws Exception {
        Inventur t = new Inventur("V82");
        t.inventar("100001", "Tisch A", "G1", "R1");
        DtaAbiStammPKey abi = neueInventur(t, "Statuswechsel");
        sachplan(t, abi, "G1", "", 0);
        t.schritt("OPEN", abi);

        // zwei Schritte auf einmal: abgelehnt, der alte Status wird zurückgeschrieben
        assertEquals(1, iups(t, abi, 2));
        assertEquals("Inventur ist bereits im Status \"neu\".", s(t.con.getMessage()));
        assertEquals(0, abiStatus(t, abi));
        status(t, abi, 1);

        // starten erst, wenn jeder Raum des Sachplans in einer Raumliste steht (G1 hat R1 und R2)
        DtaGangPKey g1 = gang(t, abi, "", "", 0);
        raum(t, g1, "G1", "R1");
        assertEquals(1, iups(t, abi, 2));
        assertEquals("Inventur ist nicht vollständig durch Gänge abgedeckt.", s(t.con.getMessage()));
        assertEquals(1, abiStatus(t, abi));
        raum(t, g1, "G1", "R2");
        status(t, abi, 2);
        t.schritt("STAR", abi);

        // beenden erst, wenn alle Gänge fertig gemeldet sind
        assertEquals(1, iups(t, abi, 3));
        assertEquals("Es sind noch nicht alle Gänge fertig gemeldet.", s(t.con.getMessage()));
        assertEquals(2, abiStatus(t, abi));

        // zurück auf eröffnet: Zählliste weg, Räume und Gänge wieder auf 0
        assertEquals(1, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        status(t, abi, 1);
        assertEquals(0, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        assertEquals(2, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));

        // zurück auf neu: Raumlisten und Gänge weg, das Inventar gehört keiner Inventur mehr
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
        status(t, abi, 0);
        assertEquals(0, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(0, t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi).count.getContent());
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
    }

    @Test
    public void zaehlungenPruefenKorrigierenUndZuruecksetzen() throws Exception {
        Inventur t = new Inventur("V83");
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100002", "Tisch B", "G1", "R2");
        t.inventar("100004", "Tisch E", "G2", "R9");
        DtaAbiStammPKey abi = neueInventur(t, "Zählungen");
        sachplan(t, abi, "G1", "", 0);
        t.schritt("OPEN", abi);
        status(t, abi, 1);
        DtaGangPKey g1 = gang(t, abi, "", "", 0);
        raum(t, g1, "G1", "R1");
        raum(t, g1, "G1", "R2");
        status(t, abi, 2);
        t.schritt("STAR", abi);
        B3MessageQryResponse zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        DtaZaehlListe a = (DtaZaehlListe) zl.getZeile(0);

        // gezählt ohne Mengeneinheit, ohne Soll und ohne Menge: abgelehnt
        a.data.istgebaeude.fromExternalString("G1");
        a.data.einheit.fromExternalString("");
        assertEquals(99, zlst(t, "IWRT", a));
        assertEquals("Mengeneinheit erforderlich.", s(t.con.getMessage()));
        DtaZaehlListe e = new DtaZaehlListe();
        e.pKey.gangkey.copyFrom(g1);
        e.pKey.nummer.fromExternalString("100004");
        e.data.istgebaeude.fromExternalString("G1");
        e.data.einheit.fromExternalString("ST");
        assertEquals(99, zlst(t, "IWRT", e));
        assertEquals("gezählte Menge erforderlich.", s(t.con.getMessage()));

        // A und E in R1 gezählt: der Raum und der Gang sind in Arbeit (Status 1)
        InventurZyklusTest.zaehlen(t, a, "G1", "R1");
        e.data.fremdschluessel.fromExternalString("FS-4711");
        InventurZyklusTest.zaehlen(t, e, "G1", "R1");
        B3MessageQryResponse rl = t.qry("RLSTQRY", "IQRY", MessageFactory.qryRlstReq, MessageFactory.qryRlstResp, g1);
        assertEquals(1, ((DtaRaumListe) rl.getZeile(0)).data.status.getContent());
        assertEquals(0, ((DtaRaumListe) rl.getZeile(1)).data.status.getContent());
        assertEquals(1, gangStatus(t, g1));
        assertEquals(2, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));
        assertEquals(1, t.count("ZLSTQRY", "CNTS", MessageFactory.qryZlstReq, g1));
        DtaZaehlListe fs = new DtaZaehlListe();
        fs.pKey.gangkey.copyFrom(g1);
        fs.data.fremdschluessel.fromExternalString("FS-4711");
        B3MessageQryResponse byFs = t.qry("ZLSTQRY", "IQRF", MessageFactory.qryZlstByFremdReq, MessageFactory.qryZlstResp, fs);
        assertEquals(1, byFs.count.getContent());
        assertEquals("100004", s(((DtaZaehlListe) byFs.getZeile(0)).pKey.nummer));

        // Erfassung löschen: A steht in der Raumliste und bleibt ungezählt, E verschwindet
        t.ok("ZLSTPUT", "IDEL", zlst(t, "IDEL", a));
        t.ok("ZLSTPUT", "IDEL", zlst(t, "IDEL", e));
        zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        assertEquals(0, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));

        // Zählungen des Gangs zurücksetzen (IDEZ): Zusatzzeilen und Erfassungssätze weg
        InventurZyklusTest.zaehlen(t, a, "G1", "R1");
        InventurZyklusTest.zaehlen(t, e, "G1", "R1");
        B3MessageGetRequest tmpGet = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
        tmpGet.pKey.copyFrom(a.pKey);
        B3MessageGetResponse tmp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
        t.ok("INVTMPGET", "IANZ", tmpGet, tmp);
        t.put("INVTMPPUT", "IUPI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(tmp.data);
        });
        assertEquals(1, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());
        t.put("GANGPUT", "IDEZ", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> ((DtaGangPKey) k).copyFrom(g1));
        assertEquals(2, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        assertEquals(0, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));
        assertEquals(0, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());

        // Gang einem Gerät zuordnen und über die Geräte-Id finden
        t.put("GANGPUT", "IUPD", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> {
            ((DtaGangPKey) k).copyFrom(g1);
            ((DtaGangData) d).resourceid.fromExternalString("PDA1");
        });
        B3MessageQryResponse ids = t.qry("GANGQRY", "IQID", MessageFactory.qryResIDReq, MessageFactory.qryResIDResp, abi.manHH);
        assertEquals(1, ids.count.getContent());
        assertEquals("PDA1", s(((DtaResID) ids.getZeile(0)).pKey.resourceid));
        DtaResIDPKey rid = new DtaResIDPKey();
        rid.manHH.copyFrom(abi.manHH);
        rid.resourceid.fromExternalString("PDA1");
        B3MessageQryResponse byId = t.qry("GANGQRY", "IQRE", MessageFactory.qryGangByIdReq, MessageFactory.qryGangResp, rid);
        assertEquals(1, byId.count.getContent());
        assertEquals("001", s(((DtaGang) byId.getZeile(0)).pKey.gangnr));

        // Raumliste des Gangs und den Gang löschen, dann die Inventur mit allem darunter
        t.put("RLSTPUT", "ADEL", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> ((DtaRaumListePKey) k).gangkey.copyFrom(g1));
        assertEquals(0, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        DtaGangPKey g2 = gang(t, abi, "", "", 0);
        t.put("GANGPUT", "IDEL", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> ((DtaGangPKey) k).copyFrom(g1));
        assertEquals(1, t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi).count.getContent());
        raum(t, g2, "G1", "R1");
        t.put("ABIPUT", "IDEL", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> ((DtaAbiStammPKey) k).copyFrom(abi));
        for (String table : new String[] { "abistamm", "abibereich", "gangliste", "raumliste", "zaehlliste", "inventartmp" })
            assertEquals(table, 0, Inventur.sqlCount("select count(*) from " + table + " where mandant=?", t.mandant));
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer<>?", t.mandant, ""));
    }

    /** ZLSTPUT ohne Prüfung des rc */
    static int zlst(Inventur t, String op, DtaZaehlListe z) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putZlstResp);
        return t.run("ZLSTPUT", op, MessageFactory.putZlstReq, resp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(z.pKey);
            ((DtaZaehlListeData) d).copyFrom(z.data);
        });
    }

    static int gangStatus(Inventur t, DtaGangPKey g) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getGangReq);
        get.pKey.copyFrom(g);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getGangResp);
        t.ok("GANGGET", "IANZ", get, resp);
        return ((DtaGang) resp.data).data.status.getContent();
    }

    /** ABIPUT IUPS ohne Prüfung des rc */
    static int iups(Inventur t, DtaAbiStammPKey abi, int status) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        t.ok("ABIGET", "IANZ", get, abiResp);
        DtaAbiStamm a = (DtaAbiStamm) abiResp.data;
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        return t.run("ABIPUT", "IUPS", MessageFactory.putAbiStammReq, resp, (k, d) -> {
            ((DtaAbiStammPKey) k).copyFrom(a.pKey);
            ((DtaAbiStammData) d).copyFrom(a.data);
            ((DtaAbiStammData) d).status.setContent(status);
        });
    }

    static int abiStatus(Inventur t, DtaAbiStammPKey abi) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        t.ok("ABIGET", "IANZ", get, abiResp);
        return ((DtaAbiStamm) abiResp.data).data.status.getContent();
    }
}
