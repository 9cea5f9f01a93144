/*
 * Seeds a dedicated tenant with master data once and offers helpers that the inventory job tests
 * call against the running server. con() hands out the shared connection; only the first call
 * fills tenant, booking circles, locations, types and free-field definitions, then sets a static
 * flag. tisch builds a standard data row, invput sends one INVPUT row and returns the raw rc, and
 * neu and muster build on both. row reads one SQL row as pipe-joined text, so database state can
 * be compared as a single string.
 */
package de.ixnovo.Kai.jobs.inventar;

import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;

/**
 * Gemeinsames der Inventar-Auftragstests: ein eigener Mandant {@link #MANDANT} auf dem gestarteten
 * Server (KaiServerSupport), damit die Stammdaten anderer Tests die Prüfungen nicht berühren.
 * Mandant, Buchungskreise und Rechte des Benutzers kommen mit SQL (dafür gibt es keinen Auftrag),
 * Gebäude/Etage/Raum und Haupt-/Untertyp über die Aufträge GEBPUT, ETAPUT, RAUPUT, HTYPUT, UTYPUT.
 * Inventarnummern: NumericPattern06 (sechs Ziffern, Muster ab 98...).
 */
final class InvJobs {
    /**
     * Every key built through man() and every direct SQL check uses this tenant, so rows from
     * other tenants never match.
     */
    static final String MANDANT = "I07";
    /**
     * Booking circle for the inventory items; master data keys use "0000" instead.
     */
    static final String BUCKR = "0001";

    /**
     * Set only after the last seeding step, so a failed assertion while seeding leaves it false.
     */
    private static boolean filled;

    private InvJobs() {
    }

