package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handles query and change messages for the counting list. Every successful change invalidates the
 * cache versions named below for the client.
 */
public class Application extends AbstractApplication implements B3MessageListener
{
    /**
     * Der Name des Cache für die Gangliste.
     */
    public static final String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
    /**
     * Der Name des Cache für die Raumliste.
     */
    public static final String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();
    /**
     * Der Name des Cache für die Zaehlliste.
     */
    public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();

    /**
     * Die Datenbankverbindung.
     */
    private AbstractSql sql;

    /////////////////////////////////////////////////////////
    // ab hier private Methoden

    /**
     * zlstqry - Abfragen zur Zaehlliste (IQRY, IQRF, CNTI, CNTS).
     *
     * @param bufNachricht
     *            Die Anfrage
     * @param arBzg
     *            Die Anfrageart
     * @return Die Antwort
     * @throws SQLException
     *             Sofern ein Datenbankfehler auftritt.
     */
    private B2DataItem zlstqry(B2ByteBuffer bufNachricht, String arBzg) throws SQLException
    {
        // Query
        B3MessageQryRequest qryreq;
        B3MessageQryResponse qryresp;
        String zstr;
        ResultSet rs;
        int i;

        // nun aber los,---------------------------------------------------------
        // Allgemeine Anfrage ohne Eingabekriterien
        if (arBzg.equals("IQRY")) // ----------------------------------------------------
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            setInvNumFormatter(((DtaGangPKey) qryreq.sKey).abikey.manHH); // Nummernformat beschaffen
            // The prefix and suffix limit the result to the response's line count and order by the
            // full key ending in nummer. That ordering is what lets the "nummer>?" token work as a
            // continuation point.
            zstr = "select " + sql.getSelectPrefix(qryresp.zeile.length) + qryresp.getSelectString() + // Antwort
                    // bauen
                    " from zaehlliste where " + qryreq.sKey.getWhereString() + // Where-zu Gebiet
                    " and nummer>?  " + // und Schlüssel
                    // füllen
                    sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", qryresp.zeile.length);
            // The token is the last nummer sent in the previous page. It is trimmed and filled to
            // 30 characters so the "nummer>?" comparison matches the stored key column, and paging
            // resumes after that row.
            rs = sql.executeQuery(zstr, qryreq.sKey, B2Convert.fill(qryreq.token.toString().trim(), 30));
            try
            {
                // The capacity test comes before rs.next(), so no further row is fetched once the
                // response is full. When the loop ends, i is the number of lines filled, 0 for an
                // empty result.
                for (i = 0; i < qryresp.zeile.length && rs.next(); i++)
                {
                    qryresp.getZeile(i).setContent(rs);
                    // Fall Fortsetzung wenn mehr aktuelle Daten
                    // als in Antwort unterzubringen
                    qryresp.token.setContent(((DtaZaehlListe) qryresp.getZeile(i)).pKey.nummer.toString());
                }
                // und Zahl der Ergebniszeilen im messageReturn
                qryresp.count.setContent(i);
            }
            finally
            {
                // The result set is closed in finally, so it is released even when setContent
                // throws.
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Allgemeine Anfrage mit Eingabekriterien
        else if (arBzg.equals("IQRF")) // ----------------------------------------------------
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstByFremdReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            // For IRQF the search key is a full counting list entry. Its foreign key becomes the
            // filter and its aisle key the area.
            DtaZaehlListe key = (DtaZaehlListe) qryreq.sKey;
            setInvNumFormatter(key.pKey.gangkey.abikey.manHH); // Nummernformat beschaffen
            zstr = "select " + sql.getSelectPrefix(qryresp.zeile.length) + qryresp.getSelectString() + // Antwort
                    // bauen
                    " from zaehlliste where " + key.pKey.gangkey.getWhereString() + // Where-zu Gebiet
                    " and fremdschluessel=? and nummer>? " + // und Schlüssel
                    // füllen
                    sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", qryresp.zeile.length);
            // The parameters bind in the order of the placeholders: area key, foreign key, then
            // token.
            rs = sql.executeQuery(zstr, key.pKey.gangkey, key.data.fremdschluessel,
                    B2Convert.fill(qryreq.token.toString(), 30));
            try
            {
                for (i = 0; i < qryresp.zeile.length && rs.next(); i++)
                {
                    DtaZaehlListe l = (DtaZaehlListe) qryresp.getZeile(i);
                    l.setContent(rs);
                    // Fall Fortsetzung wenn mehr aktuelle Daten
                    // als in Antwort unterzubringen
                    qryresp.token.setContent(l.pKey.nummer.toString());
                }
                qryresp.count.setContent(i);
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Zähle die Istdatensätze Gebäude in einem Gebiet
        else if (arBzg.equals("CNTI")) // über istgebaeude
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            // Counts rows with a captured building, meaning the captured building is not equal to
            // the blank value filled to 10 characters. CNTS counts the opposite set.
            zstr = "select count(*) from zaehlliste where mandant=? and haushalt=? and istgebaeude<>?";
            rs = sql.executeQuery(zstr, ((DtaGangPKey) qryreq.sKey).abikey.manHH, B2Convert.fill("", 10));
            try
            {
                if (rs.next())
                {
                    ((DtaCountData) qryresp.getZeile(0)).count.setContent(rs.getInt(1));
                    // One result line is reported only when the count row was read. Otherwise the
                    // response stays at 0 lines.
                    qryresp.count.setContent(1);
                }
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // nun aber los,---------------------------------------------------------
        // Zähle die Sollstatensätze Gebäude in einem Gebiet
        else if (arBzg.equals("CNTS")) // über leeres istgebaeude
        {
            qryreq = MessageFactory.newQryReq(MessageFactory.qryZlstReq, this);
            qryresp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            // Antwort und erste Ident-Dataenstruktur finden
            qryreq.liesDich(bufNachricht); // MessageRequest
            zstr = "select count(*) from zaehlliste where mandant=? and haushalt=? and istgebaeude=?";
            rs = sql.executeQuery(zstr, ((DtaGangPKey) qryreq.sKey).abikey.manHH, B2Convert.fill("", 10));
            try
            {
                if (rs.next())
                {
                    ((DtaCountData) qryresp.getZeile(0)).count.setContent(rs.getInt(1));
                    qryresp.count.setContent(1);
                }
            }
            finally
            {
                sql.close(rs);
            }
            return qryresp;
        }
        // An unknown query type gives return code 98 and no response object.
        setReturnCode(98);
        return null;
    }

    /**
     * zlstput - Aenderungen an der Zaehlliste (IWRT, BEME, IUPD, IDEL)
     * 
     * @param bufNachricht
     *            Die Anfrage
     * @param arBzg
     *            Die Anfrageart
     * @return Die Antwort
     * @throws SQLException
     *             Sofern ein Datenbankfehler auftritt.
     */
    private B2DataItem zlstput(B2ByteBuffer bufNachricht, String arBzg) throws SQLException
    {
        // put allgemein,---------------------------------------------------------

        B3MessagePutRequest putreq;
        B3MessagePutResponse putresp;
        // Query
        ResultSet rs;
        String zstr = null;

        // nun aber los,---------------------------------------------------------
        putreq = MessageFactory.newPutReq(MessageFactory.putZlstReq, this);
        putresp = MessageFactory.newPutResp(MessageFactory.putZlstResp);
        putreq.liesDich(bufNachricht);
        // The number format is set before any message text with the inventory number is built.
        setInvNumFormatter(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).gangkey.abikey.manHH); // Nummernformat
        // beschaffen

        DtaZaehlListePKey recpkey = (DtaZaehlListePKey) putreq.getPKeyZeile(0);
        DtaZaehlListeData recdtar = (DtaZaehlListeData) putreq.getDataZeile(0);
        // Eingaben auf Plausibilitaet pruefen
        // Muss Gebäude sein,---------------------------------------------------------
        if (arBzg.equals("IWRT") && !recdtar.istgebaeude.isContentEmpty())
        {
            // Falsche Eingabe,---------------------------------------------------------
            if (recdtar.sollgebaeude.isContentEmpty() && recdtar.istmenge.isContentZero())
            {
                // 'X' marks the faulty field. The data is echoed back so the client can show which
                // input is wrong.
                recdtar.istmenge.setFAttribut('X');
                setMessageText("gezählte Menge erforderlich.");
                setReturnCode(99);
                // The request data is returned unchanged apart from the error mark, so the client
                // keeps its input.
                putresp.data.copyFrom(recdtar);
                return putresp;
            }
            // Falsche Eingabe,---------------------------------------------------------
            else if (recdtar.einheit.isContentEmpty())
            {
                recdtar.einheit.setFAttribut('X');
                setMessageText("Mengeneinheit erforderlich.");
                setReturnCode(99);
                putresp.data.copyFrom(recdtar);
                return putresp;
            }
        }
        // nun aber los,---------------------------------------------------------
        // IWRT Zustand
        if (arBzg.equals("IWRT")) // ----------------------------------------------------
        {
            // Gehört unsere Inventarnr ins Zählerpaket
            zstr = "select " + recdtar.getSelectString() + " from zaehlliste where " + recpkey.getWhereString();
            rs = sql.executeQuery(zstr, recpkey);
            try
            {
                if (rs.next())
                {
                    // Holds the row as it was before the update. Its captured building decides
                    // whether the message says "erfasst" or "geändert".
                    DtaZaehlListeData currentdta = new DtaZaehlListeData();
                    currentdta.setContent(rs);
                    // Update
                    zstr = "update zaehlliste set " + recdtar.getUpdateString() + " where "
                            + recpkey.getWhereString();
                    int i = sql.executeUpdate(zstr, recdtar, recpkey);
                    // Only exactly one updated row counts as success. Any other count leaves the
                    // temporary data untouched and returns 99.
                    if (i == 1)
                    {
                        DtaInvTmpData invdta = new DtaInvTmpData();
                        // existiert bereits ein Tmp Datensatz
                        zstr = "select " + invdta.getSelectString() + " from inventartmp where "
                                + recpkey.getWhereString();
                        ResultSet rs2 = sql.executeQuery(zstr, recpkey);
                        try
                        {
                            // The temporary inventory row is only updated when it already exists.
                            // No row is created here.
                            if (rs2.next())
                            {
                                invdta.setContent(rs2);

                                invdta.gebaeude.copyFrom(recdtar.istgebaeude);
                                invdta.etage.copyFrom(recdtar.istetage);
                                invdta.raum.copyFrom(recdtar.istraum);
                                invdta.menge.copyFrom(recdtar.istmenge);
                                invdta.einheit.copyFrom(recdtar.einheit);
                                zstr = "update inventartmp set " + invdta.getUpdateString() + " where "
                                        + recpkey.getWhereString();
                                i = sql.executeUpdate(zstr, invdta, recpkey);
                                // At this point zaehlliste is already updated. The response
                                // returns with return code 1, without data, and without cache
                                // invalidation.
                                if (i != 1)
                                {
                                    setMessageText("Update-Fehler.");
                                    setReturnCode(1);
                                    return putresp;
                                }
                            }
                            putresp.data.copyFrom(recdtar);
                            String snummer;
                            // Numbers starting with a backslash are left out of the message text.
                            if (recpkey.nummer.toString().startsWith("\\"))
                                snummer = "";
                            else
                                snummer = recpkey.nummer.toString().trim() + " ";
                            // An empty captured building means the capture was removed. The
                            // earlier state decides between "erfasst" and "geändert".
                            if (recdtar.istgebaeude.isContentEmpty())
                                setMessageText("Erfassung für Inventargut " + snummer + "gelöscht.");
                            else
                            if (currentdta.istgebaeude.isContentEmpty())
                                setMessageText("Inventargut " + snummer + "erfasst.");
                            else
                                setMessageText("Inventargut " + snummer + "geändert.");
                        }
                        finally {
                            sql.close(rs2);
                        }
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        setReturnCode(99);
                        return putresp;
                    }
                }
                else
                {
                    // There is no row for this key yet, so the captured data is inserted as a new
                    // row.
                    DtaZaehlListe neu = new DtaZaehlListe();
                    neu.pKey.copyFrom(recpkey);
                    neu.data.copyFrom(recdtar);
                    // The request key and data are combined so one insert writes the full row.
                    zstr = "insert into zaehlliste " + neu.getInsertString();
                    int i = sql.executeUpdate(zstr, neu);
                    if (i == 1)
                    {
                        if (recpkey.nummer.toString().startsWith("\\"))
                            setMessageText("Inventargut erfasst.");
                        else
                            setMessageText("Inventargut " + recpkey.nummer.toString() + " erfasst.");
                        putresp.data.copyFrom(recdtar);
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        // An insert that writes no row ends with 99 before any room or cache
                        // change.
                        setReturnCode(99);
                        return putresp;
                    }
                }
            }
            finally {
                sql.close(rs);
            }
        }
        // nun aber los,---------------------------------------------------------
        // BEME Bemerkung austauschen ohne Statuswechsel
        else if (arBzg.equals("BEME")) // ----------------------------------------------------
        {
            // Copied before the update so the response carries the remark even when the update
            // fails.
            putresp.data.copyFrom(recdtar);
            // Update
            zstr = "update zaehlliste set " + recdtar.bemerkung2.getDbFieldName() + "=?, "
                    + recdtar.userid.getDbFieldName() + "=?, " + recdtar.zeitstempel.getDbFieldName()
                    + "=? where " + recpkey.getWhereString();
            int i = sql.executeUpdate(zstr, recdtar.bemerkung2, recdtar.userid, recdtar.zeitstempel, recpkey);
            if (i == 1)
            {
                if (recdtar.bemerkung2.isContentEmpty())
                    setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim() + " gelöscht.");
                else
                    setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim() + " gespeichert.");
            }
            else
            {
                setMessageText("Bemerkung zu Inventar " + recpkey.nummer.toString().trim()
                        + " konnte nicht gespeichert werden.");
                setReturnCode(99);
                return putresp;
            }
        }
        // nun aber los,---------------------------------------------------------
        // Löschen von kompletten Erfassungsdaten
        else if (arBzg.equals("IDEL") || arBzg.equals("IUPD")) // ----------------------------------------------------
        {
            // Gehört unsere Inventarnr ins Zählerpaket
            zstr = "select " + recdtar.getSelectString() + " from zaehlliste where " + recpkey.getWhereString();
            rs = sql.executeQuery(zstr, recpkey);
            try
            {
                // There is no row for this key, so the request data is inserted instead of being
                // deleted.
                if (!rs.next())
                {
                    // register from external
                    DtaZaehlListe neu = new DtaZaehlListe();
                    neu.pKey.copyFrom(recpkey);
                    neu.data.copyFrom(recdtar);
                    zstr = "insert into zaehlliste " + neu.getInsertString();
                    int i = sql.executeUpdate(zstr, neu);
                    if (i == 1)
                    {
                        setMessageText("Inventargut " + recpkey.nummer.toString() + " erfasst.");
                        putresp.data.copyFrom(recdtar);
                    }
                    else
                    {
                        setMessageText(
                                "Daten zu Inventar " + recpkey.nummer.toString().trim() + " konnten nicht gespeichert werden.");
                        setReturnCode(99);
                        return putresp;
                    }
                }
                else
                {
                    // The request data is replaced by the stored row. The planned location and
                    // withFoto used below therefore come from the database, not from the client.
                    recdtar.setContent(rs);
                    // The planned location of the stored row identifies the room entry that
                    // decides whether the row is kept or deleted.
                    DtaRaumListePKey rpkey = new DtaRaumListePKey();
                    rpkey.gangkey.copyFrom(recpkey.gangkey);
                    rpkey.gebaeude.copyFrom(recdtar.sollgebaeude);
                    rpkey.etage.copyFrom(recdtar.solletage);
                    rpkey.raum.copyFrom(recdtar.sollraum);
                    ResultSet rs2 = sql.executeQuery("select count(*) from raumliste where " + rpkey.getWhereString(), rpkey);
                    try
                    {
                        // If the planned room still exists in raumliste, the row must stay as a
                        // planned entry, so only the captured location, quantity, user and
                        // timestamp are reset. Otherwise the row came only from a capture and is
                        // deleted.
                        if (rs2.next() && rs2.getInt(1) > 0)
                        {
                            // soll weiterleben
                            recdtar.istgebaeude.setContent("");
                            recdtar.istetage.setContent("");
                            recdtar.istraum.setContent("");
                            recdtar.istmenge.setContent(0L);
                            recdtar.zeitstempel.setContent("");
                            recdtar.userid.setContent("");
                            // withFoto is cleared only when a count row comes back with 0 photos
                            // for this manHH and number. It stays set if any photo remains.
                            if (recdtar.withFoto.getContent()) {
                                // eventuell existieren keine Fotos mehr
                                DtaInvPKey p = new DtaInvPKey();
                                p.manHH.copyFrom(recpkey.gangkey.abikey.manHH);
                                p.nummer.copyFrom(recpkey.nummer);
                                // The photo count uses only manHH and number, so photos are
                                // counted for this client and number.
                                ResultSet rsf = sql.executeQuery("select count(*) from inventarfoto where " + p.getWhereString(), p);
                                // The photo count result set is closed even when the count cannot
                                // be read.
                                try
                                {
                                    if (rsf.next() && rsf.getInt(1) == 0)
                                        recdtar.withFoto.setContent(false);
                                } finally {
                                    sql.close(rsf);
                                }

                            }
                            zstr = "update zaehlliste set " + recdtar.getUpdateString() + " where "
                                    + recpkey.getWhereString();
                            int i = sql.executeUpdate(zstr, recdtar, recpkey);
                            // The row has already been read above, so 0 updated rows means it
                            // disappeared in between.
                            if (i == 0)
                            {
                                setMessageText("Daten zu Inventar " + recpkey.nummer.toString().trim()
                                        + " konnten nicht gelöscht werden.");
                                setReturnCode(99);
                                return putresp;
                            }
                        }
                        else
                        {
                            zstr = "delete from zaehlliste where " + recpkey.getWhereString();
                            int i = sql.executeUpdate(zstr, recpkey);
                            if (i == 0)
                            {
                                setMessageText("Daten zu Inventar " + recpkey.nummer.toString().trim()
                                        + " konnten nicht gelöscht werden.");
                                setReturnCode(99);
                                return putresp;
                            }
                        }
                        // Temporary inventory and photo rows are removed without checking the
                        // count, because there may be none.
                        sql.executeUpdate("delete from inventartmp where " + recpkey.getWhereString(), recpkey);
                        sql.executeUpdate("delete from inventarfototmp where " + recpkey.getWhereString(), recpkey);
                        // The response carries the reset or deleted state, not the request data.
                        putresp.data.copyFrom(recdtar);
                        if (recpkey.nummer.toString().startsWith("\\"))
                            setMessageText("Erfassung für Inventargut gelöscht.");
                        else
                            setMessageText("Erfassung für Inventargut " + recpkey.nummer.toString().trim() + " gelöscht.");
                    }
                    finally {
                        sql.close(rs2);
                    }
                }
            }
            finally {
                sql.close(rs);
            }
        }
        else
        {
            // An unknown change type gives return code 98 and skips the room, aisle and cache
            // updates.
            setReturnCode(98);
            return putresp;
        }
        // generell prüfen und eventuell Status auf 1 setzen
        DtaRaumListePKey dta_DtaRaumListePKey = new DtaRaumListePKey();
        dta_DtaRaumListePKey.gangkey.copyFrom(recpkey.gangkey);
        if (recdtar.sollgebaeude.isContentEmpty())
        {
            dta_DtaRaumListePKey.gebaeude.copyFrom(recdtar.istgebaeude);
            dta_DtaRaumListePKey.etage.copyFrom(recdtar.istetage);
            dta_DtaRaumListePKey.raum.copyFrom(recdtar.istraum);
        }
        else
        {
            // With a planned building, the planned room is always used, even when a different room
            // was captured.
            dta_DtaRaumListePKey.gebaeude.copyFrom(recdtar.sollgebaeude);
            dta_DtaRaumListePKey.etage.copyFrom(recdtar.solletage);
            dta_DtaRaumListePKey.raum.copyFrom(recdtar.sollraum);
        }
        // The "status=0" condition moves only untouched rooms to 1 and leaves every other status
        // alone. Running it again changes nothing.
        zstr = "update raumliste set status=1 where " + dta_DtaRaumListePKey.getWhereString()
                + " and status=0";
        int i = sql.executeUpdate(zstr, dta_DtaRaumListePKey);
        // The aisle is raised from 0 to 1 only when a room actually changed state.
        if (i > 0)
        {
            // Only an aisle still at status 0 is raised.
            zstr = "update gangliste set status=1 where " + dta_DtaRaumListePKey.gangkey.getWhereString()
                    + " and status=0";
            sql.executeUpdate(zstr, dta_DtaRaumListePKey.gangkey);
        }

        // All three caches of the client are invalidated, since zaehlliste, raumliste and
        // gangliste may all have changed. Error paths return earlier and skip this.
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), ZAEHLLISTE_CACHENAME, true);
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), GANGLISTE_CACHENAME, true);
        this.incCacheVersion(((DtaZaehlListePKey) putreq.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
        return putresp;
    }

}
