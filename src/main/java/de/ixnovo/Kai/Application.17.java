package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.util.List;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {
    /**
     * The cache names are the simple class names, so renaming those classes changes the key used
     * by incCacheVersion.
     */
    public static final String BEREICH_CACHENAME = BereichCache.class.getSimpleName();
    public static final String ORGEINHEITEN_CACHENAME = OrgeinheitCache.class.getSimpleName();

    private JournalWorker journalWorker;
    private AbstractSql sql;

    /**
     * Organisation speichern, ändern oder löschen
     *
     * @param inputBuffer der Eingabepuffer
     * @param msgter      der Messagetyp, welcher vom Client vorgegeben wurde
     * @param benutzer    der Benutzer
     * @return das Ergebnis
     * @throws Exception im Falle eines Fehlers
     */
    private B2DataItem orgput(B2ByteBuffer inputBuffer, String msgter, String benutzer) throws Exception {
        int i;
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putOrgReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putOrgResp);

        request.liesDich(inputBuffer);

        // The client's data row is copied into the response first, so every early return still
        // sends it back.
        response.data.copyFrom(request.getDataZeile(0));

        DtaOrgEinheitPKey oePKey = (DtaOrgEinheitPKey) request.getPKeyZeile(0);
        DtaOrgEinheitData oeData = (DtaOrgEinheitData) request.getDataZeile(0);
        DtaMandant mandant;

        mandant = getMandantHaushalt(oePKey.manHH);

        // Daten prüfen für INSERT und UPDATE
        if (msgter.equals("IWRT") || msgter.equals("IUPD")) {
            if (oePKey.orgeinheit.isContentEmpty()) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
                return response;
            }
            if (oeData.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return response;
            }
        }

        // ============================= ADEL
        // Berechtigung zum Löschen der OE und aller abhängigen Bereiche prüfen
        if (msgter.equals("ADEL")) {
            ResultSet rs;
            // With BucKr "0000" the haushalt column is not filtered, so Bereiche of every Haushalt
            // of the Mandant are checked. Otherwise only the given Haushalt is checked.
            if (oePKey.getBucKr().equals("0000")) {
                rs = sql.executeQuery(
                        "select " + new DtaBereich().getSelectString() + " from bereich where mandant=? and orgeinheit=?",
                        oePKey.getMandant(), oePKey.orgeinheit.toString());
            } else {
                rs = sql.executeQuery("select " + new DtaBereich().getSelectString()
                                + " from bereich where mandant=? and haushalt=? and orgeinheit=?",
                        oePKey.getMandant(),
                        oePKey.getBucKr(),
                        oePKey.orgeinheit.toString());
            }
            try {
                // Berechtigungen einlesen
                TreeMap<String, DtaPerm> bereichsrechte =
                        getPermissionMap(oePKey.getMandant(), benutzer);
                // alle Bereiche abklappern
                while (rs.next()) {
                    DtaBereich bereich = new DtaBereich();
                    bereich.setContent(rs);
                    // Berechtigung auf Haushalt prüfen
                    DtaPerm recht =
                            getPerm(bereichsrechte, bereich.pKey.orgEinheitKey.manHH);
                    // Konfigurationsrecht muss gesetzt sein
                    if (recht == null || recht.data.p_config.isContentZero()) {
                        setReturnCode(99);
                        setMessageText(
                                "Keine Berechtigung zum Löschen " + mandant.data.bezeichnungBereich.getContent().trim()
                                        + " " + bereich.getBucKr().trim() + "/" + bereich.pKey.orgEinheitKey.orgeinheit.toString().trim()
                                        + "/" + bereich.pKey.bereich.toString().trim() + ".");
                        return response;
                    }
                    // gefunden stays false when the permission lists no Orgeinheit at all, and
                    // then the Bereich is allowed. An empty Bereich entry next to a matching
                    // Orgeinheit allows every Bereich of that Orgeinheit.
                    boolean gefunden = false;
                    boolean hatBerechtigung = false;
                    // Orgeinheiten/Bereichspaare prüfen
                    for (i = 0; i < recht.data.oe.length; i++) {
                        B2DataElementKeyItem ou = recht.data.oe[i];
                        B2DataElementKeyItem area = recht.data.be[i];
                        if (!ou.isContentEmpty()) {
                            // Organisationseinheit gesetzt
                            gefunden = true;
                            // OE-Eintrag prüfen
                            if (ou.isContentEqual(bereich.pKey.orgEinheitKey.orgeinheit)) {
                                if (area.isContentEmpty()
                                        || area.isContentEqual(bereich.pKey.bereich)) {
                                    hatBerechtigung = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (gefunden && !hatBerechtigung) {
                        setReturnCode(99);
                        setMessageText(
                                "Keine Berechtigung zum Löschen " + mandant.data.bezeichnungBereich.getContent().trim()
                                        + " " + bereich.getBucKr().trim() + "/" + bereich.pKey.orgEinheitKey.orgeinheit.toString().trim()
                                        + "/" + bereich.pKey.bereich.toString().trim() + ".");
                        return response;
                    }
                }
            } finally {
                // The result set is closed in finally, so it is closed on the early returns as
                // well.
                sql.close(rs);
            }
        }

        if (msgter.equals("IWRT")) {
            // prüfen, ob Key schon vorhanden
            i = count2("orgeinheit", oePKey.manHH,
                    new B2DataElementItem[]{oePKey.orgeinheit}, false, BuckreisEnum.BUKREISKINDER,
                    BuckreisEnum.BUKREISVATER);
            if (i > 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim()
                        + " " + oePKey.orgeinheit.toString().trim() + " existiert bereits.");
                return response;
            }

            // organisationseinheit schreiben
            sql.executeUpdate("insert into orgeinheit " + request.getInsertString(), request);

            // Prüfen auf Berechtigung
            String where = getOrgWhere(benutzer, oePKey.manHH, false);
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from orgeinheit where " + oePKey.getWhereString() + where,
                    oePKey);
            try {
                if (!rs.next()) {
                    // keine Berechtigung
                    sql.executeUpdate("delete from orgeinheit where " + oePKey.getWhereString(), oePKey);
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Anlegen der "
                            + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " "
                            + oePKey.orgeinheit.toString().trim() + ".");
                    return response;
                }
            } finally {
                sql.close(rs);
            }

            setMessageText(
                    mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " angelegt.");
            // Buchung ins Journal
            journalWorker.add(
                    "ORGPUT",
                    msgter,
                    oePKey.getMandant(),
                    oePKey.getBucKr(),
                    benutzer,
                    oePKey,
                    null,
                    oeData,
                    0,
                    getMessageText());
            // Cache hochsetzen
            incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);

        } else if (msgter.equals("IUPD")) {
            // bisherige Daten für das Journal lesen
            B3AbstractDataGroupItem oeDataOld = get("orgeinheit", oePKey, oeData.getClass());
            // organisationseinheit ändern
            i = sql.executeUpdate(
                    "update orgeinheit set " + oeData.getUpdateString() + " where " + oePKey.getWhereString(),
                    oeData,
                    oePKey);
            // The number of updated rows tells whether the key existed; 0 means not present,
            // return code 96.
            if (i > 0) {
                setMessageText(
                        mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " geändert.");
                // Buchung ins Journal
                journalWorker.add("ORGPUT",
                        msgter,
                        oePKey.getMandant(),
                        oePKey.getBucKr(),
                        benutzer,
                        oePKey,
                        oeDataOld,
                        oeData,
                        0,
                        getMessageText());
                // Cache hochsetzen
                incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);
            } else {
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                        + " nicht vorhanden.");
                setReturnCode(96);
                return response;
            }

        } else if (msgter.equals("ADEL") || msgter.equals("IDEL")) {
            // prüfen, ob organisationseinheit vorhanden
            i = count2("orgeinheit", oePKey.manHH, new B2DataElementItem[]{oePKey.orgeinheit}, false);
            // Not-found (96) is reported before the permission check below.
            if (i == 0) {
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                        + " nicht vorhanden.");
                setReturnCode(96);
                return response;
            }
            // The inventory and Bereich checks run only when exactly one Orgeinheit matches. With
            // more than one match they are skipped.
            if (i == 1) {
                // prüfen, ob Inventargüter für die Organisationseinheit existieren
                i = getDiffCountForChilds("orgeinheit", "inventar", oePKey.manHH,
                        new B2DataElementItem[]{oePKey.orgeinheit});
                if (i > 0) {
                    setReturnCode(99);
                    if (i == 1) {
                        setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                + " existiert noch ein Inventargut.");
                        return response;
                    } else {
                        setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                + " existieren noch " + i + " Inventargüter.");
                        return response;
                    }
                }
                // IDEL refuses while Bereiche exist and returns 2 instead of 99. ADEL instead
                // deletes those Bereiche further below, after checking permissions for each of
                // them above.
                if (msgter.equals("IDEL")) {
                    // prüfen, ob Bereiche für die Organisationseinheit existieren
                    i = getDiffCountForChilds("orgeinheit", "bereich", oePKey.manHH,
                            new B2DataElementItem[]{oePKey.orgeinheit});
                    if (i > 0) {
                        setReturnCode(2);
                        if (i == 1) {
                            setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                    + " existiert noch ein " + mandant.data.bezeichnungBereich.getContent().trim() + ".");
                        } else {
                            setMessageText("Für " + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim()
                                    + " existieren noch " + i + " " + mandant.data.bezeichnungBereiche.getContent().trim() + ".");
                        }
                        return response;
                    }
                }
            }

            // prüfen, ob im Haushalt auf Organisationseinheiten eingeschränkt wird
            String where = getOrgWhere(benutzer, oePKey.manHH, false);
            // prüfen, ob die Berechtigung für die Organisationseinheit ausreicht
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from orgeinheit where " + oePKey.getWhereString() + where,
                    oePKey);
            try {
                if (!rs.next()) {
                    // keine Berechtigung
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Löschen der "
                            + mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + ".");
                    return response;
                }
            } finally {
                sql.close(rs);
            }

            // organisationseinheit entfernen
            sql.executeUpdate("delete from orgeinheit where " + oePKey.getWhereString(), oePKey);
            setMessageText(
                    mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + oePKey.orgeinheit.toString().trim() + " gelöscht.");
            // Buchung ins Journal
            journalWorker.add("ORGPUT", msgter, oePKey.getMandant(), oePKey.getBucKr(), benutzer, oePKey, oeData, null, 0, getMessageText());
            // Tabellendaten löschen
            deleteTabellenDaten(oePKey.manHH, "ORGEINH", oePKey.orgeinheit.getContent(), null, null, null, null);
            deleteTabellenDaten(oePKey.manHH, "UEINH", oePKey.orgeinheit.getContent(), null, null, null, null);

            if (msgter.equals("ADEL")) {
                // alle abhängigen Bereiche löschen
                List<DtaBereich> bereichList =
                        query("bereich", oePKey.manHH, DtaBereich.class, new B2DataElementItem[]{oePKey.orgeinheit},
                                new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                delete("bereich", oePKey.manHH, new B2DataElementItem[]{oePKey.orgeinheit},
                        BuckreisEnum.BUKREISKINDER);
                // Buchung ins Journal
                for (DtaBereich b : bereichList) {
                    journalWorker.add("BERPUT", msgter, oePKey.manHH.getMandant(), oePKey.manHH.getBucKr(), benutzer, b.pKey, b.data, null, 0,
                            "Bereich " + b.pKey.bereich.toString().trim() + " gelöscht.");
                }
                // The Bereich cache is raised only on ADEL, because only that path deletes
                // Bereiche.
                incCacheVersion(oePKey.getMandant(), BEREICH_CACHENAME, true);
            }
            // Cache hochsetzen
            incCacheVersion(oePKey.getMandant(), ORGEINHEITEN_CACHENAME, true);
        } else {
            // An unknown message type gets return code 98.
            setReturnCode(98);
            return response;
        }

        return response;
    }

    /**
     * Der BERQRY trifft ein
     *
     * @param inputBuffer Anfragedaten
     * @param msgter      BULK, IQRY, IQRS, IQRX, IQRE
     * @param benutzer    der Benutzer
     * @return die Antwort
     */
    private B2DataItem berqry(B2ByteBuffer inputBuffer, String msgter, String benutzer) throws Exception {
        ResultSet rs;
        B3MessageQryRequest request;
        B3MessageQryResponse response;
        int i;
        String where;

        // === Sichtprüfung, wenn Orgeinheit benötigt wird
        if (msgter.equals("IQRY") || msgter.equals("IQRX") || msgter.equals("IQRE") || msgter.equals("IQRS")) {
            request = MessageFactory.newQryReq(MessageFactory.qryBereichReq, this);
            response = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
            request.liesDich(inputBuffer);

            DtaOrgEinheitPKey oePKey = (DtaOrgEinheitPKey) request.sKey;

            // Wenn Liste der Bereiche gewünscht ...
            if (msgter.equals("IQRS")) {
                // Buchkreisselektion
                where = Methods.getBucKrWhere("", oePKey.manHH.haushalt.toString(), true, msgter.equals("IQRE"));
                // The token is filled to 4 characters to match the Bereich column for the
                // "bereich>?" comparison. IQRS applies no Orgeinheit restriction for the user,
                // unlike IQRX, IQRE and IQRY.
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from bereich"
                        + " where mandant=? " + where + " and orgeinheit=? and bereich>? "
                        + sql.getSelectSuffix("mandant, orgeinheit, bereich", response.zeile.length), oePKey.manHH.mandant.toString(),
                        oePKey.orgeinheit.toString(), B2Convert.fill(request.token.toString().trim(), 4));
            } else if (msgter.equals("IQRX") || msgter.equals("IQRE")) {
                where = getOrgWhere(benutzer, oePKey.manHH, true);
                // Buchkreisselektion
                String where2 = Methods.getBucKrWhere("", oePKey.manHH.haushalt.toString(), true, msgter.equals("IQRE"));
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from bereich"
                        + " where mandant=? " + where2 + where + " and orgeinheit=? and bereich>? "
                        + sql.getSelectSuffix("mandant, orgeinheit, bereich", response.zeile.length), oePKey.manHH.mandant.toString(),
                        oePKey.orgeinheit.toString(), B2Convert.fill(request.token.toString().trim(), 4));
            } else {
                where = getOrgWhere(benutzer, oePKey.manHH, true);
                // The key supplies the first three placeholders (mandant, haushalt, orgeinheit),
                // and the filled token supplies the last one.
                rs = sql.executeQuery(
                        "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from bereich"
                                + " where mandant=? and haushalt=? and orgeinheit=? " + where + " and bereich>? "
                                + sql.getSelectSuffix("mandant, haushalt, orgeinheit, bereich", response.zeile.length),
                        oePKey,
                        B2Convert.fill(request.token.toString().trim(), 4));
            }
            try {
                // The loop stops at the page size or at the end of the result. count tells the
                // client how many rows were filled, and token carries the last Bereich for the
                // next page. With no rows the token is left unchanged.
                for (i = 0; i < response.zeile.length && rs.next(); i++) {
                    response.getZeile(i).setContent(rs);
                    response.token.setContent(((DtaBereich) response.getZeile(i)).pKey.bereich.toString());
                }
                response.count.setContent(i);
            } finally {
                sql.close(rs);
            }
            return response;
        }

        // ======================================== Sichtprüfung nicht benötigt
        if (msgter.equals("BULK")) {
            // Mehrere Mandanten-/Orgeinheiten-/Bereichsmatchcodes anfordern
            request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            response = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
            request.liesDich(inputBuffer);

            String mandant, haushalt, orgeinheit, bereich;
            mandant = ((DtaMandantPKey) request.sKey).mandant.toString();
            // The token holds Haushalt in characters 0-4, Orgeinheit in 4-14 and Bereich in 14-18,
            // so it must be at least 18 characters long or substring throws. The reply token at
            // the end of the loop is rebuilt in the same layout.
            haushalt = request.token.toString().substring(0, 4);
            orgeinheit = request.token.toString().substring(4, 14);
            bereich = request.token.toString().substring(14, 18);

            // Keyset paging: only rows strictly after the (haushalt, orgeinheit, bereich) triple
            // from the token are read. With the page limit from the select prefix and suffix, the
            // next request continues where this one stopped. No Orgeinheit restriction is applied
            // here.
            rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString()
                            + "from bereich where mandant=? and (haushalt>? or haushalt=? and (orgeinheit>? or orgeinheit=? and bereich>?))"
                            + sql.getSelectSuffix("mandant, haushalt, orgeinheit, bereich", response.zeile.length),
                    mandant,
                    haushalt,
                    haushalt,
                    orgeinheit,
                    orgeinheit,
                    bereich);
            try {
                for (i = 0; i < response.zeile.length && rs.next(); i++) {
                    DtaBereich zeile = (DtaBereich) response.getZeile(i);
                    zeile.setContent(rs);
                    response.token.setContent(
                            zeile.pKey.orgEinheitKey.manHH.haushalt.toString() + zeile.pKey.orgEinheitKey.orgeinheit.toString() + zeile.pKey.bereich.toString());
                }
                response.count.setContent(i);
            } finally {
                sql.close(rs);
            }
            return response;
        }

        setReturnCode(98);
        // Unlike the other handlers, an unknown type returns null here.
        return null;
    }

    /**
     * Ein Bereich soll übertragen werden
     * <p>
     * B2DataItem die Datenzeile oder ein Fehlercode
     */
    private B2DataItem berget(B2ByteBuffer inputBuffer, String msgter, String benutzer)
            throws Exception {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getBereichReq, this);
        B3AbstractDataGroupItem response = MessageFactory.newGetResp(MessageFactory.getBereichResp);
        request.liesDich(inputBuffer);

        if (msgter.equals("IANZ")) {
            // Prüfen auf Berechtigung
            String where = this.getOrgWhere(benutzer, ((DtaBereichPKey) request.pKey).orgEinheitKey.manHH, true);
            ResultSet rs = sql.executeQuery(
                    "select " + response.getSelectString() + "from bereich where mandant=? and haushalt=? and orgeinheit=? and bereich=? "
                            + where, request.pKey);
            try {
                if (rs.next()) {
                    response.setContent(rs);
                    // A second matching row sets return code 99, but the first row stays in the
                    // response.
                    if (rs.next()) {
                        setReturnCode(99);
                        setMessageText("Zugriff 'bereich' nicht eindeutig.");
                    }
                } else {
                    // Not found is return code 1 here, not 96 as in orgput.
                    setReturnCode(1);
                    setMessageText("U.-Einheit " + ((DtaBereichPKey) request.pKey).bereich.toString().trim() + " nicht vorhanden.");
                }
            } finally {
                sql.close(rs);
            }

            return response;
        }

        // An unknown type returns 98 together with the empty response.
        setReturnCode(98);
        return response;
    }

}