    /**
     * Synchronized so that two tests calling at once cannot both see filled as false and seed
     * twice; every call returns a connection, seeded or not.
     */
    static synchronized B2Connection con() throws Exception {
        B2Connection con = KaiServerSupport.connection();
        if (!filled) {
            AbstractSql sql = KaiServerSupport.sql();
            // Creates the tenant via SQL with booking circles "0000", BUCKR and "0002", each
            // followed by its name; "0002" is the second circle used for pattern numbers.
            KaiServerSupport.mandant(sql, MANDANT, "Inventar-Tests", "x", 2, "0000", "Stammdaten", BUCKR, "Verwaltung", "0002", "Werkstatt");
            // The seeding order follows how the keys nest: the building key is inside the floor
            // key, and the floor key inside the room key.
            put(con, "GEBPUT", MessageFactory.putGebReq, MessageFactory.putGebResp, (k, d) -> {
                man(((DtaGebaeudePKey) k).manHH, "0000");
                ((DtaGebaeudePKey) k).gebaeude.fromExternalString("G1");
                ((DtaGebaeudeData) d).bezeichnung.fromExternalString("Hauptgebäude");
            });
            put(con, "ETAPUT", MessageFactory.putEtaReq, MessageFactory.putEtaResp, (k, d) -> {
                man(((DtaEtagePKey) k).gebaeudeKey.manHH, "0000");
                ((DtaEtagePKey) k).gebaeudeKey.gebaeude.fromExternalString("G1");
                ((DtaEtagePKey) k).etage.fromExternalString("E1");
                ((DtaEtageData) d).bezeichnung.fromExternalString("Erdgeschoss");
            });
            // Registers rooms R1 and R2; the lambda captures the loop variable, which is a fresh
            // effectively final value on each pass.
            for (String raum : new String[] { "R1", "R2" })
                put(con, "RAUPUT", MessageFactory.putRauReq, MessageFactory.putRauResp, (k, d) -> {
                    man(((DtaRaumPKey) k).etageKey.gebaeudeKey.manHH, "0000");
                    ((DtaRaumPKey) k).etageKey.gebaeudeKey.gebaeude.fromExternalString("G1");
                    ((DtaRaumPKey) k).etageKey.etage.fromExternalString("E1");
                    ((DtaRaumPKey) k).raum.fromExternalString(raum);
                    ((DtaRaumData) d).bezeichnung.fromExternalString("Raum " + raum);
                });
            // Main type 001 and its sub type 01 are the type that tisch assigns and that the
            // free-field rows below refer to.
            put(con, "HTYPUT", MessageFactory.putHTypeReq, MessageFactory.putHTypeResp, (k, d) -> {
                man(((DtaHTypePKey) k).manHH, "0000");
                ((DtaHTypePKey) k).haupttyp.fromExternalString("001");
                ((DtaHTypeData) d).bezeichnung.fromExternalString("Möbel");
            });
            put(con, "UTYPUT", MessageFactory.putUTypeReq, MessageFactory.putUTypeResp, (k, d) -> {
                man(((DtaUTypePKey) k).hauptTypeKey.manHH, "0000");
                ((DtaUTypePKey) k).hauptTypeKey.haupttyp.fromExternalString("001");
                ((DtaUTypePKey) k).untertyp.fromExternalString("01");
                ((DtaUTypeData) d).bezeichnung.fromExternalString("Tische");
            });
            // Rubrik und zwei Freifelder des Typs 001/01: SERIE (Pflichtfeld, Suchfeld 1), KURZ (Formel, Suchfeld 2)
            KaiTestDb.insert(sql, "rubrik", "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar", MANDANT, "0000", "ALLG", "Allgemein", 1, 0, 1);
            // Column list shared by both freeitemsdef inserts; the values in each insert must
            // follow this order.
            String fid = "mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, rubrik, pos, pflichtfeld, laptoppflichtfeld, suchfeldnr, kategorie, formel";
            // SERIE is mandatory and fills search field 1; tisch sets it to "SN-" plus the
            // description, so items built by tisch pass the mandatory check.
            KaiTestDb.insert(sql, "freeitemsdef", fid, MANDANT, "0000", "001", "01", "SERIE", "Seriennummer", "Text", 20, 0, "ALLG", 1, 1, 0, 1, "", "");
            // KURZ has search field 2 and a formula; the assertions later expect values such as
            // "Stuhl/R1", that is, description, slash and room.
            KaiTestDb.insert(sql, "freeitemsdef", fid, MANDANT, "0000", "001", "01", "KURZ", "Kurztext", "Text", 60, 0, "ALLG", 2, 0, 0, 2, "Formel", "@BEZ + \"/\" + @STANDORT3");
            // Bewegungsrubrik BEW mit dem Pflichtfeld BETRAG
            KaiTestDb.insert(sql, "rubrik", "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar", MANDANT, "0000", "BEW", "Bewegungen", 2, 1, 1);
            // BETRAG goes through the FIDPUT job, after the BEW rubric row it names has been
            // inserted.
            put(con, "FIDPUT", MessageFactory.putFreeItemReq, MessageFactory.putFreeItemResp, (k, d) -> {
                DtaFreeItemPKey fk = (DtaFreeItemPKey) k;
                man(fk.typeKey.hauptTypeKey.manHH, "0000");
                fk.typeKey.hauptTypeKey.haupttyp.fromExternalString("001");
                fk.typeKey.untertyp.fromExternalString("01");
                fk.name.fromExternalString("BETRAG");
                DtaFreeItemData fd = (DtaFreeItemData) d;
                fd.bezeichnung.fromExternalString("Betrag");
                fd.datatyp.fromExternalString("Zahlen");
                // Numeric field with length 8 and two decimal places.
                fd.len.setContent(8);
                fd.scale.setContent(2);
                fd.rubrik.fromExternalString("BEW");
                fd.pos.setContent(1);
                fd.pflichtfeld.setContent(1);
            });
            // Reached only when every put above returned rc 0, because put asserts on each one.
            filled = true;
        }
        return con;
    }

