/*
 * Sets up a fresh mandant with master data and wraps server transactions, so inventory tests read
 * as short steps. The constructor writes the mandant by SQL, then creates buildings, floors,
 * rooms, main and sub types and the unit. Floors come after buildings and rooms after floors
 * because each key embeds its parent's key, and the sub type embeds the main type key. run sends a
 * one-row PUT and returns its rc; put, ok, qry and count build on it and assert rc 0. Workflow
 * helpers such as gestartet chain Inventur creation, area plan, ABISTAT steps, status changes,
 * Gang and rooms, while schritt and ergebnisse page with the token each reply returns.
 */
package de.ixnovo.Kai.jobs.inventur;

import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.sql.ResultSet;

/**
 * Gemeinsames der Inventur-Tests auf dem gestarteten Server (KaiServerSupport): je Test ein eigener
 * Mandant (Mandant, Buchungskreise und Rechte mit SQL, dafür gibt es keinen Auftrag) mit Gebäude G1
 * (Etage E1, Räume R1 und R2), Gebäude G2 (E1/R9), Haupt-/Untertyp 001/01 und Mengeneinheit ST über
 * GEBPUT, ETAPUT, RAUPUT, HTYPUT, UTYPUT, MENPUT. Der Benutzer braucht im Mandanten einen eigenen
 * Benutzersatz (die Rechteprüfung für Inventargüter sucht ihn dort). Inventarnummern: NumericPattern06.
 */
final class Inventur {
    /**
     * Buchungskreis used for inventory items, Inventur keys and INVGET. The master data in the
     * constructor uses "0000" instead.
     */
    static final String BUCKR = "0001";

    /**
     * Every key filled through man carries this mandant, so a test's data stays within its own
     * mandant.
     */
    final String mandant;
    /**
     * One connection serves every request, so getMessage supplies the last server message for
     * failure texts.
     */
    final B2Connection con;

    /** legt Mandant und Stammdaten an */
    Inventur(String mandant) throws Exception {
        this.mandant = mandant;
        con = KaiServerSupport.connection();
        // The mandant and its rights are written by SQL before any PUT, because the PUTs below
        // address this mandant.
        KaiServerSupport.mandant(KaiServerSupport.sql(), mandant, "Inventur-Tests", "-", 3, "0000", "Stammdaten", BUCKR, "Verwaltung");
        put("GEBPUT", "IWRT", MessageFactory.putGebReq, MessageFactory.putGebResp, (k, d) -> {
            man(((DtaGebaeudePKey) k).manHH, "0000");
            ((DtaGebaeudePKey) k).gebaeude.fromExternalString("G1");
            ((DtaGebaeudeData) d).bezeichnung.fromExternalString("Hauptgebäude");
        });
        put("GEBPUT", "IWRT", MessageFactory.putGebReq, MessageFactory.putGebResp, (k, d) -> {
            man(((DtaGebaeudePKey) k).manHH, "0000");
            ((DtaGebaeudePKey) k).gebaeude.fromExternalString("G2");
            ((DtaGebaeudeData) d).bezeichnung.fromExternalString("Lager");
        });
        // Floor E1 is created in both buildings, after both buildings exist.
        for (String geb : new String[] { "G1", "G2" })
            put("ETAPUT", "IWRT", MessageFactory.putEtaReq, MessageFactory.putEtaResp, (k, d) -> {
                man(((DtaEtagePKey) k).gebaeudeKey.manHH, "0000");
                ((DtaEtagePKey) k).gebaeudeKey.gebaeude.fromExternalString(geb);
                ((DtaEtagePKey) k).etage.fromExternalString("E1");
                ((DtaEtageData) d).bezeichnung.fromExternalString("Erdgeschoss");
            });
        // Each location string is split at index 2. For example, "G2R9" gives building "G2" and
        // room "R9", always on floor E1.
        for (String ort : new String[] { "G1R1", "G1R2", "G2R9" })
            put("RAUPUT", "IWRT", MessageFactory.putRauReq, MessageFactory.putRauResp, (k, d) -> {
                man(((DtaRaumPKey) k).etageKey.gebaeudeKey.manHH, "0000");
                ((DtaRaumPKey) k).etageKey.gebaeudeKey.gebaeude.fromExternalString(ort.substring(0, 2));
                ((DtaRaumPKey) k).etageKey.etage.fromExternalString("E1");
                ((DtaRaumPKey) k).raum.fromExternalString(ort.substring(2));
                ((DtaRaumData) d).bezeichnung.fromExternalString("Raum " + ort);
            });
        put("HTYPUT", "IWRT", MessageFactory.putHTypeReq, MessageFactory.putHTypeResp, (k, d) -> {
            man(((DtaHTypePKey) k).manHH, "0000");
            ((DtaHTypePKey) k).haupttyp.fromExternalString("001");
            ((DtaHTypeData) d).bezeichnung.fromExternalString("Möbel");
        });
        put("UTYPUT", "IWRT", MessageFactory.putUTypeReq, MessageFactory.putUTypeResp, (k, d) -> {
            man(((DtaUTypePKey) k).hauptTypeKey.manHH, "0000");
            ((DtaUTypePKey) k).hauptTypeKey.haupttyp.fromExternalString("001");
            ((DtaUTypePKey) k).untertyp.fromExternalString("01");
            ((DtaUTypeData) d).bezeichnung.fromExternalString("Tische");
        });
        put("MENPUT", "IWRT", MessageFactory.putMenReq, MessageFactory.putMenResp, (k, d) -> {
            man(((DtaMengenEinheitPKey) k).manHH, "0000");
            ((DtaMengenEinheitPKey) k).einheit.fromExternalString("ST");
            ((DtaMengenEinheitData) d).bezeichnung.fromExternalString("Stück");
        });
    }

