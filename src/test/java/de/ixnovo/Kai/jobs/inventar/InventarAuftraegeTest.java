/*
 * Runs the inventory jobs end to end on the running server and checks job responses as well as the
 * tables they write. Each test first calls InvJobs.con(), so the seeded tenant exists before any
 * request goes out. Items are created with server-assigned numbers, so each test works on its own
 * records. Inside a test the order matters: items are created, then changed through SQL or a job,
 * and then read back. History, search-field, photo and movement tables are read directly through
 * InvJobs.row.
 */
package de.ixnovo.Kai.jobs.inventar;

import static de.ixnovo.Kai.jobs.inventar.InvJobs.BUCKR;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.MANDANT;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.freifeld;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.man;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelErgebnis;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutData;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import java.util.Arrays;

/**
 * INVGET, INVPUT, INVCHG, INVQRY, INVCHECK, REORG und ANLGET über den gestarteten Server, dazu die
 * Regeln darunter: Prüfung, Umschlüsselung, Formel- und Suchfelder, Historie.
 */
public class InventarAuftraegeTest {

    /**
     * Sends INVGET for one number in BUCKR and asserts the expected rc, so callers can expect
     * either success or a "not found" code.
     */
    private static B3MessageGetResponse invget(B2Connection con, String op, String nummer, int rc) {
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
        man(((DtaInvPKey) req.pKey).manHH, BUCKR);
        ((DtaInvPKey) req.pKey).nummer.fromExternalString(nummer);
        // IANZ and IRFR answer with the full record; every other op, such as ITST or INUM, uses
        // the number-only response.
        B3MessageGetResponse resp = MessageFactory.newGetResp(op.equals("IANZ") || op.equals("IRFR") ? MessageFactory.getInvResp : MessageFactory.getInvNumResp);
        int r = con.anfragen3("INVGET", op, req, resp);
        assertEquals(op + ": " + con.getMessage(), rc, r);
        return resp;
    }

    /**
     * Reads one item and requires rc 0.
     */
    private static DtaInv lesen(B2Connection con, String nummer) {
        return (DtaInv) invget(con, "IANZ", nummer, 0).data;
    }

    /**
     * Numbers come back padded; trimming gives forms that can be parsed and compared, such as
     * "980012".
     */
    private static String nr(DtaInv inv) {
        return inv.pKey.nummer.toString().trim();
    }

