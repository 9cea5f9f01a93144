/*
 * Drives the inventory server through its message operations and checks the workflow rules against
 * the stored data. Each test builds its own Inventur fixture under a distinct code, fills master
 * data, creates and advances an inventory, then reads back through query, get and count operations
 * or direct SQL counts. Helpers such as zlst and iups hand back the raw return code, so a refusal
 * can be asserted together with the message left on t.con. put, qry and ok are used on paths the
 * test expects to succeed. Refused operations are expected to return 1 or 99 with a message.
 */
package de.ixnovo.Kai.jobs.inventur;

import static de.ixnovo.Kai.KaiServerSupport.s;
import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumPKey;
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
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import org.junit.Test;

/**
 * Die Regeln, auf denen der Inventurablauf ruht: Statuswechsel nur in Einzelschritten und nur, wenn
 * der Stand es erlaubt; Zählungen prüfen, korrigieren und zurücksetzen; Löschen mit allem darunter;
 * Sachpläne mit Formel; Fertigstellen nur ohne schon vorhandene neue Nummern; Schritte, die mit dem
 * Token fortsetzen; Fotos in Blöcken.
 */
public class InventurRegelnTest {

    /**
     * Walks one inventory from new (0) through opened (1) and started (2) and back down. It checks
     * that each status change is a single step, and that leaving a status removes what that status
     * created.
     */
    @Test
    public void statuswechselNurInEinzelschrittenUndWennDerStandEsErlaubt() throws Exception {
        Inventur t = new Inventur("V82");
        // One item, Tisch A in G1/R1, and a new inventory whose plan covers all of G1.
        t.inventar("100001", "Tisch A", "G1", "R1");
        DtaAbiStammPKey abi = t.neueInventur("Statuswechsel");
        t.sachplan(abi, "G1", "", 0);
        t.schritt("OPEN", abi);

        // IUPD ändert die Daten, nie den Status
        t.put("ABIPUT", "IUPD", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> {
            ((DtaAbiStammPKey) k).copyFrom(abi);
            ((DtaAbiStammData) d).bezeichnung.fromExternalString("Statuswechsel 2");
            ((DtaAbiStammData) d).status.setContent(4);
        });
        // Status 4 was sent with IUPD, but the record still reads 0, so status changes are left to
        // IUPS via the iups helper.
        assertEquals(0, abiStatus(t, abi));

        // zwei Schritte auf einmal: abgelehnt, der alte Status wird zurückgeschrieben
        assertEquals(1, iups(t, abi, 2));
        // iups asks for 2 while the record is at 0. The refusal message names the current status,
        // and the status read back is still 0.
        assertEquals("Inventur ist bereits im Status \"neu\".", s(t.con.getMessage()));
        assertEquals(0, abiStatus(t, abi));
        // A single step, 0 to 1, is accepted.
        t.status(abi, 1);

        // starten erst, wenn jeder Raum des Sachplans in einer Raumliste steht (G1 hat R1 und R2)
        DtaGangPKey g1 = t.gang(abi, "", "", 0);
        // Only R1 goes into the room list while the plan for G1 covers R1 and R2, so the start
        // from 1 to 2 must be refused.
        t.raum(g1, "G1", "R1");
        assertEquals(1, iups(t, abi, 2));
        assertEquals("Inventur ist nicht vollständig durch Gänge abgedeckt.", s(t.con.getMessage()));
        assertEquals(1, abiStatus(t, abi));
        // With R2 added, every room of the plan is covered, so the step to 2 goes through and STAR
        // runs the start step.
        t.raum(g1, "G1", "R2");
        t.status(abi, 2);
        t.schritt("STAR", abi);

        // beenden erst, wenn alle Gänge fertig gemeldet sind
        assertEquals(1, iups(t, abi, 3));
        // No room has been reported finished, so ending (2 to 3) is refused and the status stays
        // at 2.
        assertEquals("Es sind noch nicht alle Gänge fertig gemeldet.", s(t.con.getMessage()));
        assertEquals(2, abiStatus(t, abi));

        // zurück auf eröffnet: Zählliste weg, Räume und Gänge wieder auf 0
        assertEquals(1, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        // Stepping back from 2 to 1 empties the count list that STAR filled: one row before, none
        // after.
        t.status(abi, 1);
        assertEquals(0, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        // SCNT still reports 2 once back at 1, and reports 0 after the room lists are removed on
        // the step to 0.
        assertEquals(2, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));

        // zurück auf neu: Raumlisten und Gänge weg, das Inventar gehört keiner Inventur mehr
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
        // Before going back to 0, one inventory item carries this abinummer. Afterwards none does,
        // and the gang query is empty.
        t.status(abi, 0);
        assertEquals(0, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(0, t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi).count.getContent());
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
    }

    /**
     * Covers counting in a started gang: validation of a count, status roll-up from rooms to the
     * gang, deleting and resetting counts, editing the capture record, device assignment and the
     * cascading delete.
     */
    @Test
    public void zaehlungenPruefenKorrigierenUndZuruecksetzen() throws Exception {
        Inventur t = new Inventur("V83");
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100002", "Tisch B", "G1", "R2");
        t.inventar("100004", "Tisch E", "G2", "R9");
        // gestartet builds and starts an inventory for G1 with rooms R1 and R2, and its abikey is
        // reused for the whole test. The target list holds Tisch A and Tisch B, while Tisch E
        // stays outside in G2/R9.
        DtaGangPKey g1 = t.gestartet("Zählungen", "G1", "R1", "R2");
        DtaAbiStammPKey abi = g1.abikey;
        B3MessageQryResponse zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        DtaZaehlListe a = (DtaZaehlListe) zl.getZeile(0);

        // gezählt ohne Mengeneinheit, ohne Soll und ohne Menge: abgelehnt
        a.data.istgebaeude.fromExternalString("G1");
        // With the building set but the unit empty, the server returns rc 99 with the unit
        // message.
        a.data.einheit.fromExternalString("");
        assertEquals(99, zlst(t, "IWRT", a));
        assertEquals("Mengeneinheit erforderlich.", s(t.con.getMessage()));
        // E is not in this gang's target list. It is built by hand with a unit but no quantity, so
        // the quantity check is the one that fails.
        DtaZaehlListe e = new DtaZaehlListe();
        e.pKey.gangkey.copyFrom(g1);
        e.pKey.nummer.fromExternalString("100004");
        e.data.istgebaeude.fromExternalString("G1");
        e.data.einheit.fromExternalString("ST");
        assertEquals(99, zlst(t, "IWRT", e));
        assertEquals("gezählte Menge erforderlich.", s(t.con.getMessage()));

        // A und E in R1 gezählt: der Raum und der Gang sind in Arbeit (Status 1)
        t.zaehlen(a, "G1", "R1");
        // The foreign key is set before counting, so the IQRF lookup below finds E by it.
        e.data.fremdschluessel.fromExternalString("FS-4711");
        t.zaehlen(e, "G1", "R1");
        B3MessageQryResponse rl = t.qry("RLSTQRY", "IQRY", MessageFactory.qryRlstReq, MessageFactory.qryRlstResp, g1);
        // Row 0 is R1, where both counts landed; row 1 is R2, with nothing counted.
        assertEquals(1, ((DtaRaumListe) rl.getZeile(0)).data.status.getContent());
        assertEquals(0, ((DtaRaumListe) rl.getZeile(1)).data.status.getContent());
        assertEquals(1, gangStatus(t, g1));
        // CNTI counts both captured rows, while CNTS reports only one of them.
        assertEquals(2, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));
        assertEquals(1, t.count("ZLSTQRY", "CNTS", MessageFactory.qryZlstReq, g1));
        DtaZaehlListe fs = new DtaZaehlListe();
        fs.pKey.gangkey.copyFrom(g1);
        fs.data.fremdschluessel.fromExternalString("FS-4711");
        // IQRF searches by foreign key within the gang key copied into fs, and only 100004 carries
        // FS-4711.
        B3MessageQryResponse byFs = t.qry("ZLSTQRY", "IQRF", MessageFactory.qryZlstByFremdReq, MessageFactory.qryZlstResp, fs);
        assertEquals(1, byFs.count.getContent());
        assertEquals("100004", s(((DtaZaehlListe) byFs.getZeile(0)).pKey.nummer));
        // der Gangstatus folgt den Räumen: einer fertig -> in Arbeit, alle fertig -> fertig
        t.raumFertig(g1, "R1");
        // With only R1 finished the gang stays at 1; it reaches 2 once R2 is finished too.
        assertEquals(1, gangStatus(t, g1));
        t.raumFertig(g1, "R2");
        assertEquals(2, gangStatus(t, g1));

        // Erfassung löschen: A steht in der Raumliste und bleibt ungezählt, E verschwindet
        t.ok("ZLSTPUT", "IDEL", zlst(t, "IDEL", a));
        // After both deletes, A and B remain as target rows and E, which had no target row, is
        // gone. The list therefore still has 2 rows and none of them is counted.
        t.ok("ZLSTPUT", "IDEL", zlst(t, "IDEL", e));
        zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        assertEquals(0, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));