    /**
     * Writes this instance's mandant and the given Buchungskreis into a key.
     */
    void man(DtaMandantPKey manHH, String buckr) {
        manHH.mandant.fromExternalString(mandant);
        manHH.haushalt.fromExternalString(buckr);
    }

    /** Schlüssel einer Inventur dieses Mandanten */
    DtaAbiStammPKey abi(String abinummer) {
        // Uses BUCKR, matching the Buchungskreis of neueInventur.
        DtaAbiStammPKey k = new DtaAbiStammPKey();
        man(k.manHH, BUCKR);
        k.abinummer.fromExternalString(abinummer);
        return k;
    }

    /** ein PUT mit einer Zeile; gibt den rc zurück */
    int run(String tran, String op, B3MessagePutRequest vorlage, B3MessagePutResponse resp, KaiServerSupport.Fill fill) {
        // Builds a one-row request from the template and fill, and returns the rc unchecked, so
        // callers can expect failure codes.
        return con.anfragen3(tran, op, KaiServerSupport.putReq(vorlage, fill), resp);
    }

    /** ein PUT mit einer Zeile, das mit rc 0 enden muss */
    B3MessagePutResponse put(String tran, String op, B3MessagePutRequest vorlage, B3MessagePutResponse respVorlage, KaiServerSupport.Fill fill) {
        // Returns the response so callers can read what the server sent back, such as the
        // completed key of a new Inventur.
        B3MessagePutResponse resp = MessageFactory.newPutResp(respVorlage);
        ok(tran, op, run(tran, op, vorlage, resp, fill));
        return resp;
    }

    void ok(String tran, String op, int rc) {
        // The failure text names transaction, operation and the server message, for example
        // "GEBPUT/IWRT: " followed by the message.
        assertEquals(tran + "/" + op + ": " + con.getMessage(), 0, rc);
    }

    void ok(String tran, String op, B2DataGroupItem req, B2DataGroupItem resp) {
        ok(tran, op, con.anfragen3(tran, op, req, resp));
    }

    /** Abfrage (eine Seite) mit dem Suchschlüssel key */
    B3MessageQryResponse qry(String tran, String op, B3MessageQryRequest vorlage, B3MessageQryResponse respVorlage, Object key) {
        // Reads only the first page, because no token is set.
        B3MessageQryRequest req = MessageFactory.newQryReq(vorlage);
        req.sKey.copyFrom((B2DataItem) key);
        B3MessageQryResponse resp = MessageFactory.newQryResp(respVorlage);
        ok(tran, op, req, resp);
        return resp;
    }

    /** Zählabfrage (DtaCountData) */
    int count(String tran, String op, B3MessageQryRequest vorlage, Object key) {
        B3MessageQryResponse resp = qry(tran, op, vorlage, MessageFactory.qryCountResp, key);
        // resp.count is the number of returned rows. With no rows the result is 0; otherwise it is
        // the count field of the first row, so one row holding 12 gives 12.
        return resp.count.getContent() == 0 ? 0 : ((DtaCountData) resp.getZeile(0)).count.getContent();
    }