    /** eine Zeile als Text, die Spalten durch | getrennt (rechts ohne Leerzeichen) */
    static String row(String select, Object... params) throws Exception {
        // Returns only the first row; a query with no result gives null, which callers check with
        // assertNull.
        java.sql.ResultSet rs = KaiServerSupport.sql().executeQuery(select, params);
        try {
            if (!rs.next())
                return null;
            StringBuilder sb = new StringBuilder();
            // Columns are numbered from 1 in JDBC. SQL null becomes an empty string and trailing
            // blanks are cut, so text1 "Inventargut geändert   " and text2 "+" give "Inventargut
            // geändert|+".
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i > 1 ? "|" : "").append(rs.getString(i) == null ? "" : rs.getString(i).replaceAll("\\s+$", ""));
            return sb.toString();
        } finally {
            // The finally block also closes the result set on the early null return.
            KaiServerSupport.sql().close(rs);
        }
    }

    /**
     * Fills tenant and booking circle of any key that embeds a tenant key.
     */
    static void man(DtaMandantPKey manHH, String buckr) {
        manHH.mandant.fromExternalString(MANDANT);
        manHH.haushalt.fromExternalString(buckr);
    }

    /** ein PUT mit einer Zeile; erwartet rc 0 */
    static B3MessagePutResponse put(B2Connection con, String tran, B3MessagePutRequest vorlage, B3MessagePutResponse respVorlage, KaiServerSupport.Fill fill) {
        // A fresh response built from the template keeps results of earlier calls out of this one.
        B3MessagePutResponse resp = MessageFactory.newPutResp(respVorlage);
        int rc = con.anfragen3(tran, "IWRT", KaiServerSupport.putReq(vorlage, fill), resp);
        // The message names the job and the server text, so a failed seed step shows which job
        // failed.
        assertEquals(tran + ": " + con.getMessage(), 0, rc);
        return resp;
    }

    /** ein Tisch in G1/E1/R1 mit Typ 001/01 und Menge 1 */
    static void tisch(DtaInvData d, String bez) {
        // Every field is set on each call, so calling tisch again on a reused data object resets
        // all changes made before.
        d.bez.fromExternalString(bez);
        d.hauptTyp.fromExternalString("001");
        d.unterTyp.fromExternalString("01");
        d.gebaeude.fromExternalString("G1");
        d.etage.fromExternalString("E1");
        d.raum.fromExternalString("R1");
        d.menge.fromExternalString("1");
        // A blank kzAbgang is what all items built here carry.
        d.kzAbgang.fromExternalString(" ");
        // The free-field data is compressed XML holding only SERIE; KURZ is left empty for the
        // server to compute. For bez "Stuhl", SERIE becomes "SN-Stuhl".
        d.freeItemsData.fromExternalString(FreeItem.compress(FreeItem.updateDataInXmlString("SERIE", "SN-" + bez, "")));
    }

    /** der Wert eines Freifeldes aus den (komprimierten) Freifelddaten */
    static String freifeld(DtaInvData d, String name) {
        // Reverses the encoding used in tisch: decompress first, then pick the named value from
        // the XML.
        return FreeItem.extractDataFromXmlString(name, B2Utils.decompress(d.freeItemsData.toString()));
    }

    /** INVPUT mit einer Zeile; gibt den rc zurück, die Antwort in resp */
    static int invput(B2Connection con, String op, DtaInvPKey key, DtaInvData data, B3MessagePutResponse resp) {
        // A one-row request; key and data are copied into row 0.
        B3MessagePutRequest req = KaiServerSupport.putReq(MessageFactory.putInvReq);
        req.getPKeyZeile(0).copyFrom(key);
        req.getDataZeile(0).copyFrom(data);
        // The rc is returned without an assertion, so callers can expect error codes such as 1, 96
        // or 97.
        return con.anfragen3("INVPUT", op, req, resp);
    }

    /** ein Muster (Nummer 98...) ohne Standort im Buchungskreis buckr; gibt den rc zurück */
    static int muster(B2Connection con, String buckr, String nummer, String fremdschluessel, B3MessagePutResponse resp) {
        DtaInvPKey key = new DtaInvPKey();
        man(key.manHH, buckr);
        key.nummer.fromExternalString(nummer);
        DtaInvData data = new DtaInvData();
        // Starts from a normal table row, then clears building, floor and room, so the entry has
        // no location.
        tisch(data, "Muster");
        data.gebaeude.fromExternalString("");
        data.etage.fromExternalString("");
        data.raum.fromExternalString("");
        data.fremdschluessel.fromExternalString(fremdschluessel);
        return invput(con, "IWRT", key, data, resp);
    }

    /** legt ein Inventargut an (IWRT, Nummer leer oder vorgegeben) und gibt es zurück */
    static DtaInv neu(B2Connection con, String nummer, String bez) {
        // Same as the four-argument form with an empty foreign key.
        return neu(con, nummer, bez, "");
    }

    static DtaInv neu(B2Connection con, String nummer, String bez, String fremdschluessel) {
        DtaInvPKey key = new DtaInvPKey();
        man(key.manHH, BUCKR);
        key.nummer.fromExternalString(nummer);
        DtaInvData data = new DtaInvData();
        tisch(data, bez);
        data.fremdschluessel.fromExternalString(fremdschluessel);
        // The returned record is the server's version, with the assigned number and the computed
        // formula field.
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
        int rc = invput(con, "IWRT", key, data, resp);
        assertEquals(con.getMessage(), 0, rc);
        return (DtaInv) resp.data;
    }
}
