package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.AbiBereichCache;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Handles the inventory master (abistamm) and area plan (abibereich) services. The serviceVersion
 * string selects the operation. Return codes used here: 1 for not found or rejected, 96 for a
 * failed insert, 97 for a missing area plan, 98 for an unknown serviceVersion, and 99 for a
 * non-unique key.
 */
public class Application extends AbstractApplication implements B3MessageListener {
    /**
     * Cache names are the simple class names, and incCacheVersion is called with these keys.
     * Renaming a cache class therefore changes its key.
     */
    public static final String ABBIBEREICH_CACHENAME = AbiBereichCache.class.getSimpleName();
    public static final String ABISTAMM_CACHENAME = AbiStammCache.class.getSimpleName();
    public static final String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
    public static final String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();
    public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();

    private JournalWorker journalWorker;
    private AbstractSql sql;

    // für abi****
    private B2DataItem abiget(B2ByteBuffer b, String serviceVersion) throws SQLException {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getAbiStammReq, this);
        request.liesDich(b);
        // Only "IANZ" is answered here. Any other version sets 98 and returns null.
        if (serviceVersion.equals("IANZ")) {
            // online
            B3AbstractDataGroupItem a = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
            ResultSet rs = sql.executeQuery("select "+a.getSelectString()+
                "from abistamm where mandant=? and haushalt=? and abinummer=?",new Object[] {request.pKey});
            try {
                if (rs.next()) {
                    a.setContent(rs);
                    // A second row means the key is not unique. Code 99 is set, but the first row
                    // stays in a and is still returned.
                    if (rs.next()) {
                        setReturnCode(99);
                        setMessageText("Zugriff 'abistamm' nicht eindeutig.");
                    }
                } else {
                    // When nothing is found, code 1 is set and the unfilled item is still
                    // returned.
                    setReturnCode(1);
                    setMessageText("Inventur-Nummer nicht gefunden.");
                }
            } finally {
                sql.close(rs);
            }
            return a;
        } else {
            setReturnCode(98);
            return null;
        }
    }

    private B2DataItem abiput(B2ByteBuffer b, String serviceVersion, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAbiStammReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        request.liesDich(b);
        DtaAbiStammPKey pKey = (DtaAbiStammPKey) request.getPKeyZeile(0);
        DtaAbiStammData data = (DtaAbiStammData) request.getDataZeile(0);
        if ( serviceVersion.equals("IWRT")) {
            // is a new Insert
            String lastNr = "";
            // New numbers keep the first four characters of the requested abinummer as a prefix.
            // Only the running part after the dash is generated.
            String monYear = pKey.abinummer.toString().substring(0, 4);
            ResultSet rs =
                sql.executeQuery("select max(abinummer) from abistamm where mandant=? and haushalt=? and abinummer like ?",new Object[] {pKey.manHH, monYear +"%"});
            try {
                if (rs.next()) lastNr = rs.getString(1);
            } finally {
                sql.close(rs);
            }
            // max() returns one row even when nothing matches. Its value is then null, which is
            // replaced before substring is called.
            if (lastNr == null) lastNr =  "00000";
            // Characters from index 5 on are the running part after the four-character prefix and
            // the dash. For example, "ABCD-00007" yields prefix "ABCD", the part "00007" is handed
            // on, and the next number is built with width 5.
            pKey.abinummer.setContent(monYear+"-"+Methods.createNextKeyNr(lastNr.substring(5),5));
            sql.executeUpdate(
                    "insert into abistamm "+request.getInsertString(),
                    new Object[] {request});
            setMessageText("Inventur "+pKey.abinummer.toString().trim()+" angelegt.");
            // journal
            journalWorker.add( "ABIPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data,0, getMessageText() );
            // set message
            ((DtaAbiStamm)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiStamm)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
        } else if ( serviceVersion.equals("IUPD") || serviceVersion.equals("IUPS")) {
            // check for old status
            int oldStatus = -1;
            // oldStatus stays -1 when no row exists. The update below then touches no row and
            // reports "nicht vorhanden".
            ResultSet rs = sql.executeQuery("select status from abistamm where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next())
                    oldStatus = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            // With IUPD the stored status always wins over the sent one. Only IUPS can change the
            // status.
            if ( serviceVersion.equals("IUPD")) {
                // do not update status
                data.status.setContent(oldStatus);
            }
            // before update, get the old values
            B3AbstractDataGroupItem olddata = get("abistamm", pKey, data.getClass());
            int count = sql.executeUpdate(
                    "update abistamm set "+data.getUpdateString()+" where "+pKey.getWhereString(),
                    new Object[] {data,pKey});
            if (count == 1) {
                setMessageText("Inventur "+pKey.abinummer.toString().trim()+" ge\u00E4ndert.");
                // journal
                journalWorker.add( "ABIPUT",
                        serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata, data,0, getMessageText() );
                incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
                if (serviceVersion.equals("IUPS")) {
                    // apply status change; on failure restore the old status
                    DtaAbiStamm a = new DtaAbiStamm();
                    a.pKey.copyFrom(pKey);
                    a.data.copyFrom(data);
                    // If the status change fails, the row is written again with the old status.
                    // Code 1 is set only when that rewrite hits exactly one row. The journal entry
                    // above has already been written by then.
                    if (!updateInventurStatus(a,oldStatus,user)) {
                        // Fehler bei Update Inventar-Status
                        data.status.setContent(oldStatus);
                        count = sql.executeUpdate(
                                "update abistamm set "+data.getUpdateString()+" where "+pKey.getWhereString(),
                                new Object[] {data,pKey});
                        if (count == 1) {
                            setReturnCode(1);
                        }
                    }
                }
                // set message
                ((DtaAbiStamm)response.data).pKey.copyFrom(request.getPKeyZeile(0));
                ((DtaAbiStamm)response.data).data.copyFrom(request.getDataZeile(0));
            } else {
                setMessageText("Inventur "+pKey.abinummer.toString().trim()+" nicht vorhanden.");
                setReturnCode(1);
            }
        } else if ( serviceVersion.equals("IDEL")) {
            // delete abbibereiche
            sql.executeUpdate("delete from abibereich where "+pKey.getWhereString(),new Object[] {pKey});
            // delete gangliste
            sql.executeUpdate("delete from gangliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete zaehlliste
            sql.executeUpdate("delete from zaehlliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete raumliste
            sql.executeUpdate("delete from raumliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete ergebnisliste
            sql.executeUpdate("delete from ergebnisliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete temporary inventar
            sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(),new Object[] {pKey});
            // delete temporary inventarfoto
            sql.executeUpdate("delete from inventarfototmp where "+pKey.getWhereString(),new Object[] {pKey});
            // reset abinummer in inventar
            sql.executeUpdate("update inventar set abinummer=? where "+pKey.getWhereString(),new Object[] {"",pKey});
            // delete abistamm
            sql.executeUpdate("delete from abistamm where "+pKey.getWhereString(),new Object[] {pKey});
            setMessageText("Inventur "+pKey.abinummer.toString().trim()+" gel\u00F6scht.");
            // journal
            journalWorker.add( "ABIPUT",serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            // incCacheVersion
            incCacheVersion(pKey.getMandant(), ABISTAMM_CACHENAME, true);
            // The inventory's dependent lists are cached too, so every cache touched by the
            // deletes is invalidated. ergebnisliste and the tmp tables have no cache version here.
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
            incCacheVersion(pKey.getMandant(), RAUMLISTE_CACHENAME, true);
        } else {
            setReturnCode(98);
        }
        return response;
    }

    private B2DataItem abbput(B2ByteBuffer b, String serviceVersion, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        request.liesDich(b);
        DtaAbiBereichPKey pKey = (DtaAbiBereichPKey) request.getPKeyZeile(0);
        DtaAbiBereichData data = (DtaAbiBereichData) request.getDataZeile(0);
        if (serviceVersion.equals("IWRT") || serviceVersion.equals("IUPD")) {
            // bereich schon durch eine Inventur abgedeckt?
            String inventur = uniqueAbiBereiche(pKey,data, false, true);
            if (inventur != null) {
                data.gebaeude.setFAttribut('X');
                setMessageText("Bereich ist mit Inventur "+inventur.trim()+" abgedeckt.");
                setReturnCode(1);
                return response;
            }
        }
        if ( serviceVersion.equals("IWRT")) {
            // is a new Insert
            ResultSet rs = sql.executeQuery(
                "select max(bernummer) from abibereich "+
                "where mandant=? and haushalt=? and abinummer=?",
                    new Object[] {pKey.abistammPKey});
            String lastNr = "";
            try {
                if (rs.next())
                    lastNr = rs.getString(1);
            } finally {
                sql.close(rs);
            }
            // Area numbers run per inventory (mandant, haushalt, abinummer) with width 10.
            pKey.bernummer.setContent(Methods.createNextKeyNr(lastNr,10));
            // Puts the generated number into the request key row, because the insert takes its
            // values from the request.
            request.getPKeyZeile(0).copyFrom(pKey);
            int count = sql.executeUpdate(
                "insert into abibereich "+request.getInsertString(),
                    new Object[] {request});
            if (count == 1) {
                setMessageText("Sachplan angelegt.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data,0, getMessageText() );
                // set message
                ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
                ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            } else {
                setReturnCode(96);
                setMessageText("Fehler bei Anlage Sachplans.");
            }
            // The cache version is raised even when the insert hit no row.
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IUPD")) {
            // check if exists
            ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                "from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?",
                    new Object[] {pKey});
            try {
                if (!rs.next()) {
                    // A missing area plan returns 97 without an update, a journal entry or a cache
                    // bump.
                    setReturnCode(97);
                    return response;
                }
                // inquire
                new DtaAbiBereichData().setContent(rs);
            } finally {
                sql.close(rs);
            }
            // Old values are read before the update for the journal.
            B3AbstractDataGroupItem olddata = get("abibereich",pKey,data.getClass());
            // update
            int count = sql.executeUpdate(
                    "update abibereich set "+request.getDataZeile(0).getUpdateString()+
                    " where mandant=? and haushalt=? and abinummer=? and bernummer=? ",
                        new Object[] {request.getDataZeile(0), request.getPKeyZeile(0)});
            if (count == 1) {
                setMessageText("Sachplan ge\u00E4ndert.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata, data, 0, getMessageText());
            } else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
            // set message
            ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IFOR")) {
            B3AbstractDataGroupItem olddata = get("abibereich",pKey,data.getClass());
            // IFOR writes only the formula column. All other fields in the request are ignored.
            int count = sql.executeUpdate(
                    "update abibereich set formel=? where "+
                    "mandant=? and haushalt=? and abinummer=? and bernummer=? ",
                        new Object[] {((DtaAbiBereichData)request.getDataZeile(0)).formel, request.getPKeyZeile(0)});
            // Any positive count counts as success here, not just exactly one row.
            if (count > 0) {
                setMessageText("Formel gespeichert.");
                journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, olddata,
                    data, 0, getMessageText());
            } else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
            // set message
            ((DtaAbiBereich)response.data).pKey.copyFrom(request.getPKeyZeile(0));
            ((DtaAbiBereich)response.data).data.copyFrom(request.getDataZeile(0));
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else if ( serviceVersion.equals("IDEL")) {
            // check if exists
            ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                " from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?",
                    new Object[] {pKey});
            try {
                // delete
                sql.executeUpdate("delete from abibereich where mandant=? and haushalt=? and abinummer=? and bernummer=?", new Object[] {pKey});
            } finally {
                sql.close(rs);
            }
            setMessageText(" Sachplan gel\u00F6scht.");
            // The journal entry and the cache bump happen however many rows the delete removed.
            journalWorker.add( "ABBPUT", serviceVersion, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), ABBIBEREICH_CACHENAME, true);
        } else
            setReturnCode(98);
        return response;
    }

    private B2DataItem abistatus(B2ByteBuffer b, String serviceVersion, String user) throws Exception {
        B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStatusReq, this);
        B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        request.liesDich(b);
        DtaAbiStammPKey pKey = (DtaAbiStammPKey) request.sKey;
        // The number formatter is set for this mandant/haushalt before any branch runs.
        setInvNumFormatter(pKey.manHH);
        if (serviceVersion.equals("OPEN")) {
            initAbinummer(request, response, user);
        } else if (serviceVersion.equals("STAR")) {
            createZaehlliste(request, response, user);
        } else if (serviceVersion.equals("ENDE")) {
            createErgebnisliste(request, response, user);
        } else if (serviceVersion.equals("FERT")) {
            writeErgebnisse(request, response, user);
        } else if (serviceVersion.equals("DELZ")) {
            // delete zaehlliste
            sql.executeUpdate("delete from zaehlliste where "+pKey.getWhereString(),new Object[] {pKey});
            // delete inventartmp
            sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(),new Object[] {pKey});
            // delete inventarfototmp
            sql.executeUpdate("delete from inventarfototmp where "+pKey.getWhereString(),new Object[] {pKey});
            // reset abinummer in inventar
            sql.executeUpdate("update inventar set abinummer=? where "+pKey.getWhereString(),new Object[] {"",pKey});
            // incCacheVersion
            incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
        } else if (serviceVersion.equals("OCNT")) {
            // anzahl sachplaene
            ResultSet rs = sql.executeQuery("select count(*) from abibereich where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next()) {
                    // Count answers always carry exactly one row, with the number in row 0.
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("SCNT")) {
            // anzahl raumlisten
            ResultSet rs = sql.executeQuery("select count(*) from raumliste where "+pKey.getWhereString(),new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("ECNT")) {
            // anzahl erfasst
            ResultSet rs = sql.executeQuery(
                "select count(distinct nummer) " +
                "from zaehlliste z left join raumliste r on " +
                "z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr and " +
                "((z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum) or " +
                "(z.sollgebaeude=r.gebaeude and z.solletage=r.etage and z.sollraum=r.raum)) " +
                "where "+pKey.getWhereString("z")+" and r.status=3",new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else if (serviceVersion.equals("FCNT")) {
            // anzahl ausgewaehlte ergebnisse
            ResultSet rs = sql.executeQuery("select count(*) " +
                    "from ergebnisliste where "+
                    pKey.getWhereString()+" and chkauswahl='X'",new Object[] {pKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
        } else
            setReturnCode(98);
        return response;
    }

    private B2DataItem abiqry(B2ByteBuffer b, String serviceVersion, String user) throws SQLException {
        if (serviceVersion.equals("IQRY")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStammReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryAbiStammResp);
            request.liesDich(b);
            DtaMandantPKey pKey = (DtaMandantPKey) request.sKey;
            int j=0;
            // Haushalt "0000" asks for all households of the mandant. Rows are then filtered by
            // the user's online permission.
            if (pKey.haushalt.toString().equals("0000")) {
                // Haushalt leer, mit Online-Berechtigung abfragen
                TreeMap<String,DtaPerm> perms = getPermissionMap(pKey.getMandant(),user);
                // Paging works by key: rows come after the token. A blank token is replaced by "
                // ", so the first page starts at the lowest abinummer.
                ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                        "from abistamm where mandant=? and abinummer>? "+ sql.getSelectSuffix("mandant, abinummer",-1),
                    new Object[] {pKey.mandant,
                        request.token.toString().trim().length()!=0?request.token.toString().trim() : " "});
                try {
                    // One object is reused for every row. Accepted rows are copied into the
                    // response.
                    DtaAbiStamm inv = new DtaAbiStamm();
                    // j counts only accepted rows. The loop may read past rejected rows until the
                    // page is full or the result ends.
                    while ( (j<response.zeile.length) && rs.next() ) {
                        inv.setContent(rs);
                        // Permission lookup order: exact mandant+haushalt, then the mandant with a
                        // blank haushalt, then the all-blank entry.
                        DtaPerm p = perms.get(inv.pKey.manHH.mandant.toString()+inv.pKey.manHH.haushalt.toString());
                        if (p == null) {
                            p = perms.get(inv.pKey.manHH.mandant.toString()+"    ");
                            if (p == null) p=perms.get("       ");
                        }
                        // Rows without a permission entry, or with p_online below 3, are skipped.
                        // They do not move the token.
                        if ((p != null) && (p.data.p_online.getContent()>=3)) {
                            response.getZeile(j).copyFrom(inv);
                            // The token is the abinummer of the last returned row, so the next
                            // request continues after it.
                            response.token.setContent(((DtaAbiStamm)response.getZeile(j)).pKey.abinummer.toString());
                            j++;
                        }
                    }
                    response.count.setContent(j);
                } finally {
                    sql.close(rs);
                }
            } else {
                // ohne Online-Berechtigung
                ResultSet rs = sql.executeQuery("select "+response.getSelectString()+
                        "from abistamm where mandant=? and haushalt=? and abinummer>? "+sql.getSelectSuffix("mandant, haushalt, abinummer",-1),
                    new Object[] {request.sKey,
                        request.token.toString().trim().length()!=0?request.token.toString().trim():" "});
                try {
                    while ( (j<response.zeile.length) && rs.next() ) {
                        response.getZeile(j).setContent(rs);
                        response.token.setContent(((DtaAbiStamm)response.getZeile(j)).pKey.abinummer.toString());
                        j++;
                    }
                    response.count.setContent(j);
                } finally {
                    sql.close(rs);
                }
            }
            return response;
        } else if (serviceVersion.equals("CNT")) {
            // CNT counts all inventories of one mandant and haushalt, with no permission check.
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryAbiStammReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            request.liesDich(b);
            ResultSet rs = sql.executeQuery(
                "select count(*) from abistamm where mandant=? and haushalt=?",
                    new Object[] {request.sKey});
            try {
                if (rs.next()) {
                    response.count.setContent(1);
                    DtaCountData cnt = (DtaCountData) response.getZeile(0);
                    cnt.count.setContent(rs.getInt(1));
                }
            } finally {
                sql.close(rs);
            }
            return response;
        } else
            setReturnCode(98);
        // Unknown versions get 98 and a null result.
        return null;
    }

}