    /**
     * ABISTAT-Schritt: so oft mit dem zurückgegebenen Token aufrufen, bis count 0 meldet; gibt die
     * Zahl der Aufrufe zurück
     */
    int schritt(String op, DtaAbiStammPKey abi) {
        // Starts with an empty token and sends back the token from each reply.
        String token = "";
        // n counts the calls made. If the first reply already reports 0, the result is 1; after 99
        // replies with rows, the method throws.
        for (int n = 1; n < 100; n++) {
            B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAbiStatusReq);
            req.sKey.copyFrom(abi);
            req.token.setContent(token);
            B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            ok("ABISTAT", op, req, resp);
            if (resp.count.getContent() == 0)
                return n;
            token = resp.token.getContent();
        }
        throw new AssertionError("ABISTAT/" + op + " endet nicht");
    }

    /** legt ein Inventargut an (INVPUT IWRT) */
    DtaInv inventar(String nummer, String bez, String geb, String raum) {
        // The item gets type 001/01, floor E1, quantity 1 ST and a blank kzAbgang. Building and
        // room must come from the constructor, for example G1 and R1.
        B3MessagePutResponse resp = put("INVPUT", "IWRT", MessageFactory.putInvReq, MessageFactory.putInvResp, (k, d) -> {
            man(((DtaInvPKey) k).manHH, BUCKR);
            ((DtaInvPKey) k).nummer.fromExternalString(nummer);
            DtaInvData data = (DtaInvData) d;
            data.bez.fromExternalString(bez);
            data.hauptTyp.fromExternalString("001");
            data.unterTyp.fromExternalString("01");
            data.gebaeude.fromExternalString(geb);
            data.etage.fromExternalString("E1");
            data.raum.fromExternalString(raum);
            data.menge.fromExternalString("1");
            data.einheit.fromExternalString("ST");
            data.kzAbgang.fromExternalString(" ");
        });
        return (DtaInv) resp.data;
    }

    /** ABIPUT IWRT: neue Inventur, Nummer mit den ersten vier Zeichen 2612 */
    DtaAbiStammPKey neueInventur(String bez) {
        // Only the first four characters of the number are sent; the complete key is taken from
        // the response.
        B3MessagePutResponse resp = put("ABIPUT", "IWRT", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> {
            man(((DtaAbiStammPKey) k).manHH, Inventur.BUCKR);
            ((DtaAbiStammPKey) k).abinummer.fromExternalString("2612");
            ((DtaAbiStammData) d).bezeichnung.fromExternalString(bez);
        });
        return ((DtaAbiStamm) resp.data).pKey;
    }

    /** ABBPUT IWRT; erwartet rc */
    int sachplan(DtaAbiStammPKey abi, String geb, String etage, int rc) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        // The area plan refers to the Inventur key. gestartet passes an empty etage.
        int r = run("ABBPUT", "IWRT", MessageFactory.putAbiBereichReq, resp, (k, d) -> {
            ((DtaAbiBereichPKey) k).abistammPKey.copyFrom(abi);
            ((DtaAbiBereichData) d).gebaeude.fromExternalString(geb);
            ((DtaAbiBereichData) d).etage.fromExternalString(etage);
        });
        // The expected rc is compared directly, so a test can require a failure code here.
        assertEquals(con.getMessage(), rc, r);
        return r;
    }

    /** Statuswechsel mit ABIPUT IUPS */
    void status(DtaAbiStammPKey abi, int status) {
        // The current record is read first, so the IUPS update sends all existing fields with only
        // the status changed.
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
        get.pKey.copyFrom(abi);
        B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
        ok("ABIGET", "IANZ", get, abiResp);
        DtaAbiStamm a = (DtaAbiStamm) abiResp.data;
        put("ABIPUT", "IUPS", MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, (k, d) -> {
            ((DtaAbiStammPKey) k).copyFrom(a.pKey);
            ((DtaAbiStammData) d).copyFrom(a.data);
            ((DtaAbiStammData) d).status.setContent(status);
        });
        // The record is read again with the same request and response to confirm the stored
        // status.
        ok("ABIGET", "IANZ", get, abiResp);
        assertEquals(status, ((DtaAbiStamm) abiResp.data).data.status.getContent());
    }

    /** STATQRY IQRY: die Zeilen der Statistik */
    java.util.List<DtaInvStatistik> statistik(DtaAbiStammPKey abi, int zeilen) {
        DtaInvStatistikPKey k = new DtaInvStatistikPKey();
        k.manHH.copyFrom(abi.manHH);
        k.abinummer.copyFrom(abi.abinummer);
        // The key is built from the manHH and abinummer of the Inventur.
        B3MessageQryResponse resp = qry("STATQRY", "IQRY", MessageFactory.qryInvStatistikReq, MessageFactory.getInvStatistikResp, k);
        // The row count is asserted before reading, so getZeile stays within the returned rows.
        assertEquals(zeilen, resp.count.getContent());
        java.util.List<DtaInvStatistik> l = new java.util.ArrayList<>();
        for (int i = 0; i < zeilen; i++)
            l.add((DtaInvStatistik) resp.getZeile(i));
        return l;
    }

    /** GANGPUT IWRT mit Nummernkreis; erwartet rc */
    DtaGangPKey gang(DtaAbiStammPKey abi, String von, String bis, int rc) {
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGangResp);
        // von and bis set the number range; gestartet passes empty strings for both.
        int r = run("GANGPUT", "IWRT", MessageFactory.putGangReq, resp, (k, d) -> {
            ((DtaGangPKey) k).abikey.copyFrom(abi);
            ((DtaGangData) d).ansager.fromExternalString("Zähler");
            ((DtaGangData) d).numvon.fromExternalString(von);
            ((DtaGangData) d).numbis.fromExternalString(bis);
        });
        assertEquals(con.getMessage(), rc, r);
        // The Gang key is read from the response after the rc check.
        return ((DtaGang) resp.data).pKey;
    }

    /** RLSTPUT IWRT: ein Raum in die Raumliste eines Gangs */
    void raum(DtaGangPKey gang, String geb, String raum) {
        put("RLSTPUT", "IWRT", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> {
            ((DtaRaumListePKey) k).gangkey.copyFrom(gang);
            ((DtaRaumListePKey) k).gebaeude.fromExternalString(geb);
            ((DtaRaumListePKey) k).etage.fromExternalString("E1");
            ((DtaRaumListePKey) k).raum.fromExternalString(raum);
        });
    }

    /**
     * neue Inventur mit Sachplan geb, eröffnet, ein Gang mit den Räumen geb/E1/raeume, gestartet;
     * gibt den Gang zurück
     */
    DtaGangPKey gestartet(String bez, String geb, String... raeume) {
        // The steps run in this order: area plan, OPEN step, status 1, Gang with its rooms, status
        // 2, STAR step. Rooms are added while the status is 1.
        DtaAbiStammPKey abi = neueInventur(bez);
        sachplan(abi, geb, "", 0);
        schritt("OPEN", abi);
        status(abi, 1);
        DtaGangPKey g = gang(abi, "", "", 0);
        for (String r : raeume)
            raum(g, geb, r);
        status(abi, 2);
        schritt("STAR", abi);
        return g;
    }

    /** ZLSTPUT IWRT: gezählt mit Menge 1 am Standort geb/E1/raum */
    void zaehlen(DtaZaehlListe z, String geb, String raum) {
        // Fills the passed entry's data in place, so the caller's object holds the counted values
        // afterwards. The timestamp is the current time in milliseconds, as text.
        z.data.istgebaeude.fromExternalString(geb);
        z.data.istetage.fromExternalString("E1");
        z.data.istraum.fromExternalString(raum);
        z.data.istmenge.fromExternalString("1");
        z.data.einheit.fromExternalString("ST");
        z.data.userid.fromExternalString("TESTER");
        z.data.zeitstempel.fromExternalString("" + System.currentTimeMillis());
        put("ZLSTPUT", "IWRT", MessageFactory.putZlstReq, MessageFactory.putZlstResp, (k, d) -> {
            ((DtaZaehlListePKey) k).copyFrom(z.pKey);
            ((DtaZaehlListeData) d).copyFrom(z.data);
        });
    }

    /** RLSTPUT IUPD: Raum G1/E1/raum fertig (Status 3) */
    void raumFertig(DtaGangPKey gang, String raum) {
        // Shortcut for rooms in building G1.
        raumFertig(gang, "G1", raum);
    }

    /** RLSTPUT IUPD: Raum geb/E1/raum fertig (Status 3) */
    void raumFertig(DtaGangPKey gang, String geb, String raum) {
        // Sets status 3 on the existing Raumliste row identified by Gang and location.
        put("RLSTPUT", "IUPD", MessageFactory.putRlstReq, MessageFactory.putRlstResp, (k, d) -> {
            ((DtaRaumListePKey) k).gangkey.copyFrom(gang);
            ((DtaRaumListePKey) k).gebaeude.fromExternalString(geb);
            ((DtaRaumListePKey) k).etage.fromExternalString("E1");
            ((DtaRaumListePKey) k).raum.fromExternalString(raum);
            ((DtaRaumListeData) d).status.setContent(3);
        });
    }

    /** ELSTQRY IQRY: alle Zeilen der Ergebnisliste, Schlüssel Nummer/Gang */
    java.util.Map<String, DtaErgListe> ergebnisse(DtaAbiStammPKey abi) {
        DtaErgListeSKey01 k = new DtaErgListeSKey01();
        k.abikey.copyFrom(abi);
        // "999999" is the largest six-digit number, so every NumericPattern06 number falls within
        // the range.
        k.invNummerBis.fromExternalString("999999");
        java.util.Map<String, DtaErgListe> m = new java.util.TreeMap<>();
        String token = "";
        // Keeps requesting pages until a reply has no rows, passing each reply's token to the next
        // request.
        while (true) {
            B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryElstReq);
            req.sKey.copyFrom(k);
            req.token.setContent(token);
            B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryElstResp);
            ok("ELSTQRY", "IQRY", req, resp);
            if (resp.count.getContent() == 0)
                return m;
            for (int i = 0; i < resp.count.getContent(); i++) {
                // Each row is copied into a new object, so map entries stay intact while later
                // pages are read. Rows are keyed as nummer + "/" + gangnr through
                // KaiServerSupport.s and kept in TreeMap order.
                DtaErgListe e = new DtaErgListe();
                e.copyFrom(resp.getZeile(i));
                m.put(KaiServerSupport.s(e.pKey.nummer) + "/" + KaiServerSupport.s(e.pKey.gangnr), e);
            }
            token = resp.token.getContent();
        }
    }

    /** INVGET IANZ */
    DtaInv inventar(String nummer) {
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getInvReq);
        // Uses BUCKR, the same Buchungskreis as inventar(nummer, ...).
        man(((DtaInvPKey) get.pKey).manHH, Inventur.BUCKR);
        ((DtaInvPKey) get.pKey).nummer.fromExternalString(nummer);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
        ok("INVGET", "IANZ", get, resp);
        return (DtaInv) resp.data;
    }

    /** eine Zeile der Ergebnisliste lesen */
    DtaErgListe erg(DtaAbiStammPKey abi, String nummerGang) {
        // Reloads the whole result list on every call and returns null when the key is absent.
        return ergebnisse(abi).get(nummerGang);
    }

    /** Nachbearbeitung: Zählung z auswählen und ihre Werte als fertiges Ergebnis (Gang 999) übernehmen */
    void auswaehlen(DtaErgListe z, DtaErgListe ergebnis) {
        // Marks z as selected and stores that first. The change to z.data stays visible to the
        // caller.
        z.data.chkauswahl.fromExternalString("X");
        put("ELSTPUT", "IUPD", MessageFactory.putElstReq, MessageFactory.putElstResp, (k, d) -> {
            ((DtaErgListePKey) k).copyFrom(z.pKey);
            ((DtaErgListeData) d).copyFrom(z.data);
        });
        // The second update writes z's values into the ergebnis row, with the selection cleared
        // and chkfertig set to "X".
        DtaErgListeData e = new DtaErgListeData();
        e.copyFrom(z.data);
        e.chkauswahl.fromExternalString(" ");
        e.chkfertig.fromExternalString("X");
        put("ELSTPUT", "IUPD", MessageFactory.putElstReq, MessageFactory.putElstResp, (k, d) -> {
            ((DtaErgListePKey) k).copyFrom(ergebnis.pKey);
            ((DtaErgListeData) d).copyFrom(e);
        });
    }

    /** eine Zahl per SQL (für das, was kein Auftrag liefert) */
    static int sqlCount(String select, Object... params) throws Exception {
        AbstractSql sql = KaiServerSupport.sql();
        // Reads column 1 of the first row. The ResultSet is closed in finally, even when reading
        // fails.
        ResultSet rs = sql.executeQuery(select, params);
        try {
            rs.next();
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }
}
