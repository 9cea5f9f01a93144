/*
 * Drives one stocktaking through its whole life against the running server, using the helper `t`
 * of type Inventur for the message calls and for its mandant. The test seeds five inventory items
 * and a stored photo. It then creates a stocktaking, sets its scope, opens it, assigns rooms to
 * aisles and starts it to build the count lists. After that it records counts and new items,
 * reports rooms finished, ends the count to build the result list, resolves the results, finalizes
 * into the inventory and deletes the count data. Each phase reads keys and rows produced by the
 * one before (abi, g1, g2, the list rows), so the steps must run in this order.
 */
package de.ixnovo.Kai.jobs.inventur;

import static de.ixnovo.Kai.KaiServerSupport.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * Eine Inventur durch den ganzen Ablauf, über B2Connection am gestarteten Server.
 */
public class InventurZyklusTest {

    @Test
    public void inventurVonDerAnlageBisZurUebernahme() throws Exception {
        Inventur t = new Inventur("V81");
        // Five items: 100001 and 100002 in G1/R1, 100003 and 100005 in G1/R2, and 100004 in G2/R9.
        // The four G1 items are the ones counted once G1 is the scope; 100004 stays outside it.
        t.inventar("100001", "Tisch A", "G1", "R1");
        t.inventar("100002", "Tisch B", "G1", "R1");
        t.inventar("100003", "Tisch C", "G1", "R2");
        t.inventar("100004", "Tisch E", "G2", "R9");
        t.inventar("100005", "Tisch D", "G1", "R2");
        // B hat ein gespeichertes Foto über 32767 Bytes
        byte[] fotoB = new byte[40000];
        // The cast wraps the index into the byte range, so the content varies along the whole
        // array and the final assertArrayEquals would catch a truncated or reordered copy.
        for (int i = 0; i < fotoB.length; i++)
            fotoB[i] = (byte) i;
        // The photo goes straight into the table, keyed by mandant, Inventur.BUCKR and number, so
        // that finalization must carry an existing photo of 100002 through unchanged.
        KaiServerSupport.sql().executeUpdate("insert into inventarfoto (mandant, haushalt, nummer, daten) values (?, ?, ?, ?)", t.mandant, Inventur.BUCKR, "100002", fotoB);

        // Inventur anlegen: neue Nummer aus den ersten vier Zeichen und einer laufenden Nummer
        DtaAbiStammPKey abi = t.neueInventur("Jahresinventur");
        assertEquals("2612-00001", s(abi.abinummer));
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        // Reads the new stocktaking back; status 0 is the state before opening.
        t.ok("ABIGET", "IANZ", get, abiResp);
        assertEquals("Jahresinventur", s(((DtaAbiStamm) abiResp.data).data.bezeichnung));
        assertEquals(0, ((DtaAbiStamm) abiResp.data).data.status.getContent());

        t.statistik(abi, 0);

        // Sachplan: Gebäude G1
        t.sachplan(abi, "G1", "", 0);
        // ABBQRY lists the scope entries, which here is the single G1 building with an empty
        // floor.
        B3MessageQryResponse abb = t.qry("ABBQRY", "IQRY", MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp, abi);
        assertEquals(1, abb.count.getContent());
        assertEquals("G1", s(((DtaAbiBereich) abb.getZeile(0)).data.gebaeude));
        assertEquals(1, t.count("ABISTAT", "OCNT", MessageFactory.qryAbiStatusReq, abi));

        // eröffnen: ein Aufruf je Sachplan, dann der Abschluss
        assertEquals(2, t.schritt("OPEN", abi));
        t.status(abi, 1);
        // Opening G1 counts its four seeded items into the first statistics row.
        DtaInvStatistik st = t.statistik(abi, 1).get(0);
        assertEquals(4, st.data.anzIG.getContent());

        // eine zweite Inventur darf G1/E1 nicht noch einmal abdecken; gelöscht wird sie mit allem darunter
        DtaAbiStammPKey abi2 = t.neueInventur("Nachinventur");
        assertEquals("2612-00002", s(abi2.abinummer));
        // The last argument is the return code the helper expects: 1 for the overlapping G1/E1
        // entry, 0 for G2. The rejection message names the stocktaking that already covers it.
        t.sachplan(abi2, "G1", "E1", 1);
        assertTrue(t.con.getMessage(), t.con.getMessage().contains("2612-00001"));
        t.sachplan(abi2, "G2", "", 0);
        // IDEL removes abi2; the zero OCNT and the single remaining ABIQRY row show its scope went
        // with it.
        t.put("ABIPUT", "IDEL", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> ((DtaAbiStammPKey) k).copyFrom(abi2));
        assertEquals(0, t.count("ABISTAT", "OCNT", MessageFactory.qryAbiStatusReq, abi2));
        assertEquals(1, t.count("ABIQRY", "CNT", MessageFactory.qryAbiStammReq, abi.manHH));
        assertEquals(1, t.qry("ABIQRY", "IQRY", MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp, abi.manHH).count.getContent());
        DtaMandantPKey alle = new DtaMandantPKey();
        t.man(alle, "0000");
        // With the mandant key set through man to "0000", the listing still holds only 2612-00001,
        // so the deleted 2612-00002 is gone there too.
        B3MessageQryResponse abis = t.qry("ABIQRY", "IQRY", MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp, alle);
        assertEquals(1, abis.count.getContent());
        assertEquals("2612-00001", s(((DtaAbiStamm) abis.getZeile(0)).pKey.abinummer));

        // Gänge: 001 ohne, 002 mit eigenem Nummernkreis; ein überlappender Nummernkreis wird abgelehnt
        DtaGangPKey g1 = t.gang(abi, "", "", 0);
        DtaGangPKey g2 = t.gang(abi, "500000", "500099", 0);
        assertEquals("001", s(g1.gangnr));
        assertEquals("002", s(g2.gangnr));
        // 500050–500150 intersects 500000–500099 of aisle 002, so the request fails with return
        // code 1 and the message names that aisle.
        t.gang(abi, "500050", "500150", 1);
        assertTrue(t.con.getMessage(), t.con.getMessage().contains("002"));
        B3MessageQryResponse gaenge = t.qry("GANGQRY", "IQRY", MessageFactory.qryGangReq, MessageFactory.qryGangResp, abi);
        assertEquals(2, gaenge.count.getContent());

        // Raumlisten: R1 in Gang 001, R2 in Gang 002
        t.raum(g1, "G1", "R1");
        t.raum(g2, "G1", "R2");
        // SCNT reports the two room lists just created, one per aisle.
        assertEquals(2, t.count("ABISTAT", "SCNT", MessageFactory.qryAbiStatusReq, abi));
        B3MessageQryResponse rl = t.qry("RLSTQRY", "IQRY", MessageFactory.qryRlstReq, MessageFactory.qryRlstResp, g2);
        assertEquals(1, rl.count.getContent());
        assertEquals("R2", s(((DtaRaumListe) rl.getZeile(0)).pKey.raum));

        // starten: die Zählliste aus den Raumlisten
        t.status(abi, 2);
        // Starting builds each aisle's count list from its room lists, so aisle 001 holds the two
        // R1 items, ordered by number.
        assertEquals(2, t.schritt("STAR", abi));
        B3MessageQryResponse zl = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1);
        assertEquals(2, zl.count.getContent());
        assertEquals("100001", s(((DtaZaehlListe) zl.getZeile(0)).pKey.nummer));
        assertEquals("R1", s(((DtaZaehlListe) zl.getZeile(0)).data.sollraum));
        // Row 0 covers the whole stocktaking (4 items). Rows 1 and 2 follow aisles 001 and 002,
        // each with 2 items, none counted yet in aisle 001; the later counts per row confirm this
        // mapping.
        java.util.List<DtaInvStatistik> stat = t.statistik(abi, 3);
        assertEquals(4, stat.get(0).data.anzIG.getContent());
        assertEquals(2, stat.get(1).data.anzIG.getContent());
        assertEquals(2, stat.get(1).data.anzNotCounted.getContent());
        assertEquals(2, stat.get(2).data.anzIG.getContent());