    /** INVPUT/IWRT mit leerer Nummer zieht die nächste Nummer; INVGET liest (IANZ, IANF), prüft (ITST) und nummeriert (INUM) */
    @Test
    public void anlegenUndLesen() throws Exception {
        // An empty number makes the server draw the next one, so a and b get consecutive numbers.
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Tisch A", "FS-A");
        DtaInv b = InvJobs.neu(con, "", "Tisch B");
        assertEquals(Integer.parseInt(nr(a)) + 1, Integer.parseInt(nr(b)));
        assertEquals("Tisch A", lesen(con, nr(a)).data.bez.toString().trim());
        assertEquals("FS-A", lesen(con, nr(a)).data.fremdschluessel.toString().trim());
        invget(con, "ITST", nr(b), 0);
        // 979999 is never created here, so both the existence check and the read return 1.
        invget(con, "ITST", "979999", 1);
        invget(con, "IANZ", "979999", 1);
        // INUM only reports the next number; it must lie above b, the last one drawn.
        String next = ((DtaInvPKey) invget(con, "INUM", "", 0).data).nummer.toString().trim();
        assertTrue(next, Integer.parseInt(next) > Integer.parseInt(nr(b)));

        // IANF finds the item through its foreign key "FS-A" instead of its number.
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvFremdReq);
        man(((DtaInvFremdSKey) req.pKey).manHH, BUCKR);
        ((DtaInvFremdSKey) req.pKey).fremdschluessel.fromExternalString("FS-A");
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvFremdResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("INVGET", "IANF", req, resp));
        assertEquals(nr(a), nr((DtaInv) resp.data));

        // IRFR: der Benutzer hat p_online 2, das Gut wird reorganisiert: das Formelfeld folgt der geänderten Bezeichnung, mit Historie
        KaiServerSupport.sql().executeUpdate("update inventar set bezeichnung=? where mandant=? and nummer=?", "Tisch C", MANDANT, b.pKey.nummer.getContent());
        // The pause gives the next history row a later timestamp, so ordering by zeitstempel desc
        // picks it and not the creation entry.
        Thread.sleep(20);
        // The bez was changed only in the table; IRFR recomputes KURZ from it ("Tisch C/R1") and
        // stores it, as the second read shows.
        assertEquals("Tisch C/R1", freifeld(((DtaInv) invget(con, "IRFR", nr(b), 0).data).data, "KURZ"));
        assertEquals("Tisch C/R1", freifeld(lesen(con, nr(b)).data, "KURZ"));
        assertEquals("Inventargut geändert|+", row("select text1, text2 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, b.pKey.nummer.getContent()));
    }

    /** Prüfungen: leere Pflichtfelder (1), fehlende Stammdaten (1), doppelte Nummer (96), Buchungskreis 0000 (96) */
    @Test
    public void pruefungen() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInvPKey key = new DtaInvPKey();
        man(key.manHH, BUCKR);
        DtaInvData data = new DtaInvData();
        InvJobs.tisch(data, "Regal");
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
        // CHCK validates without writing; the unchanged table row passes with rc 0 as a baseline.
        assertEquals(con.getMessage(), 0, InvJobs.invput(con, "CHCK", key, data, resp));

        // Pflicht-Freifeld SERIE leer
        data.freeItemsData.fromExternalString("");
        // Empty free-field data drops SERIE; the rc is 1, and fiNameWithError names the field that
        // failed.
        assertEquals(1, InvJobs.invput(con, "CHCK", key, data, resp));
        assertEquals("Freifeld \"Seriennummer\" muss gefüllt werden.", con.getMessage());
        assertEquals("SERIE", ((DtaInv) resp.data).data.fiNameWithError.toString().trim());
        // IWRT runs the same check and refuses the write with the same message.
        assertEquals(1, InvJobs.invput(con, "IWRT", key, data, resp));
        assertEquals("Freifeld \"Seriennummer\" muss gefüllt werden.", con.getMessage());

        // Bezeichnung leer, Raum unbekannt, Menge 0
        InvJobs.tisch(data, "");
        // tisch with an empty bez resets all other fields, so only the description is invalid.
        assertEquals(1, InvJobs.invput(con, "IWRT", key, data, resp));
        assertEquals("Bezeichnung erforderlich.", con.getMessage());
        InvJobs.tisch(data, "Regal");
        data.raum.fromExternalString("R9");
        assertEquals(1, InvJobs.invput(con, "IWRT", key, data, resp));
        // The regex reduces the message to "R9" only if the message contains " R9 "; otherwise the
        // text stays whole and the assertion fails.
        assertEquals("R9", con.getMessage().replaceAll(".* (R9) .*", "$1"));
        InvJobs.tisch(data, "Regal");
        data.menge.fromExternalString("0");
        assertEquals(1, InvJobs.invput(con, "IWRT", key, data, resp));
        assertEquals("Menge erforderlich.", con.getMessage());

        // doppelte Nummer im selben Buchungskreis
        DtaInv vorhanden = InvJobs.neu(con, "", "Regal");
        // The number of an existing item in the same booking circle leads to rc 96.
        key.nummer.fromExternalString(nr(vorhanden));
        InvJobs.tisch(data, "Regal 2");
        int rc = InvJobs.invput(con, "IWRT", key, data, resp);
        assertEquals(con.getMessage(), 96, rc);
        assertEquals("Inventar " + nr(vorhanden) + " ist bereits vorhanden.", con.getMessage());

        // Musternummern gelten je Buchungskreis
        rc = InvJobs.muster(con, BUCKR, "98.", "", resp);
        // The number that the server assigned to the pattern is read back from the response.
        assertEquals(con.getMessage(), 0, rc);
        String muster = nr((DtaInv) resp.data);
        // Writing the same pattern number again in BUCKR is refused with 96.
        assertEquals(96, InvJobs.muster(con, BUCKR, muster, "", resp));
        assertEquals("Muster " + muster + " ist bereits vorhanden.", con.getMessage());
        // The same number in booking circle "0002" is accepted, so pattern numbers are unique per
        // booking circle.
        rc = InvJobs.muster(con, "0002", muster, "", resp);
        assertEquals(con.getMessage(), 0, rc);

        // im Buchungskreis 0000 keine Inventargüter
        key.manHH.haushalt.fromExternalString("0000");
        // With booking circle "0000" and an empty number, the write is refused with 96.
        key.nummer.fromExternalString("");
        assertEquals(96, InvJobs.invput(con, "IWRT", key, data, resp));
    }

    /** Formelfeld KURZ (@BEZ + "/" + @STANDORT3) und die Suchfelder folgen Anlage und Änderung; IUPD schreibt Historie mit Details */
    @Test
    public void formelSuchfelderUndHistorie() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Stuhl");
        // The IWRT response already carries the computed KURZ, and the stored record has the same
        // value.
        assertEquals("Stuhl/R1", freifeld(a.data, "KURZ"));
        assertEquals("Stuhl/R1", freifeld(lesen(con, nr(a)).data, "KURZ"));
        // suchfeld1 mirrors SERIE and suchfeld2 mirrors KURZ, following the suchfeldnr values in
        // the seed data.
        assertEquals("SN-Stuhl|Stuhl/R1", row("select suchfeld1, suchfeld2 from suchfelder where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));
        assertEquals("Inventargut angelegt", row("select text1 from historie where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));

        DtaInv gelesen = lesen(con, nr(a));
        // Moving the item to R2 should change KURZ, since the formula ends with the room.
        gelesen.data.raum.fromExternalString("R2");
        gelesen.data.historyComment.fromExternalString("Umzug");
        // A later timestamp for the IUPD history row makes it the newest when the rows are sorted
        // below.
        Thread.sleep(20);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
        assertEquals(con.getMessage(), 0, InvJobs.invput(con, "IUPD", gelesen.pKey, gelesen.data, resp));
        assertEquals("Stuhl/R2", freifeld(lesen(con, nr(a)).data, "KURZ"));
        assertEquals("SN-Stuhl|Stuhl/R2", row("select suchfeld1, suchfeld2 from suchfelder where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));
        // IUPD adds the history comment in parentheses after the standard text.
        assertEquals("Inventargut geändert (Umzug)|+", row("select text1, text2 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, a.pKey.nummer.getContent()));
        String details = row("select count(*) from hisdetail where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent());
        // At least one field-level detail row must exist for the change.
        assertTrue(details, Integer.parseInt(details) >= 1);

        // IUPD einer unbekannten Nummer: 97
        gelesen.pKey.nummer.fromExternalString("979998");
        // Updating a number that was never created returns 97.
        assertEquals(97, InvJobs.invput(con, "IUPD", gelesen.pKey, gelesen.data, resp));
    }

    /** ISUP (Sammeländerung), ISTS (nur Prüfung), IDEL löscht Gut samt Suchfeldern und Historie */
    @Test
    public void sammelaenderungUndLoeschen() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Schrank");
        DtaInv neu = lesen(con, nr(a));
        neu.data.raum.fromExternalString("R2");
        neu.data.historyComment.fromExternalString(BUCKR);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
        // ISUP writes the move to R2; the history text asserted after it is the fixed
        // "Sammeländerung" form.
        assertEquals(con.getMessage(), 0, InvJobs.invput(con, "ISUP", neu.pKey, neu.data, resp));
        assertEquals("R2", lesen(con, nr(a)).data.raum.toString().trim());
        assertEquals("Inventargut geändert (Sammeländerung)", row("select text1 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, a.pKey.nummer.getContent()));

        // ISTS prüft nur; IDEL eines Gutes in laufender Inventur: 90
        neu = lesen(con, nr(a));
        neu.data.historyComment.fromExternalString(BUCKR);
        // ISTS validates the same data but is only asserted to return 0.
        assertEquals(con.getMessage(), 0, InvJobs.invput(con, "ISTS", neu.pKey, neu.data, resp));
        // Data that names an inventory (abinummer INV9) makes IDEL refuse the deletion with 90.
        DtaInvData inInventur = new DtaInvData();
        inInventur.abinummer.fromExternalString("INV9");
        assertEquals(90, InvJobs.invput(con, "IDEL", a.pKey, inInventur, resp));
        // With empty data the delete goes through and the message names the item.
        assertEquals(con.getMessage(), 0, InvJobs.invput(con, "IDEL", a.pKey, new DtaInvData(), resp));
        assertEquals("Inventargut " + nr(a) + " gelöscht.", con.getMessage());
        // After deletion the item, its history and its search-field rows are all gone; row returns
        // null for the empty queries.
        invget(con, "ITST", nr(a), 1);
        assertNull(row("select * from historie where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));
        assertNull(row("select * from suchfelder where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));
        // Deleting the same number a second time returns 99.
        assertEquals(99, InvJobs.invput(con, "IDEL", a.pKey, new DtaInvData(), resp));
    }

    /** IWSE/IWSF legen eine Liste an (IWSF zählt leere Nummern hoch, ein Fehler verwirft die ganze Liste); IWRS legt aus einer hochgeladenen Datei an */
    @Test
    public void listenUndDateiAnlage() throws Exception {
        B2Connection con = InvJobs.con();
        // The next free number serves as the explicit number of the first list row.
        String start = ((DtaInvPKey) invget(con, "INUM", "", 0).data).nummer.toString().trim();
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
        // A two-row request: row 0 has a fixed number, row 1 an empty one.
        req.count.setContent(2);
        for (int i = 0; i < 2; i++) {
            man(((DtaInvPKey) req.getPKeyZeile(i)).manHH, BUCKR);
            ((DtaInvPKey) req.getPKeyZeile(i)).nummer.fromExternalString(i == 0 ? start : "");
            InvJobs.tisch((DtaInvData) req.getDataZeile(i), "Liste " + i);
        }
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
        // IWSF: eine leere Nummer folgt der vorigen; IWSE nähme hinter einer vorgegebenen Nummer keine leere an
        int rc = con.anfragen3("INVPUT", "IWSE", req, resp);
        assertEquals(1, rc);
        DtaInvSammelErgebnis zweiteErgebnis = (DtaInvSammelErgebnis) ((DtaInvSammelPutResponse) resp.data).ergebnisse.getItemByFieldName("ergebnis1");
        assertEquals("Inventarnummer erforderlich.", zweiteErgebnis.message.toString().trim());
        // Even row 0 was not written, so a single error discards the whole list.
        invget(con, "ITST", start, 1);
        resp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
        // IWSF counts on from the previous row. With start 000041, row 1 gets 000042, which
        // letzteNummer reports.
        rc = con.anfragen3("INVPUT", "IWSF", req, resp);
        assertEquals(con.getMessage(), 0, rc);
        // Format the number as six digits with leading zeros so it matches the stored form.
        String zweite = String.format("%06d", Integer.parseInt(start) + 1);
        assertEquals(zweite, ((DtaInvSammelPutResponse) resp.data).letzteNummer.toString().trim());
        assertEquals("Liste 1", lesen(con, zweite).data.bez.toString().trim());

        // IWRS: DtaInvSammelPutData als Datei, in einem Block hochgeladen
        DtaInvSammelPutData daten = new DtaInvSammelPutData();
        // The file content is one serialized DtaInvSammelPutData holding a standard table row.
        InvJobs.tisch(daten.dtaInvData, "Datei");
        B2ByteBuffer buf = new B2ByteBuffer();
        daten.schreibDich(buf);
        B3MessagePutRequest up = KaiServerSupport.putReq(MessageFactory.putInvSammelReq);
        DtaInvSammelPKey sKey = (DtaInvSammelPKey) up.getPKeyZeile(0);
        man(sKey.manHH, BUCKR);
        // Two entries with empty numbers and their own foreign keys make IWRS create two items.
        sKey.nummern.add("", "FS-D1");
        sKey.nummern.add("", "FS-D2");
        sKey.fortlaufend.setContent(true);
        ((DtaInvSammelPutRequest) up.getDataZeile(0)).daten.setByteContent(Arrays.copyOf(buf.buf, buf.len));
        resp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("INVPUT", "IWRS", up, resp));
        // The last item carries the second foreign key, and the number just before it holds the
        // first item from the same file.
        String letzte = ((DtaInvSammelPutResponse) resp.data).letzteNummer.toString().trim();
        assertEquals("FS-D2", lesen(con, letzte).data.fremdschluessel.toString().trim());
        assertEquals("Datei", lesen(con, String.format("%06d", Integer.parseInt(letzte) - 1)).data.bez.toString().trim());
    }

    /** INVCHG/ICHG: neue Nummer; Historie, Foto, Bewegungen und Fremdschlüssel ziehen mit, Historie "Schlüsseländerung" */
    @Test
    public void umschluesseln() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Lampe", "FS-L");
        // Foto und Bewegung ziehen mit um
        B3MessagePutRequest foto = KaiServerSupport.putReq(MessageFactory.putFotoReq);
        // The photo is stored under the old number so that the key change can be seen moving it
        // along.
        foto.getPKeyZeile(0).copyFrom(a.pKey);
        ((DtaInvFotoPutReq) foto.getDataZeile(0)).dtaInvFoto.data.daten.setByteContent(new byte[] { 4, 5, 6 });
        assertEquals(con.getMessage(), 0, con.anfragen3("FOTOPUT", "IPUT", foto, MessageFactory.newPutResp(MessageFactory.putFotoResp)));
        // A movement row in the BEW rubric is inserted directly under the old number.
        KaiServerSupport.sql().executeUpdate("insert into bewegungen (mandant, haushalt, nummer, rubrik, lfdnr) values (?, ?, ?, ?, ?)", MANDANT, BUCKR, a.pKey.nummer.getContent(), "BEW", 1);
        // The pKey row holds the current number, and the data row holds the new number 970001.
        B3MessagePutRequest req = KaiServerSupport.putReq(MessageFactory.putInvChgReq);
        req.getPKeyZeile(0).copyFrom(a.pKey);
        ((DtaInvPKey) req.getDataZeile(0)).nummer.fromExternalString("970001");
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvChgResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("INVCHG", "ICHG", req, resp));
        assertEquals("970001", ((DtaInvPKey) resp.data).nummer.toString().trim());
        // The old number no longer exists after ICHG, while the foreign key is read under the new
        // one.
        invget(con, "ITST", nr(a), 1);
        assertEquals("FS-L", lesen(con, "970001").data.fremdschluessel.toString().trim());
        // Three history rows are counted under the new number, the newest being the key-change
        // entry.
        assertEquals("3", row("select count(*) from historie where mandant=? and nummer=?", MANDANT, "970001"));
        assertEquals("970001", row("select nummer from inventarfoto where mandant=? and nummer=?", MANDANT, "970001"));
        // The movement row counts under 970001 and none remains under the old number.
        assertEquals("1", row("select count(*) from bewegungen where mandant=? and nummer=?", MANDANT, "970001"));
        assertNull(row("select nummer from bewegungen where mandant=? and nummer=?", MANDANT, a.pKey.nummer.getContent()));
        assertEquals("Inventargut geändert (Schlüsseländerung)|+", row("select text1, text2 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, "970001"));
        // The detail row records old and new number as old and new value.
        assertEquals(a.pKey.nummer.getContent().trim() + "|970001", row("select oldvalue, newvalue from hisdetail where mandant=? and nummer=?", MANDANT, "970001"));

        // die alte Nummer gibt es nicht mehr
        assertEquals(99, con.anfragen3("INVCHG", "ICHG", req, resp));
    }

    /** INVQRY IQRY/CNT mit Where-Klausel; REORG RINV über den Buchungskreis; INVCHECK einer Inventur ohne Listen */
    @Test
    public void abfragenReorgUndCheck() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Abfrage 1");
        DtaInv b = InvJobs.neu(con, "", "Abfrage 2");
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryInvReq);
        DtaInvSKey01 sKey = (DtaInvSKey01) qry.sKey;
        man(sKey.manHH, BUCKR);
        // The where fragment is appended to the server's query and uses the alias i, which IQRY
        // gives the item table.
        sKey.whereKlausel.fromExternalString(" and i.bezeichnung like 'Abfrage%'");
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("INVQRY", "IQRY", qry, resp));
        // Both items match, returned in the order they were created.
        assertEquals(2, resp.count.getContent());
        assertEquals(nr(a), nr((DtaInv) resp.getZeile(0)));
        assertEquals(nr(b), nr((DtaInv) resp.getZeile(1)));
        B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        // CNT takes the same request and returns only the number of matches.
        assertEquals(con.getMessage(), 0, con.anfragen3("INVQRY", "CNT", qry, cnt));
        assertEquals(2, ((DtaCountData) cnt.getZeile(0)).count.getContent());

        // REORG: die Formelfelder werden neu gerechnet
        KaiServerSupport.sql().executeUpdate("update inventar set bezeichnung=? where mandant=? and nummer=?", "Abfrage 1 neu", MANDANT, a.pKey.nummer.getContent());
        // REORG liest inventar_view ohne Alias
        sKey.whereKlausel.fromExternalString(" and bezeichnung like 'Abfrage%'");
        // REORG gets the same request but with a fragment without alias, and answers with a count
        // response.
        B3MessageQryResponse r = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("REORG", "RINV", qry, r));
        // Two items were processed; KURZ of item a now follows the description changed through
        // SQL.
        assertEquals(2, ((DtaCountData) r.getZeile(0)).count.getContent());
        assertEquals("Abfrage 1 neu/R1", freifeld(lesen(con, nr(a)).data, "KURZ"));
        assertEquals("Inventargut geändert (Reorg)", row("select text1 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, a.pKey.nummer.getContent()).replaceAll("\\|.*", ""));
        // RCNC and REND on the same request must both return rc 0.
        assertEquals(0, con.anfragen3("REORG", "RCNC", qry, r));
        assertEquals(0, con.anfragen3("REORG", "REND", qry, r));

        B3MessageGetRequest chk = MessageFactory.newGetReq(MessageFactory.getInvCheckReq);
        man(((DtaAbiStammPKey) chk.pKey).manHH, BUCKR);
        ((DtaAbiStammPKey) chk.pKey).abinummer.fromExternalString("INV1");
        B3MessageGetResponse chkResp = MessageFactory.newGetResp(MessageFactory.getInvCheckResp);
        // With no item carrying abinummer INV1 in BUCKR the check returns 0; once b carries it,
        // the check returns 5.
        assertEquals(con.getMessage(), 0, con.anfragen3("INVCHECK", "IGET", chk, chkResp));
        KaiServerSupport.sql().executeUpdate("update inventar set abinummer=? where mandant=? and nummer=?", "INV1", MANDANT, b.pKey.nummer.getContent());
        assertEquals(con.getMessage(), 5, con.anfragen3("INVCHECK", "IGET", chk, chkResp));
    }

    /** ANLGET/INUM: nächste freie Anlagennummer im Nummernkreis aus den configParams */
    @Test
    public void anlagenNummer() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Anlage");
        // The item gets an asset key 1000000017 under applid SAP1, directly in the table.
        KaiServerSupport.sql().executeUpdate("update inventar set aapplid=?, anlkey=? where mandant=? and nummer=?", "SAP1", "1000000017", MANDANT, a.pKey.nummer.getContent());
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlReq);
        // The key is filled as a generic group, with items registered by field name.
        B3DataGroupItem k = (B3DataGroupItem) req.pKey;
        B2DataElementStringItem config = new B2DataElementStringItem(1000);
        // Compressed key=value lines set the number range from 1000000000 to 1999999999.
        config.fromExternalString(B2Utils.compress("anlNumKreisStart=1000000000\nanlNumKreisEnde=1999999999\n"));
        k.registerItem("configParams", config);
        DtaMandantPKey manHH = new DtaMandantPKey();
        man(manHH, BUCKR);
        k.registerItem("manHH", manHH);
        B2DataElementStringItem applid = new B2DataElementStringItem(4);
        applid.fromExternalString("SAP1");
        k.registerItem("applid", applid);
        B2DataElementStringItem incName = new B2DataElementStringItem(20);
        incName.fromExternalString("anln1");
        k.registerItem("incKeyPartFieldName", incName);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getAnlResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("ANLGET", "INUM", req, resp));
        // The highest asset key in the range is 1000000017, so the next free one is 1000000018.
        assertEquals("1000000018", resp.data.getItemByFieldName("anlkey").toString().trim());
    }
}
