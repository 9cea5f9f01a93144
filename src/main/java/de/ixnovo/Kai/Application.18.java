package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.data.DtaBereichData;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypData;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

/**
 * Anwendungslogik für das KAI-Modul
 *
 */
public class Application extends AbstractApplication implements B3MessageListener {
    /* name of the bereich cache */
    public static final String BEREICH_CACHENAME = BereichCache.class.getSimpleName();
    /* name of the etiketten type cache */
    public static final String ETITYP_CACHENAME = EtiTypCache.class.getSimpleName();
    /* name of the etiketten layout cache */
    public static final String ETILAY_CACHENAME = EtiLayCache.class.getSimpleName();
    /* name of the etiketten position cache */
    public static final String ETIPOS_CACHENAME = EtiPosCache.class.getSimpleName();

    /* journal worker */
    private JournalWorker journalWorker;
    /* database specific sql implementation */
    private AbstractSql sql;

    private B2DataItem berput(final B2ByteBuffer buffer, final String command, final String userName) throws Exception {

        final B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq, this);
        final B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);

        req.liesDich(buffer);
        resp.data.copyFrom(req.getDataZeile(0));
        final DtaBereichPKey pkey = (DtaBereichPKey) req.getPKeyZeile(0);
        final DtaBereichData data = (DtaBereichData) req.getDataZeile(0);

        final DtaMandant mandant = getMandantHaushalt(pkey.orgEinheitKey.manHH);

        // Prüfung auf Nullfelder
        if (command.equals("IWRT") || command.equals("IUPD")) {
            if (pkey.bereich.isContentEmpty()) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " erforderlich.");
                return resp;
            }
            if (data.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return resp;
            }
        }

        // Bereich anlegen
        if (command.equals("IWRT")) {
            // Prüfdaten
            if (count2("orgeinheit", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit}, false, BuckreisEnum.BUKREISVATER) == 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + " nicht vorhanden.");
                return resp;
            }
            if (count2("bereich", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " existiert bereits.");
                return resp;
            }
            // Bereich anlegen
            sql.executeUpdate("insert into bereich " + req.getInsertString(), new Object[]{req});
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            final ResultSet rs = sql.executeQuery("select "
                    + resp.getSelectString() + "from bereich where "
                    + pkey.getWhereString() + orgWhere, new Object[]{pkey});
            // Select muss einen Datensatz liefern, sonst Zugriff verweigert
            try {
                if (!rs.next()) {
                    sql.executeUpdate("delete from bereich where " + pkey.getWhereString(), new Object[]{pkey});
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Anlegen von " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "-" + pkey.bereich.toString().trim() + ".");
                    return resp;
                }
            } finally {
                sql.close(rs);
            }

            setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " angelegt.");
            journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, null, data, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);

            // Bereich ändern
        } else if (command.equals("IUPD")) {
            B3AbstractDataGroupItem oldData = get("bereich", pkey, data.getClass());
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            // Datensatz ändern
            if (sql.executeUpdate("update bereich set " + data.getUpdateString() + " where " + pkey.getWhereString() + orgWhere, new Object[]{data, pkey}) > 0) {
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " geändert.");
                journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, data, 0, getMessageText());
                // Cache aktualisieren
                incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);
            } else {
                // Datensatz geändert von anderem User bzw. gelöscht
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }

            // Berreich löschen
        } else if (command.equals("IDEL")) {
            // Prüfdaten
            int count = count2("bereich", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich}, false);
            if (count == 0) {
                setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }
            if (count == 1) {
                int cnt = getDiffCountForChilds("bereich", "inventar", pkey.orgEinheitKey.manHH, new B2DataElementItem[]{pkey.orgEinheitKey.orgeinheit, pkey.bereich});
                if (cnt > 0) {
                    setReturnCode(99);
                    if (cnt == 1) {
                        setMessageText("Für " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "/" + pkey.bereich.toString().trim() + " existiert noch ein Inventargut.");
                        return resp;
                    }
                    setMessageText("Für " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "/" + pkey.bereich.toString().trim() + " existieren noch " + cnt + " Inventargüter.");
                    return resp;
                }
            }
            String orgWhere = getOrgWhere(userName, pkey.orgEinheitKey.manHH, true);
            final ResultSet rs = sql.executeQuery("select "
                    + resp.getSelectString() + "from bereich where "
                    + pkey.getWhereString() + orgWhere, new Object[]{pkey});
            // Select muss einen Datensatz liefern, sonst Zugriff verweigert
            try {
                if (!rs.next()) {
                    setReturnCode(99);
                    setMessageText("Keine Berechtigung zum Löschen von " + mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.orgEinheitKey.orgeinheit.toString().trim() + "-" + pkey.bereich.toString().trim() + ".");
                    return resp;
                }
            } finally {
                sql.close(rs);
            }

            B3AbstractDataGroupItem oldData = get("bereich", pkey, data.getClass());

            sql.executeUpdate("delete from bereich where " + pkey.getWhereString(), new Object[]{pkey});
            deleteTabellenDaten(pkey.orgEinheitKey.manHH, "UEINH", pkey.orgEinheitKey.orgeinheit.getContent(), pkey.bereich.getContent(), null, null, null);
            setMessageText(mandant.data.bezeichnungBereich.getContent().trim() + " " + pkey.bereich.toString().trim() + " gelöscht.");
            journalWorker.add("BERPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, null, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), BEREICH_CACHENAME, true);
        } else {
            setReturnCode(98);
        }

        return resp;
    }

    private B2DataItem ettput(final B2ByteBuffer buffer, final String command, final String userName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq, this);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);

        req.liesDich(buffer);
        resp.data.copyFrom(req.getDataZeile(0));
        final DtaEtiTypPKey pkey = (DtaEtiTypPKey) req.getPKeyZeile(0);
        final DtaEtiTypData data = (DtaEtiTypData) req.getDataZeile(0);

        // Prüfung auf Nullfelder
        if (command.equals("IWRT") || command.equals("IUPD")) {
            if (pkey.etityp.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Etikettentyp erforderlich.");
                return resp;
            }
        }
        if (command.equals("ADEL")) {
            // Layouts in diesem Haushalt?
            ResultSet rs;
            if (pkey.getBucKr().equals("0000")) {
                rs = sql.executeQuery("select " + new DtaEtiLay().getSelectString() + " from etilay where mandant=? and etityp=?", new Object[]{pkey.getMandant(), pkey.etityp.toString()});
            } else {
                rs = sql.executeQuery("select " + new DtaEtiLay().getSelectString() + " from etilay where mandant=? and haushalt=? and etityp=?", new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.etityp.toString()});
            }
            try {
                TreeMap<String, DtaPerm> permList = getPermissionMap(pkey.getMandant(), userName);
                while (rs.next()) {
                    // Einzelresult
                    DtaEtiLay lay = new DtaEtiLay();
                    lay.setContent(rs);
                    DtaPerm perm = getPerm(permList, lay.pKey.etiTypPKey.manHH);
                    if (perm == null || perm.data.p_config.isContentZero()) {
                        // keine Berechtigung
                        setReturnCode(99);
                        setMessageText("Keine Berechtigung zum Löschen des Etikettenlayouts " + lay.getBucKr().trim() + "/" + lay.pKey.etiTypPKey.etityp.toString().trim() + "/" + lay.pKey.etilay.toString().trim() + ".");
                        return resp;
                    }
                }
            } finally {
                sql.close(rs);
            }
        }

        // Etikettentyp anlegen
        if (command.equals("IWRT")) {
            // Prüfdaten
            if (count2("etityp", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, false
                    , BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText("Etikettentyp " + pkey.etityp.toString().trim() + " existiert bereits.");
                return resp;
            }
            if (pkey.etityp.getContent().startsWith("@")) {
                setReturnCode(99);
                setMessageText("Etikettentyp darf nicht mit einem \"@\" Zeichen beginnen.");
                return resp;
            }

            sql.executeUpdate("insert into etityp " + req.getInsertString(), new Object[]{req});

            setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " angelegt.");
            journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, null, data, 0, getMessageText());
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);

            // Etikettentyp ändern
        } else if (command.equals("IUPD")) {
            B3AbstractDataGroupItem oldData = get("etityp", pkey, data.getClass());
            if (sql.executeUpdate("update etityp set " + req.getDataZeile(0).getUpdateString() + " where mandant=? and haushalt=? and etityp=? ", new Object[]{req.getDataZeile(0), req.getPKeyZeile(0)}) > 0) {
                setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " geändert.");
                journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, oldData, data, 0, getMessageText());
                // Cache aktualisieren
                incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);
            } else {
                // Datensatz zwischendurch gelöscht oder von anderem User geändert
                setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " nicht vorhanden.");
                setReturnCode(96);
                return resp;
            }

            // Etikettentyp löschen
        } else if (command.equals("IDEL") || command.equals("ADEL")) {

            if (command.equals("IDEL")) {
                // Prüfdaten
                int anzLayouts = getDiffCountForChilds("etityp", "etilay", pkey.manHH, new B2DataElementItem[]{pkey.etityp});
                if (anzLayouts > 0) {
                    setReturnCode(2);
                    if (anzLayouts == 1) {
                        setMessageText("Für Etikettentyp " + pkey.etityp.toString().trim() + " existiert ein Etikettenlayout.");
                    } else {
                        setMessageText("Für Etikettentyp " + pkey.etityp.toString().trim() + " existieren noch " + anzLayouts + " Etikettenlayouts.");
                    }
                    return resp;
                }
            }

            sql.executeUpdate("delete from etityp where mandant=? and haushalt=? and etityp=? ", new Object[]{req.getPKeyZeile(0)});
            // Verweise der Buchungskreise auf den Etikettentyp zurücksetzen
            sql.executeUpdate("update buchungskreise set etilay=?, etityp=? where mandant=? and etityp=? " + Methods.getBucKrWhere("", pkey.getBucKr(), false, true, "buckr"), new Object[]{null, null, pkey.manHH.mandant, pkey.etityp});

            setMessageText("Etikettentyp " + ((DtaEtiTypPKey) req.getPKeyZeile(0)).etityp.toString().trim() + " gelöscht.");
            journalWorker.add("ETTPUT", command, pkey.getMandant(), pkey.getBucKr(), userName, pkey, data, null, 0, getMessageText());

            if (command.equals("ADEL")) {

                // Alle Layouts holen
                List<DtaEtiLay> etilayList = (List<DtaEtiLay>) query("etilay", pkey.manHH, DtaEtiLay.class, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                // Alle Layouts löschen
                delete("etilay", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});

                // Alle Positionen löschen
                delete("etipos", pkey.manHH, new B2DataElementItem[]{pkey.etityp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});

                // jetzt Journaleinträge
                for (DtaEtiLay dta : etilayList) {
                    journalWorker.add("ETLPUT", command, dta.pKey.getMandant(), dta.pKey.getBucKr(), userName, dta.pKey, dta.data, null, 0, "Etikettenlayout " + dta.pKey.etilay.toString().trim() + " gelöscht.");
                }

                incCacheVersion(pkey.getMandant(), ETILAY_CACHENAME, true);
                incCacheVersion(pkey.getMandant(), ETIPOS_CACHENAME, true);
            }
            // Cache aktualisieren
            incCacheVersion(pkey.getMandant(), ETITYP_CACHENAME, true);
        } else {
            setReturnCode(98);
        }
        return resp;
    }

    private B2DataItem ettqry(final B2ByteBuffer buffer, final String command) throws SQLException {

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEttReq, this);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryEttResp);

        req.liesDich(buffer);
        final DtaMandantPKey pkey = (DtaMandantPKey) req.sKey;

        // Stammetikettentypen senden
        if (command.equals("IQRD")) {
            // Standardetiketten aus Methods
            int i = 0;
            if (req.token.isContentEmpty()) {
                List<DtaEtiTyp> etiList = (List<DtaEtiTyp>) Methods.getStandartEtiTypen(new DtaMandantPKey());
                for (DtaEtiTyp data : etiList) {
                    resp.getZeile(i).copyFrom(data);
                    resp.token.setContent(((DtaEtiTyp) resp.getZeile(i)).pKey.etityp.toString());
                    i++;
                }
                resp.count.setContent(i);
            } else {
                resp.count.setContent(0);
            }

            // Buchungskreisspezifische Etiketten lesen
        } else if (command.equals("IQRE")) {
            String bWhere = Methods.getBucKrWhere("", ((DtaMandantPKey) req.sKey).haushalt.toString(), true, true);
            final ResultSet rs = sql.executeQuery("select "
                            + sql.getSelectPrefix(resp.zeile.length)
                            + resp.getSelectString()
                            + " from etityp where mandant=? "
                            + bWhere + " and etityp>? "
                            + sql.getSelectSuffix("mandant, etityp", resp.zeile.length),
                    new Object[]{pkey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 25)});
            // Daten holen
            try {
                int i = 0;
                while (i < resp.zeile.length && rs.next()) {
                    resp.getZeile(i).setContent(rs);
                    resp.token.setContent(((DtaEtiTyp) resp.getZeile(i)).pKey.etityp.toString());
                    i++;
                }
                resp.count.setContent(i);
            } finally {
                sql.close(rs);
            }

            // Anzahl der Datensätze
        } else if (command.equals("CNT")) {
            B3MessageQryResponse resp2 = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            resp2.count.setContent(1);

            int anzdta = 0;
            final ResultSet rs = sql.executeQuery(
                    "select count(*) from etityp where mandant=? and haushalt=? ",
                    new Object[]{pkey});
            // Daten holen
            try {
                if (rs.next()) {
                    anzdta = rs.getInt(1);
                }
                ((DtaCountData) resp2.getZeile(0)).count.setContent(anzdta);
            } finally {
                sql.close(rs);
            }
            return resp2;

        } else {
            setReturnCode(98);
        }
        return resp;
    }



}