        // erfassen in Gang 001: A gezählt (Erfassungssatz über INVTMPGET/INVTMPPUT), B mit Bemerkung
        // nicht gefunden, E (gehört zu keiner Inventur) in R1 gefunden
        DtaZaehlListe a = (DtaZaehlListe) zl.getZeile(0);
        B3MessageGetRequest tmpGet = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
        tmpGet.pKey.copyFrom(a.pKey);
        B3MessageGetResponse tmp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
        // IANZ fills the capture record for A from the inventory (description and room). IUPI then
        // writes the record back unchanged.
        t.ok("INVTMPGET", "IANZ", tmpGet, tmp);
        assertEquals("Tisch A", s(((DtaInvTmpData) tmp.data).bez));
        assertEquals("R1", s(((DtaInvTmpData) tmp.data).raum));
        t.put("INVTMPPUT", "IUPI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(a.pKey);
            ((DtaInvTmpData) d).copyFrom(tmp.data);
        });
        t.zaehlen(a, "G1", "R1");
        DtaZaehlListe b = (DtaZaehlListe) zl.getZeile(1);
        // The remark is sent with BEME and reappears later as zaehlbemerkung2 on B's aisle row in
        // the result list.
        b.data.bemerkung2.fromExternalString("nicht auffindbar");
        t.put("ZLSTPUT", "BEME", MessageFactory.putZlstReq, MessageFactory.putZlstResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(b.pKey);
            ((DtaZaehlListeData) d).copyFrom(b.data);
        });
        // E is not on aisle 001's list, so a fresh row is built with that aisle key and number
        // 100004 before it is counted in R1.
        DtaZaehlListe e = new DtaZaehlListe();
        e.pKey.gangkey.copyFrom(g1);
        e.pKey.nummer.fromExternalString("100004");
        e.data.bezeichnung.fromExternalString("Tisch E");
        t.zaehlen(e, "G1", "R1");

        // erfassen in Gang 002: C gezählt, D mit Menge 0 (Abgang), ein neues Inventargut mit Nummer aus dem Nummernkreis des Gangs und Foto
        B3MessageQryResponse zl2 = t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g2);
        assertEquals(2, zl2.count.getContent());
        t.zaehlen((DtaZaehlListe) zl2.getZeile(0), "G1", "R2");
        DtaZaehlListe d0 = (DtaZaehlListe) zl2.getZeile(1);
        // D is first counted like C; setting istmenge to 0 and writing with IWRT turns it into a
        // disposal, visible later as chkabgang "A" on row 100005/002.
        t.zaehlen(d0, "G1", "R2");
        d0.data.istmenge.fromExternalString("0");
        t.put("ZLSTPUT", "IWRT", MessageFactory.putZlstReq, MessageFactory.putZlstResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(d0.pKey);
            ((DtaZaehlListeData) d).copyFrom(d0.data);
        });
        B3MessageGetRequest inum = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq);
        ((DtaZaehlListePKey) inum.pKey).gangkey.copyFrom(g2);
        B3MessageGetResponse inumResp = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);
        // INUM hands out the next number for aisle 002 from its own range, starting at its lower
        // bound 500000.
        t.ok("GANGGET", "INUM", inum, inumResp);
        String neuNr = s(((DtaInvPKey) inumResp.data).nummer);
        assertEquals("500000", neuNr);
        DtaZaehlListe n = new DtaZaehlListe();
        n.pKey.gangkey.copyFrom(g2);
        n.pKey.nummer.fromExternalString(neuNr);
        DtaInvTmpData nd = new DtaInvTmpData();
        nd.hauptTyp.fromExternalString("001");
        nd.unterTyp.fromExternalString("01");
        nd.gebaeude.fromExternalString("G1");
        nd.etage.fromExternalString("E1");
        nd.raum.fromExternalString("R2");
        nd.menge.fromExternalString("1");
        nd.einheit.fromExternalString("ST");
        // ohne Bezeichnung abgelehnt
        B3MessagePutResponse tmpResp = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);
        // run returns the job's return code instead of failing, so the rejection (1) and its
        // message can be checked; the same record with a description then passes.
        assertEquals(1, t.run("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, tmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvTmpData) d).copyFrom(nd);
        }));
        assertEquals("Bezeichnung erforderlich.", t.con.getMessage().trim());
        nd.bez.fromExternalString("Tisch N");
        t.put("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvTmpData) d).copyFrom(nd);
        });
        n.data.bezeichnung.fromExternalString("Tisch N");
        // neu = "X" marks the counted row as a new item; it shows up as neu on row 500000/002 of
        // the result list.
        n.data.neu.fromExternalString("X");
        t.zaehlen(n, "G1", "R2");
        byte[] foto = "ein kleines Foto".getBytes("UTF-8");
        B3MessagePutResponse fotoResp = t.put("FOTOTMPPUT", "IPUT", MessageFactory.putFotoTmpReq, MessageFactory.putFotoTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n.pKey);
            ((DtaInvFotoTmpPutReq) d).dtaInvFotoTmp.data.daten.setByteContent(foto, foto.length);
        });
        B3MessageQryResponse fotos = t.qry("FOTOTMPQRY", "IQRY", MessageFactory.qryFotoTmpReq, MessageFactory.qryFotoTmpResp, g2);
        assertEquals(1, fotos.count.getContent());
        assertEquals(neuNr, s(((DtaZaehlListePKey) fotos.getZeile(0)).nummer));
        B3MessageGetRequest fotoGet = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
        ((DtaInvFotoTmpGetReq) fotoGet.pKey).pKey.copyFrom(n.pKey);
        B3MessageGetResponse fotoData = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);
        t.ok("FOTOTMPGET", "IANZ", fotoGet, fotoData);
        // Only the first myContent.len bytes of the returned buffer are decoded, the length the
        // field reports.
        assertEquals("ein kleines Foto", new String(((DtaInvFotoGetResp) fotoData.data).data.daten.getByteContent(), 0,
                ((DtaInvFotoGetResp) fotoData.data).data.daten.myContent.len, "UTF-8"));
        // noch ein neues in Gang 001: Nummer aus dem Nummernkreis der Firma, hinter dem Nummernkreis von Gang 002
        ((DtaZaehlListePKey) inum.pKey).gangkey.copyFrom(g1);
        t.ok("GANGGET", "INUM", inum, inumResp);
        String neuNr2 = s(((DtaInvPKey) inumResp.data).nummer);
        // Aisle 002's range ends at 500099, so the company range continues at 500100.
        assertEquals("500100", neuNr2);
        DtaZaehlListe n2 = new DtaZaehlListe();
        n2.pKey.gangkey.copyFrom(g1);
        n2.pKey.nummer.fromExternalString(neuNr2);
        nd.bez.fromExternalString("Stuhl X");
        nd.raum.fromExternalString("R1");
        t.put("INVTMPPUT", "IWRI", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(n2.pKey);
            ((DtaInvTmpData) d).copyFrom(nd);
        });
        n2.data.bezeichnung.fromExternalString("Stuhl X");
        n2.data.neu.fromExternalString("X");
        t.zaehlen(n2, "G1", "R1");
        // Aisle 001 now has two capture records (A rewritten and Stuhl X), and aisle 002 has one
        // (Tisch N).
        assertEquals(2, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());
        assertEquals(1, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g2).count.getContent());
        stat = t.statistik(abi, 3);
        // Aisle 001 now has 4 rows: A, B, E and the new 500100. Three are counted (A, E, 500100),
        // only B is not, and 500100 is the one new item.
        assertEquals(4, stat.get(1).data.anzIG.getContent());
        assertEquals(3, stat.get(1).data.anzCounted.getContent());
        assertEquals(1, stat.get(1).data.anzNotCounted.getContent());
        assertEquals(1, stat.get(1).data.anzNew.getContent());
        assertEquals(3, stat.get(2).data.anzCounted.getContent());
        assertEquals(1, stat.get(2).data.anzNew.getContent());
        assertEquals(1, stat.get(2).data.anzEx.getContent());

        // Räume fertig melden: der Gang wird fertig (Status 2), sobald alle seine Räume es sind
        assertEquals(0, t.count("SYNC", "SHUP", MessageFactory.qryCountReq, abi.manHH));
        t.raumFertig(g1, "R1");
        t.raumFertig(g2, "R2");
        B3MessageGetRequest gget = MessageFactory.newGetReq(MessageFactory.getGangReq);
        gget.pKey.copyFrom(g1);
        B3MessageGetResponse gresp = MessageFactory.newGetResp(MessageFactory.getGangResp);
        t.ok("GANGGET", "IANZ", gget, gresp);
        // Aisle 001 has only R1, so finishing that room alone moves it to status 2.
        assertEquals(2, ((DtaGang) gresp.data).data.status.getContent());
        assertEquals(1, t.count("SYNC", "SHUP", MessageFactory.qryCountReq, abi.manHH));
        B3MessageGetResponse chk = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
        t.ok("GANGGET", "ICHK", gget, chk);
        String pruefsumme = s(((DtaGangChkSum) chk.data).checkSum);
        DtaGang dg = new DtaGang();
        dg.pKey.copyFrom(g1);
        // The checksum the server returns for the aisle must equal the one computed directly from
        // the database for the same aisle key.
        assertEquals(Methods.getKontrollZahl(KaiServerSupport.sql(), dg), pruefsumme);
        // The pattern requires three digits followed by one or more groups of a dash and 1–3
        // digits, for example "123-4-56".
        assertTrue(pruefsumme, pruefsumme.matches("\\d{3}(-\\d{1,3})+"));

        // Zählung beenden: die Ergebnisliste, 10 Nummern je Aufruf
        t.status(abi, 3);
        // Seven numbers enter the result list: 100001 to 100005, 500000 and 500100. At ten per
        // call that is one call, plus the closing call, which makes the 2 below.
        assertEquals(7, t.count("ABISTAT", "ECNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(2, t.schritt("ENDE", abi));
        // Map keys join the inventory number and a three-digit suffix. The test reads aisle rows
        // (001, 002), a 999 row carrying chkfertig, and for 100004 a 000 row that still shows
        // building G2.
        java.util.Map<String, DtaErgListe> erg = t.ergebnisse(abi);
        // A und C: Zählung gleich Soll, vorgeschlagen und fertig; B nicht gefunden (U), E gehört zu keiner
        // Inventur (Soll ignoriert), N neu
        assertEquals("X", s(erg.get("100001/001").data.chkauswahl));
        assertEquals("X", s(erg.get("100001/999").data.chkfertig));
        assertEquals("X", s(erg.get("100003/999").data.chkfertig));
        assertEquals("U", s(erg.get("100002/001").data.chkabgang));
        assertEquals("nicht auffindbar", s(erg.get("100002/001").data.zaehlbemerkung2));
        assertEquals("X", s(erg.get("100004/000").data.chkignore));
        assertEquals("G2", s(erg.get("100004/000").data.gebaeude));
        assertEquals("X", s(erg.get("500000/002").data.neu));
        assertEquals("", s(erg.get("100002/999").data.chkfertig));
        B3MessageQryResponse gruppen = t.qry("ELSTQRY", "IQRH", MessageFactory.qryHElstReq, MessageFactory.qryHElstResp, abi);
        assertEquals(1, gruppen.count.getContent());
        DtaErgListeSKey01 gruppe = (DtaErgListeSKey01) gruppen.getZeile(0);
        assertEquals("100001", s(gruppe.invNummerVon));
        assertEquals("500100", s(gruppe.invNummerBis));
        // One group spans all seven numbers: A and C are finished, which leaves 5 unprocessed. The
        // statistics of the next request match these values (7, 2, 5).
        assertEquals(2, gruppe.fertig.getContent());
        assertEquals(5, gruppe.unbearbeitet.getContent());
        stat = t.statistik(abi, 1);
        assertEquals(7, stat.get(0).data.anzIG.getContent());
        assertEquals(2, stat.get(0).data.anzReady.getContent());
        assertEquals(5, stat.get(0).data.anzNotReady.getContent());

        // Erfassungssatz für B aus Ergebnisliste und Inventar (IANI): Standort aus dem Soll
        tmpGet.pKey.copyFrom(b.pKey);
        // IANI builds B's capture record from the result list and the inventory, so the room is
        // the target R1 although B was never found. Aisle 001 then holds three records.
        t.ok("INVTMPGET", "IANI", tmpGet, tmp);
        assertEquals("Tisch B", s(((DtaInvTmpData) tmp.data).bez));
        assertEquals("R1", s(((DtaInvTmpData) tmp.data).raum));
        assertEquals(3, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g1).count.getContent());

        // Nachbearbeitung: E mit TAKE in diese Inventur holen, dann B, D, E und N je eine Zählung auswählen,
        // das zweite neue ablehnen
        t.put("ELSTPUT", "TAKE", MessageFactory.putElstReq, MessageFactory.putElstResp,
                (k, d) -> ((DtaErgListePKey) k).copyFrom(erg.get("100004/000").pKey));
        assertEquals("", s(t.erg(abi, "100004/000").data.chkignore));
        // TAKE clears the ignore mark on E's 000 row and assigns the inventory row of 100004 to
        // this stocktaking, which the direct count checks.
        assertEquals(1, Inventur.sqlCount("select count(*) from inventar where mandant=? and nummer=? and abinummer=?", t.mandant, "100004", s(abi.abinummer)));
        // Each call picks one counted row of a number against its 999 row. D's picked row carries
        // the disposal mark "A" from the zero quantity.
        t.auswaehlen(erg.get("100002/001"), erg.get("100002/999"));
        t.auswaehlen(erg.get("100004/001"), erg.get("100004/999"));
        t.auswaehlen(erg.get("500000/002"), erg.get("500000/999"));
        assertEquals("A", s(erg.get("100005/002").data.chkabgang));
        t.auswaehlen(erg.get("100005/002"), erg.get("100005/999"));
        DtaErgListe abgelehnt = erg.get("500100/999");
        // Marking the second new item both ignored and finished rejects it. Its capture record
        // then shows up as the one rejected new record from NCNT and IQNE.
        abgelehnt.data.chkignore.fromExternalString("X");
        abgelehnt.data.chkfertig.fromExternalString("X");
        t.put("ELSTPUT", "IUPD", MessageFactory.putElstReq, MessageFactory.putElstResp, (k, d) -> {
            ((DtaErgListePKey) k).copyFrom(abgelehnt.pKey);
            ((DtaErgListeData) d).copyFrom(abgelehnt.data);
        });
        assertEquals(1, t.count("INVTMPQRY", "NCNT", MessageFactory.qryInvTmpNewReq, abi));
        B3MessageQryResponse neuAbgelehnt = t.qry("INVTMPQRY", "IQNE", MessageFactory.qryInvTmpNewReq, MessageFactory.qryInvTmpResp, abi);
        assertEquals(1, neuAbgelehnt.count.getContent());
        assertEquals("Stuhl X", s(((DtaInvTmp) neuAbgelehnt.getZeile(0)).data.bez));
        stat = t.statistik(abi, 1);
        assertEquals(7, stat.get(0).data.anzReady.getContent());
        assertEquals(1, stat.get(0).data.anzUnexplained.getContent());
        assertEquals(1, stat.get(0).data.anzNew.getContent());

        // fertigstellen: die ausgewählten Ergebnisse ins Inventar
        t.status(abi, 4);
        stat = t.statistik(abi, 1);
        assertEquals(7, stat.get(0).data.anzIG.getContent());
        assertEquals(1, stat.get(0).data.anzUnexplained.getContent());
        assertEquals(1, stat.get(0).data.anzNew.getContent());
        assertEquals(1, stat.get(0).data.anzIgnoredNew.getContent());
        assertEquals(0, stat.get(0).data.anzIgnored.getContent());
        assertEquals(1, stat.get(0).data.anzEx.getContent());
        // FCNT counts 6, which is the seven result numbers minus the rejected 500100.
        assertEquals(6, t.count("ABISTAT", "FCNT", MessageFactory.qryAbiStatusReq, abi));
        assertEquals(2, t.schritt("FERT", abi));
        // Six inventory rows: the five seeded items plus the new 500000. The rejected 500100 is
        // not added.
        assertEquals(6, Inventur.sqlCount("select count(*) from inventar where mandant=?", t.mandant));
        DtaInv n1 = t.inventar("500000");
        assertEquals("Tisch N", s(n1.data.bez));
        assertEquals("R2", s(n1.data.raum));
        // The new item takes description and room from its capture record, and its temporary photo
        // becomes an inventarfoto row with history entries.
        assertTrue(n1.data.withFoto.getContent());
        assertEquals(1, Inventur.sqlCount("select count(*) from inventarfoto where mandant=? and nummer=?", t.mandant, "500000"));
        assertTrue(Inventur.sqlCount("select count(*) from historie where mandant=? and nummer=?", t.mandant, "500000") > 0);
        // E was counted in G1/R1 and taken into this stocktaking, so finalization moves it from G2
        // to G1.
        assertEquals("G1", s(t.inventar("100004").data.gebaeude));
        assertEquals("U", s(t.inventar("100002").data.kzAbgang));
        ResultSet fotoRs = KaiServerSupport.sql().executeQuery("select daten from inventarfoto where mandant=? and nummer=?", t.mandant, "100002");
        assertTrue(fotoRs.next());
        // The 40000-byte photo of B must come back byte for byte after B was finalized as "U".
        assertArrayEquals(fotoB, fotoRs.getBytes(1));
        KaiServerSupport.sql().close(fotoRs);
        DtaInv abgang = t.inventar("100005");
        assertEquals("A", s(abgang.data.kzAbgang));
        // The disposal reason names the stocktaking number, and the room stays at the target R2
        // where D was counted.
        assertEquals("Abgang durch Inventur 2612-00001", s(abgang.data.grundabgang));
        assertEquals("R2", s(abgang.data.raum));
        assertTrue(!t.inventar("100001").data.datumLetzteInventur.isContentEmpty());

        // Zähldaten löschen: die Sync-Tabellen des Gangs sind leer, die Inventur bleibt
        assertEquals(1, t.count("SYNC", "SHDN", MessageFactory.qryCountReq, abi.manHH));
        // DELZ empties the count lists, capture records and temporary photos of the aisles, and no
        // inventory row is left assigned to this stocktaking. The stocktaking record itself
        // remains for the status change to 5.
        t.schritt("DELZ", abi);
        assertEquals(0, t.qry("ZLSTQRY", "IQRY", MessageFactory.qryZlstReq, MessageFactory.qryZlstResp, g1).count.getContent());
        assertEquals(0, t.qry("INVTMPQRY", "IQRY", MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp, g2).count.getContent());
        assertEquals(0, t.qry("FOTOTMPQRY", "IQRY", MessageFactory.qryFotoTmpReq, MessageFactory.qryFotoTmpResp, g2).count.getContent());
        assertEquals(0, Inventur.sqlCount("select count(*) from inventar where mandant=? and abinummer=?", t.mandant, s(abi.abinummer)));
        t.status(abi, 5);
        t.statistik(abi, 0);
    }












}