        // Zählungen des Gangs zurücksetzen (IDEZ): Zusatzzeilen und Erfassungssätze weg
        t.zaehlen(a, "G1", "R1");
        // Both rows are counted again, so there are captured rows and a temp record for the reset
        // to remove.
        t.zaehlen(e, "G1", "R1");
        B3MessageGetRequest tmpGet = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
        // The temp record is keyed like the count row, so A's count key serves as the get key.
        tmpGet.pKey.copyFrom(a.pKey);
        B3MessageGetResponse tmp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
        t.ok("INVTMPGET", "IANZ", tmpGet, tmp);
        // IUPI writes the record just read back unchanged, and afterwards one temp row exists for
        // the gang.
        t.put("INVTMPPUT", "IUPI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(tmp.data);
        });
        assertEquals(1, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());

        // Erfassungssatz ändern (IUPN): geprüft wie ein Inventargut; ohne Erfassungssatz abgelehnt
        DtaInvTmpData geaendert = new DtaInvTmpData();
        // geaendert is a separate copy because tmp is reused as the response of the next
        // INVTMPGET.
        geaendert.copyFrom(tmp.data);
        geaendert.bez.fromExternalString("Tisch A2");
        t.put("INVTMPPUT", "IUPN", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(geaendert);
        });
        t.ok("INVTMPGET", "IANZ", tmpGet, tmp);
        assertEquals("Tisch A2", s(((DtaInvTmpData) tmp.data).bez));
        // With an empty description, IUPN returns 1 with the description message, the same check
        // an inventory item gets.
        geaendert.bez.fromExternalString("");
        B3MessagePutResponse tmpResp = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);
        assertEquals(1, t.run("INVTMPPUT", "IUPN", MessageFactory.putInvTmpReq, tmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(geaendert);
        }));
        assertEquals("Bezeichnung erforderlich.", s(t.con.getMessage()));
        // E's key is sent with A's data. No capture record exists for 100004, so the server
        // returns rc 1 with a message built from the abinummer, gang 001 and the number.
        assertEquals(1, t.run("INVTMPPUT", "IUPN", MessageFactory.putInvTmpReq, tmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(e.pKey);
            ((DtaInvTmpData) d).copyFrom(tmp.data);
        }));
        assertEquals("Inventargut " + s(abi.abinummer) + "/001/100004 nicht vorhanden.", s(t.con.getMessage()));
        // IDEZ on the gang keeps the two target rows in the count list but removes all counts and
        // temp records.
        t.put("GANGPUT", "IDEZ", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> ((DtaGangPKey) k).copyFrom(g1));
        assertEquals(2, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        assertEquals(0, t.count("ZLSTQRY", "CNTI", MessageFactory.qryZlstReq, g1));
        assertEquals(0, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());

        // Gang einem Gerät zuordnen und über die Geräte-Id finden
        t.put("GANGPUT", "IUPD", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> {
            ((DtaGangPKey) k).copyFrom(g1);
            ((DtaGangData) d).resourceid.fromExternalString("PDA1");
        });
        // IQID lists the resource ids under the client key manHH, and only PDA1 is assigned here.
        B3MessageQryResponse ids = t.qry("GANGQRY", "IQID", MessageFactory.qryResIDReq, MessageFactory.qryResIDResp, abi.manHH);
        assertEquals(1, ids.count.getContent());
        assertEquals("PDA1", s(((DtaResID) ids.getZeile(0)).pKey.resourceid));
        DtaResIDPKey rid = new DtaResIDPKey();
        rid.manHH.copyFrom(abi.manHH);
        rid.resourceid.fromExternalString("PDA1");
        // IQRE finds the gang by client key plus resource id; the gang found is 001.
        B3MessageQryResponse byId = t.qry("GANGQRY", "IQRE", MessageFactory.qryGangByIdReq, MessageFactory.qryGangResp, rid);
        assertEquals(1, byId.count.getContent());
        assertEquals("001", s(((DtaGang) byId.getZeile(0)).pKey.gangnr));

        // Raumliste des Gangs und den Gang löschen, dann die Inventur mit allem darunter
        t.put("RLSTPUT", "ADEL", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> ((DtaRaumListePKey) k).gangkey.copyFrom(g1));
        assertEquals(0, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        // A second gang is created first, so deleting g1 still leaves one gang under the
        // inventory.
        DtaGangPKey g2 = t.gang(abi, "", "", 0);
        t.put("GANGPUT", "IDEL", MessageFactory.putGangReq, MessageFactory.putGangResp, (k, d) -> ((DtaGangPKey) k).copyFrom(g1));
        assertEquals(1, t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi).count.getContent());
        // g2 gets a room-list entry, so the inventory delete has a gang and a room list below it
        // to remove.
        t.raum(g2, "G1", "R1");
        t.put("ABIPUT", "IDEL", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> ((DtaAbiStammPKey) k).copyFrom(abi));
        for (String table : new String[] { "abistamm", "abibereich", "gangliste", "raumliste", "zaehlliste", "inventartmp" })
            assertEquals(table, 0, Inventur.sqlCount("select count(*) from " + table + " where mandant=?", t.mandant));
        // After the delete, no inventory item of this client is still bound to an inventory.
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer<>?", t.mandant, ""));
    }

    /**
     * Edits plan areas and a selection formula, then checks which items OPEN attaches to the
     * inventory.
     */
    @Test
    public void sachplaeneAendernUndMitFormelAuswaehlen() throws Exception {
        Inventur t = new Inventur("V86");
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100002", "Tisch B", "G1", "R2");
        t.inventar("100004", "Tisch E", "G2", "R9");
        DtaAbiStammPKey abi = t.neueInventur("Sachpläne");
        t.sachplan(abi, "G1", "", 0);
        t.sachplan(abi, "G2", "", 0);
        // Two plan rows are read back in order, and the second gets area number 0000000002.
        assertEquals(2, t.count("ABBQRY", "CNT", MessageFactory.qryAbiBereichReq, abi));
        B3MessageQryResponse abb = t.qry("ABBQRY", "IQRY", MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp, abi);
        DtaAbiBereich g1 = (DtaAbiBereich) abb.getZeile(0);
        DtaAbiBereich g2 = (DtaAbiBereich) abb.getZeile(1);
        assertEquals("0000000002", s(g2.pKey.bernummer));

        // G2 auf G2/E1 einschränken, dann löschen; G1 bekommt eine Formel: nur Tisch A
        g2.data.etage.fromExternalString("E1");
        // IUPD writes the E1 restriction to G2's row. The query reads it back before IDEL removes
        // the row, after which OCNT reports 1.
        t.put("ABBPUT", "IUPD", MessageFactory.putAbiBereichReq, MessageFactory.putAbiBereichResp, (k, d) -> {
            ((DtaAbiBereichPKey) k).copyFrom(g2.pKey);
            ((DtaAbiBereichData) d).copyFrom(g2.data);
        });
        abb = t.qry("ABBQRY", "IQRY", MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp, abi);
        assertEquals("E1", s(((DtaAbiBereich) abb.getZeile(1)).data.etage));
        t.put("ABBPUT", "IDEL", MessageFactory.putAbiBereichReq, MessageFactory.putAbiBereichResp, (k, d) -> ((DtaAbiBereichPKey) k).copyFrom(g2.pKey));
        assertEquals(1, t.count("ABISTAT", "OCNT", MessageFactory.qryAbiStatusReq, abi));
        // IFOR sets only the formula on G1's row; the formula yields J for description Tisch A and
        // N otherwise.
        t.put("ABBPUT", "IFOR", MessageFactory.putAbiBereichReq, MessageFactory.putAbiBereichResp, (k, d) -> {
            ((DtaAbiBereichPKey) k).copyFrom(g1.pKey);
            ((DtaAbiBereichData) d).formel.fromExternalString("@BEZ = \"Tisch A\" ? \"J\" : \"N\"");
        });
        t.schritt("OPEN", abi);
        // After OPEN, one item is attached and it is 100001. Tisch B in G1 is filtered out by the
        // formula, and Tisch E lost its plan together with G2.
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and nummer=? and abinummer=?", t.mandant, "100001", s(abi.abinummer)));
    }

    /**
     * A newly captured number that gets created elsewhere before completion blocks FERT and undoes
     * the selection.
     */
    @Test
    public void fertigstellenLehntVorhandeneNeueNummernAb() throws Exception {
        Inventur t = new Inventur("V87");
        t.inventar("100001", "Tisch A", "G1", "R1");
        DtaGangPKey g1 = t.gestartet("Doppelt", "G1", "R1", "R2");
        DtaAbiStammPKey abi = g1.abikey;
        DtaZaehlListe a = (DtaZaehlListe) t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).getZeile(0);
        t.zaehlen(a, "G1", "R1");
        // neu erfasst unter der nächsten freien Nummer
        B3MessageGetRequest inum = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq);
        ((DtaZaehlListePKey) inum.pKey).gangkey.copyFrom(g1);
        // INUM returns the next free number after 100001, here 100002.
        B3MessageGetResponse inumResp = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);
        t.ok("GANGGET", "INUM", inum, inumResp);
        assertEquals("100002", s(((DtaInvPKey) inumResp.data).nummer));
        DtaZaehlListe n = new DtaZaehlListe();
        n.pKey.gangkey.copyFrom(g1);
        n.pKey.nummer.fromExternalString("100002");
        // IWRI stores a full capture record for the new number, so the count below can be flagged
        // as new.
        t.put("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            DtaInvTmpData nd = (DtaInvTmpData) d;
            nd.bez.fromExternalString("Tisch N");
            nd.hauptTyp.fromExternalString("001");
            nd.unterTyp.fromExternalString("01");
            nd.gebaeude.fromExternalString("G1");
            nd.etage.fromExternalString("E1");
            nd.raum.fromExternalString("R2");
            nd.menge.fromExternalString("1");
            nd.einheit.fromExternalString("ST");
        });
        n.data.bezeichnung.fromExternalString("Tisch N");
        // neu set to X marks the row as a new capture, which is then counted in R2.
        n.data.neu.fromExternalString("X");
        t.zaehlen(n, "G1", "R2");
        t.raumFertig(g1, "R1");
        t.raumFertig(g1, "R2");
        // The run goes to 3 and through ENDE, the /001 and /999 results of 100002 are selected,
        // and the status moves to 4.
        t.status(abi, 3);
        t.schritt("ENDE", abi);
        java.util.Map<String, DtaErgListe> erg = t.ergebnisse(abi);
        t.auswaehlen(erg.get("100002/001"), erg.get("100002/999"));
        t.status(abi, 4);

        // inzwischen ist 100002 anderswo angelegt worden: Fertigstellen abgelehnt, die Auswahl zurückgesetzt
        t.inventar("100002", "Anderer Tisch", "G2", "R9");
        // FERT is sent directly through anfragen3 so that rc 99 can be asserted; a count response
        // serves as the reply.
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAbiStatusReq);
        req.sKey.copyFrom(abi);
        assertEquals(99, t.con.anfragen3("ABISTAT", "FERT", req, MessageFactory.newQryResp(MessageFactory.qryCountResp)));
        // replaceAll collapses runs of spaces, so padding inside the message does not affect the
        // check.
        assertEquals("Das neu erfasste Inventar 100002 ist bereits vorhanden.", s(t.con.getMessage()).replaceAll(" +", " "));
        erg = t.ergebnisse(abi);
        // The refusal clears chkfertig, chkauswahl and the building on the results of 100002,
        // while the existing item keeps its description, Anderer Tisch.
        assertEquals("", s(erg.get("100002/999").data.chkfertig));
        assertEquals("", s(erg.get("100002/001").data.chkauswahl));
        assertEquals("", s(erg.get("100002/999").data.gebaeude));
        assertEquals("Anderer Tisch", s(t.inventar("100002").data.bez));
    }

    /**
     * Sets up two inventories. An item of the second is counted in the first, and TAKE moves it
     * over.
     */
    @Test
    public void takeHoltInventarAusEinerAnderenInventur() throws Exception {
        Inventur t = new Inventur("V88");
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100004", "Tisch E", "G2", "R9");
        // E gehört zur Inventur von G2, wird aber in der von G1 gefunden; beide Zählungen enden
        DtaGangPKey gG1 = t.gestartet("Haus 1", "G1", "R1", "R2");
        // Both inventories are started: first G1 with R1 and R2, then G2 with R9.
        DtaGangPKey gG2 = t.gestartet("Lager", "G2", "R9");
        DtaZaehlListe e1 = new DtaZaehlListe();
        e1.pKey.gangkey.copyFrom(gG1);
        e1.pKey.nummer.fromExternalString("100004");
        e1.data.bezeichnung.fromExternalString("Tisch E");
        // E is counted in the first inventory although it belongs to G2/R9.
        t.zaehlen(e1, "G1", "R1");
        DtaZaehlListe e2 = (DtaZaehlListe) t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, gG2).getZeile(0);
        t.zaehlen(e2, "G2", "R9");
        t.raumFertig(gG1, "R1");
        t.raumFertig(gG1, "R2");
        t.raumFertig(gG2, "G2", "R9");
        // Both inventories run to 3 and through ENDE. Afterwards the first marks 100004/000 as
        // ignored and the second marks 100004/999 as fertig.
        for (DtaGangPKey g : new DtaGangPKey[] { gG1, gG2 }) {
            t.status(g.abikey, 3);
            t.schritt("ENDE", g.abikey);
        }
        assertEquals("X", s(t.erg(gG1.abikey, "100004/000").data.chkignore));
        assertEquals("X", s(t.erg(gG2.abikey, "100004/999").data.chkfertig));

        // TAKE in die Inventur von G1: dort gilt E, in der von G2 ist es ignoriert und nicht mehr fertig
        t.put("ELSTPUT", "TAKE", MessageFactory.putElstReq, MessageFactory.putElstResp,
                (k, d) -> ((DtaErgListePKey) k).copyFrom(t.erg(gG1.abikey, "100004/000").pKey));
        // Both result maps are reread because TAKE changes rows in both inventories.
        java.util.Map<String, DtaErgListe> erg1 = t.ergebnisse(gG1.abikey);
        java.util.Map<String, DtaErgListe> erg2 = t.ergebnisse(gG2.abikey);
        assertEquals("", s(erg1.get("100004/000").data.chkignore));
        // In the first inventory /000 is no longer ignored and shows building G2. In the second,
        // /000 is ignored, /999 is not fertig and /001 is not selected, and the item now carries
        // the first inventory's abinummer.
        assertEquals("G2", s(erg1.get("100004/000").data.gebaeude));
        assertEquals("X", s(erg2.get("100004/000").data.chkignore));
        assertEquals("", s(erg2.get("100004/999").data.chkfertig));
        assertEquals("", s(erg2.get("100004/001").data.chkauswahl));
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and nummer=? and abinummer=?", t.mandant, "100004", s(gG1.abikey.abinummer)));
        // unbekannte Nummer: kein Inventar
        DtaErgListePKey fremd = new DtaErgListePKey();
        // A copy of a real result key with only the number changed to 100099, which no inventory
        // item has.
        fremd.copyFrom(erg1.get("100004/000").pKey);
        fremd.nummer.fromExternalString("100099");
        assertEquals(1, t.run("ELSTPUT", "TAKE", MessageFactory.putElstReq, MessageFactory.newPutResp(MessageFactory.putElstResp),
                (k, d) -> ((DtaErgListePKey) k).copyFrom(fremd)));
        assertEquals("Inventar nicht gefunden.", s(t.con.getMessage()));
    }

    /**
     * Checks that STAR, ENDE and FERT run over repeated calls, and that the count list is read
     * page by page with a token.
     */
    @Test
    public void schritteSetzenMitDemTokenFort() throws Exception {
        Inventur t = new Inventur("V84");
        // R3 to R6 are created in G1/E1 because the items below are spread over R1 to R6.
        for (String raum : new String[] { "R3", "R4", "R5", "R6" })
            t.put("RAUPUT", "IWRT", MessageFactory.putRauReq, MessageFactory.putRauResp, (k, d) -> {
                t.man(((DtaRaumPKey) k).etageKey.gebaeudeKey.manHH, "0000");
                ((DtaRaumPKey) k).etageKey.gebaeudeKey.gebaeude.fromExternalString("G1");
                ((DtaRaumPKey) k).etageKey.etage.fromExternalString("E1");
                ((DtaRaumPKey) k).raum.fromExternalString(raum);
                ((DtaRaumData) d).bezeichnung.fromExternalString("Raum " + raum);
            });
        // i runs from 1 to 51, giving numbers 100001 to 100051. The room is R(1 + i % 6), so i=1
        // goes to R2, i=5 to R6 and i=6 to R1.
        for (int i = 1; i <= 51; i++)
            t.inventar("1000" + (i < 10 ? "0" : "") + i, "Stuhl " + i, "G1", "R" + (1 + i % 6));
        DtaAbiStammPKey abi = t.neueInventur("Viele");
        t.sachplan(abi, "G1", "", 0);
        t.schritt("OPEN", abi);
        t.status(abi, 1);
        DtaGangPKey g1 = t.gang(abi, "", "", 0);
        // All six rooms go into one gang's room list, so the start is allowed.
        for (int r = 1; r <= 6; r++)
            t.raum(g1, "G1", "R" + r);
        // STAR is expected to take 3 calls for 6 locations at 5 per call, one more than the 2
        // batches (5 + 1). The same relation holds for ENDE (51 at 10: 6 batches, 7 calls) and
        // FERT (51 at 50: 2 batches, 3 calls).
        t.status(abi, 2);
        // 6 Standorte, 5 je Aufruf
        assertEquals(3, t.schritt("STAR", abi));
        // alle 51 wie erwartet gezählt (Zählliste seitenweise mit Token gelesen)
        String token = "";
        // The token starts empty for the first page. Each response's token goes into the next
        // request, and a page with 0 rows ends the loop.
        int gezaehlt = 0;
        while (true) {
            B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryZlstReq);
            req.sKey.copyFrom(g1);
            req.token.setContent(token);
            B3MessageQryResponse zl = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            t.ok("ZLSTQRY", "IQRY", req, zl);
            if (zl.count.getContent() == 0)
                break;
            // Each row is counted in its target room taken from sollraum, so every count equals
            // its target.
            for (int i = 0; i < zl.count.getContent(); i++, gezaehlt++) {
                DtaZaehlListe z = (DtaZaehlListe) zl.getZeile(i);
                t.zaehlen(z, "G1", s(z.data.sollraum));
            }
            token = zl.token.getContent();
        }
        // All 51 items were seen across the pages.
        assertEquals(51, gezaehlt);
        for (int r = 1; r <= 6; r++)
            t.raumFertig(g1, "R" + r);
        t.status(abi, 3);
        // 51 Nummern, 10 je Aufruf; jede Zählung gleich dem Soll: ausgewählt und fertig
        assertEquals(7, t.schritt("ENDE", abi));
        java.util.Map<String, DtaErgListe> erg = t.ergebnisse(abi);
        // 153 results are 3 rows for each of the 51 numbers.
        assertEquals(153, erg.size());
        assertEquals("X", s(erg.get("100051/001").data.chkauswahl));
        assertEquals("X", s(erg.get("100051/999").data.chkfertig));
        // The first row of statistics level 1 shows all 51 items as ready.
        assertEquals(51, t.statistik(abi, 1).get(0).data.anzReady.getContent());
        t.status(abi, 4);
        // 51 ausgewählte Ergebnisse, 50 je Aufruf
        assertEquals(51, t.count("ABISTAT", "FCNT", MessageFactory.qryAbiStatusReq, abi));
        // FCNT counts 51 selected results, and FERT takes 3 calls at 50 per call. Afterwards no
        // item of the client is left without datumletzteinvent.
        assertEquals(3, t.schritt("FERT", abi));
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and (datumletzteinvent is null or datumletzteinvent=?)", t.mandant, ""));
    }

    /**
     * Uploads a 40000-byte photo in blocks to a temp file, reads it back by position, then deletes
     * it.
     */
    @Test
    public void fotoInBloeckenHochladenUndLesen() throws Exception {
        Inventur t = new Inventur("V85");
        DtaZaehlListePKey key = new DtaZaehlListePKey();
        key.gangkey.abikey.copyFrom(t.abi("2612-00001"));
        key.gangkey.gangnr.fromExternalString("001");
        key.nummer.fromExternalString("100001");
        byte[] foto = new byte[40000];
        // (byte)(i * 7) gives a varying pattern, so a block written or read at the wrong offset
        // fails the array comparison.
        for (int i = 0; i < foto.length; i++)
            foto[i] = (byte) (i * 7);
        // erster Block voll (32767 Bytes) mit leerem Dateinamen, der Rest mit dem zurückgegebenen Namen
        String datei = "";
        // 40000 bytes give two blocks: 32767 bytes from pos 0 and 7233 bytes from pos 32767.
        for (int pos = 0; pos < foto.length; pos += 32767) {
            int len = Math.min(32767, foto.length - pos);
            byte[] block = java.util.Arrays.copyOfRange(foto, pos, pos + len);
            // name is an effectively final copy of datei for the lambda, since datei is reassigned
            // after each block.
            String name = datei;
            B3MessagePutResponse resp = t.put("FOTOTMPPUT", "IPUT", MessageFactory.putFotoTmpReq, MessageFactory.putFotoTmpResp, (k, d) -> {
                ((DtaZaehlListePKey) k).copyFrom(key);
                ((DtaInvFotoTmpPutReq) d).fileName.setContent(name);
                ((DtaInvFotoTmpPutReq) d).dtaInvFotoTmp.data.daten.setByteContent(block, len);
            });
            // The name returned by the server is sent with the next block, so that block goes to
            // the same file and one temp photo row results.
            datei = s(((DtaInvFotoPutResp) resp.data).fileName);
        }
        assertEquals(1, t.qry("FOTOTMPQRY", "IQRY", MessageFactory.qryFotoTmpReq, MessageFactory.qryFotoTmpResp, key.gangkey).count.getContent());

        // lesen ab pos, bis kein Block mehr kommt
        java.io.ByteArrayOutputStream gelesen = new java.io.ByteArrayOutputStream();
        String name = "";
        while (true) {
            B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
            ((DtaInvFotoTmpGetReq) get.pKey).pKey.copyFrom(key);
            // The first request sends no pos or name. Later requests send the bytes read so far as
            // pos, along with the name from the last response.
            if (gelesen.size() > 0) {
                ((DtaInvFotoTmpGetReq) get.pKey).pos.setContent("" + gelesen.size());
                ((DtaInvFotoTmpGetReq) get.pKey).fileName.setContent(name);
            }
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);
            t.ok("FOTOTMPGET", "IGET", get, resp);
            DtaInvFotoGetResp r = (DtaInvFotoGetResp) resp.data;
            // A block of length 0 ends the read, and only len bytes of each returned buffer are
            // written.
            if (r.data.daten.myContent.len == 0)
                break;
            gelesen.write(r.data.daten.getByteContent(), 0, r.data.daten.myContent.len);
            name = s(r.fileName);
        }
        org.junit.Assert.assertArrayEquals(foto, gelesen.toByteArray());

        // löschen: IGET meldet kein Foto
        t.put("FOTOTMPPUT", "IDEL", MessageFactory.putFotoTmpReq, MessageFactory.putFotoTmpResp, (k, d) -> ((DtaZaehlListePKey) k).copyFrom(key));
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
        ((DtaInvFotoTmpGetReq) get.pKey).pKey.copyFrom(key);
        // After IDEL, IGET returns 1 with the not-found message.
        assertEquals(1, t.con.anfragen3("FOTOTMPGET", "IGET", get, MessageFactory.newGetResp(MessageFactory.getFotoTmpResp)));
        assertEquals("Foto nicht vorhanden.", s(t.con.getMessage()));
    }

    /** ZLSTPUT ohne Prüfung des rc */
    static int zlst(Inventur t, String op, DtaZaehlListe z) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putZlstResp);
        // Key and data are both copied from z, so the row passed in is sent exactly as it stands.
        return t.run("ZLSTPUT", op, MessageFactory.putZlstReq, resp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(z.pKey);
            ((DtaZaehlListeData) d).copyFrom(z.data);
        });
    }

    /**
     * Reads one gang through GANGGET IANZ and returns its status field, which the counting test
     * expects to follow the room states.
     */
    static int gangStatus(Inventur t, DtaGangPKey g) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getGangReq);
        get.pKey.copyFrom(g);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getGangResp);
        t.ok("GANGGET", "IANZ", get, resp);
        return ((DtaGang) resp.data).data.status.getContent();
    }

    /** ABIPUT IUPS ohne Prüfung des rc */
    static int iups(Inventur t, DtaAbiStammPKey abi, int status) {
        // The current record is read first and sent back whole, so only the status differs from
        // the stored data.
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

    /**
     * Reads the stored status back from the server, so a test sees what was kept and not what a
     * put sent.
     */
    static int abiStatus(Inventur t, DtaAbiStammPKey abi) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        t.ok("ABIGET", "IANZ", get, abiResp);
        return ((DtaAbiStamm) abiResp.data).data.status.getContent();
    }
}
