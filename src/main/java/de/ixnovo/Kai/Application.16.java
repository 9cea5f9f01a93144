package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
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
import java.util.List;
import java.util.TreeMap;

/**
 * Handles the U-Typ put request and the Orgeinheit query and get requests. Validation failures set
 * return code 99 and unknown function codes set 98, and the response is still returned to the
 * caller.
 */
@SuppressWarnings({"SqlResolve", "SqlDialectInspection"})
public class Application extends AbstractApplication implements B3MessageListener {
    @SuppressWarnings("WeakerAccess")
    public static final String FREEITEMSDEF_CACHENAME = FreeItemCache.class.getSimpleName();
    @SuppressWarnings("WeakerAccess")
    public static final String UNTERTYPEN_CACHENAME = UTypenCache.class.getSimpleName();

    private JournalWorker journalWorker;
    private AbstractSql sql;

    @SuppressWarnings("unchecked")
    private B2DataItem utyput(B2ByteBuffer bb, String function, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putUTypeReq, this);
        B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putUTypeResp);

        request.liesDich(bb);

        // The submitted data is echoed back, so even error returns carry what the client sent.
        response.data.copyFrom(request.getDataZeile(0));

        DtaUTypePKey pKeyZeile = (DtaUTypePKey) request.getPKeyZeile(0);
        DtaUTypeData dataZeile = (DtaUTypeData) request.getDataZeile(0);

        // Insert and update both require a non-empty U-Typ key and Bezeichnung.
        if (function.equals("IWRT") || function.equals("IUPD")) {
            if (pKeyZeile.untertyp.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("U-Typ erforderlich.");
                return response;
            }
            if (dataZeile.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return response;
            }
        }
        else if (function.equals("ADEL")) {
            // ADEL first checks the configuration permission for every free item under this U-Typ.
            // A single item whose budget circle has no permission entry, or has p_config zero,
            // rejects the whole delete before anything is removed.
            ResultSet rs = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? and haupttyp=? and untertyp=?", new Object[]{pKeyZeile.getMandant(), pKeyZeile.hauptTypeKey.haupttyp.toString(), pKeyZeile.untertyp.toString()});
            try {
                TreeMap<String, DtaPerm> map = getPermissionMap(pKeyZeile.getMandant(), user);
                while (rs.next()) {
                    DtaFreeItem fi = new DtaFreeItem();
                    fi.setContent(rs);
                    DtaPerm p = getPerm(map, fi.pKey.typeKey.hauptTypeKey.manHH);
                    if (p == null || p.data.p_config.isContentZero()) {
                        setReturnCode(99);
                        setMessageText("Keine Berechtigung zum L\u00f6schen des Freifelds " + fi.getBucKr().trim() + "/" + fi.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim() + "/" + fi.pKey.typeKey.untertyp.toString().trim() + "/" + fi.pKey.name.toString().trim() + ".");
                        return response;
                    }
                }
            } finally {
                // Runs on the early return as well, so the result set is released whenever the
                // permission check rejects the delete.
                sql.close(rs);
            }
        }

        if (function.equals("IWRT")) {
            // The H-Typ must exist at the parent circle level before a U-Typ can be created under
            // it.
            if (count2("haupttypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp}, false, BuckreisEnum.BUKREISVATER) == 0) {
                setReturnCode(99);
                setMessageText("H-Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + " nicht vorhanden.");
                return response;
            }
            // The insert is rejected if the U-Typ already exists at either the child or the parent
            // circle level.
            if (count2("untertypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
                setReturnCode(99);
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " existiert bereits.");
                return response;
            }
            sql.executeUpdate("insert into untertypen " + request.getInsertString(), new Object[]{request});
            setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " angelegt.");
            journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, null, dataZeile, 0, getMessageText());
            // The version bump lets cached U-Typ lists be reloaded after the change.
            incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
        }
        else if (function.equals("IUPD")) {
            // The old contents are kept for the journal. They are read before the update
            // overwrites them.
            B3AbstractDataGroupItem old = get("untertypen", pKeyZeile, dataZeile.getClass());
            if(sql.executeUpdate("update untertypen set " + dataZeile.getUpdateString() + " where " + pKeyZeile.getWhereString(), new Object[]{dataZeile, pKeyZeile }) > 0 ) {
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " ge\u00e4ndert.");
                journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, old, dataZeile, 0, getMessageText());
                incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
            } else {
                setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " nicht vorhanden.");
                // Code 96 means no row matched the key.
                setReturnCode(96);
            }
        }
        else if (function.equals("IDEL") || function.equals("ADEL")) {
            // The inventory and free item checks run only when the U-Typ is counted exactly once
            // at the parent circle level. Otherwise the delete goes ahead without them.
            if(count2("untertypen", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, false, new BuckreisEnum[]{BuckreisEnum.BUKREISVATER}) == 1) {
                int anz = getDiffCountForChilds("untertypen", "inventar", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp});
                if (anz > 0) {
                    setReturnCode(1);
                    if(anz == 1)
                        setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existiert noch ein Inventargut.");
                    else
                        setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existieren noch " + anz + " Inventarg\u00fcter.");
                    return response;
                }
                // Only IDEL refuses when free items exist, with return code 2. ADEL removes them
                // further down.
                if (function.equals("IDEL")) {
                    anz = getDiffCountForChilds("untertypen", "freeitemsdef", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp});
                    if (anz > 0) {
                        setReturnCode(2);
                        if(anz == 1)
                            setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existiert noch ein Freifeld.");
                        else
                            setMessageText("F\u00fcr den Typ " + pKeyZeile.hauptTypeKey.haupttyp.toString().trim() + "/" + pKeyZeile.untertyp.toString().trim() + " existieren noch " + anz + " Freifelder.");
                        return response;
                    }
                }
            }
            // The row is read before the delete so the journal entry can record its previous
            // contents.
            B3AbstractDataGroupItem old = (get("untertypen", pKeyZeile, dataZeile.getClass()));
            sql.executeUpdate("delete from untertypen where " + pKeyZeile.getWhereString(), new Object[]{pKeyZeile });
            setMessageText("U-Typ " + pKeyZeile.untertyp.toString().trim() + " gel\u00f6scht.");
            journalWorker.add("UTYPUT", function, pKeyZeile.getMandant(), pKeyZeile.getBucKr(), user, pKeyZeile, old, null, 0, getMessageText());
            if (function.equals("ADEL")) {
                // The free items are read before they are deleted so each one can still be
                // journaled afterwards.
                List items = query("freeitemsdef", pKeyZeile.hauptTypeKey.manHH, DtaFreeItem.class, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, new BuckreisEnum[]{BuckreisEnum.BUKREISKINDER});
                delete("freeitemsdef", pKeyZeile.hauptTypeKey.manHH, new B2DataElementItem[]{pKeyZeile.hauptTypeKey.haupttyp, pKeyZeile.untertyp}, BuckreisEnum.BUKREISKINDER);
                for (DtaFreeItem fi : (List<DtaFreeItem>) items) {
                    journalWorker.add("FIDPUT", function, fi.pKey.getMandant(), fi.pKey.getBucKr(), user, fi.pKey, fi.data, null, 0, "Freifeld " + fi.pKey.name.toString().trim() + " gel\u00f6scht.");
                }
                incCacheVersion(pKeyZeile.getMandant(), FREEITEMSDEF_CACHENAME, true);
            }
            // Table data stored under "UTYP" for this H-Typ/U-Typ pair is removed together with
            // the type.
            deleteTabellenDaten(pKeyZeile.hauptTypeKey.manHH, "UTYP", pKeyZeile.hauptTypeKey.haupttyp.getContent(), pKeyZeile.untertyp.getContent(), null, null, null);
            incCacheVersion(pKeyZeile.getMandant(), UNTERTYPEN_CACHENAME, true);
        }
        else {
            // Unknown function code.
            setReturnCode(98);
        }

        return response;
    }

    @SuppressWarnings("unchecked")
    private B2DataItem orgqry(B2ByteBuffer bb, String function, String user) throws Exception {
        if(function.equals("IQRY") || function.equals("IQRX") || function.equals("IQRE") || function.equals("IQRS")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryOrgReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryOrgResp);

            request.liesDich(bb);

            DtaMandantPKey sKey = (DtaMandantPKey) request.sKey;
            ResultSet rs;
            if (function.equals("IQRS")) {
                // The key is filled to 10 characters to match the orgeinheit width that the BULK
                // token also assumes.
                String where = Methods.getBucKrWhere("", ((DtaMandantPKey) request.sKey).haushalt.toString(), true, function.equals("IQRE"));
                // IQRS adds no user-dependent getOrgWhere condition, unlike IQRX, IQRE and IQRY.
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from orgeinheit where mandant=? " + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, orgeinheit", response.zeile.length), new Object[]{sKey.mandant.toString(), B2Convert.fill(request.token.toString().trim(), 10)});
            }
            else if (function.equals("IQRX") || function.equals("IQRE")) {
                String where = getOrgWhere(user, sKey, false);
                String where2 = Methods.getBucKrWhere("", ((DtaMandantPKey) request.sKey).haushalt.toString(), true, function.equals("IQRE"));
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + " from orgeinheit where mandant=? " + where2 + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, orgeinheit", response.zeile.length), new Object[]{sKey.mandant.toString(), B2Convert.fill(request.token.toString().trim(), 10)});
            }
            else {
                String where = getOrgWhere(user, sKey, false);
                rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from orgeinheit where mandant=? and haushalt=? " + where + " and orgeinheit>? " + sql.getSelectSuffix("mandant, haushalt, orgeinheit", response.zeile.length), new Object[]{sKey, B2Convert.fill(request.token.toString().trim(), 10)});
            }
            int x = 0;
            try {
                // Stops at the response capacity. The token keeps the key of the last row sent, so
                // the next request with "orgeinheit>token" continues after it. When no rows match,
                // the token is not set here.
                while(x < response.zeile.length && rs.next()) {
                    response.getZeile(x).setContent(rs);
                    // The token becomes the orgeinheit of the row just filled.
                    response.token.setContent(((DtaOrgEinheit) response.getZeile(x)).pKey.orgeinheit.toString());
                    x++;
                }
                // count reports how many rows were actually filled, from 0 up to zeile.length.
                response.count.setContent(x);
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else if(function.equals("BULK")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryOrgResp);

            request.liesDich(bb);

            // The BULK token is haushalt (4 chars) followed by orgeinheit (10 chars), and it must
            // hold at least 14 characters or substring throws. For example, "HHHHOOOOOOOOOO"
            // resumes after haushalt "HHHH" and orgeinheit "OOOOOOOOOO". AND binds tighter than
            // OR, which gives key order across budget years.
            ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() + "from orgeinheit where mandant=? and (haushalt>? or haushalt=? and orgeinheit>?)" + sql.getSelectSuffix("mandant, haushalt, orgeinheit", response.zeile.length), new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(), request.token.toString().substring(0, 4), request.token.toString().substring(0, 4), request.token.toString().substring(4, 14)});
            int x = 0;
            try {
                while(x < response.zeile.length && rs.next()) {
                    ((DtaOrgEinheit) response.getZeile(x)).setContent(rs);
                    response.token.setContent(((DtaOrgEinheit) response.getZeile(x)).pKey.manHH.haushalt.toString() + ((DtaOrgEinheit) response.getZeile(x)).pKey.orgeinheit.toString());
                    x++;

                }
                response.count.setContent(x);
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else if(function.equals("CNT")) {
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryOrgReq, this);
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);

            request.liesDich(bb);

            DtaMandantPKey man = (DtaMandantPKey) request.sKey;
            String where = getOrgWhere(user, man, false);

            // A single result row carries the total.
            response.count.setContent(1);
            int count1 = 0, count2 = 0;
            ResultSet rs = sql.executeQuery("select count(*) from orgeinheit where mandant=? and haushalt=? " + where, new Object[] {man});
            try {
                if(rs.next())
                    count1 = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            rs = sql.executeQuery("select count(*) from bereich where mandant=? and haushalt=? " + where, new Object[] {man});
            try {
                if(rs.next())
                    count2 = rs.getInt(1);
            } finally {
                sql.close(rs);
            }
            ((DtaCountData) response.getZeile(0)).count.setContent(count1 + count2);
            return response;
        }
        else {
            setReturnCode(98);
        }
        // An unknown function returns null with return code 98.
        return null;
    }

    @SuppressWarnings("unchecked")
    private B2DataItem orgget(B2ByteBuffer bb, String function, String user) throws Exception {
        B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getOrgReq, this);
        B3AbstractDataGroupItem response = MessageFactory.newGetResp(MessageFactory.getOrgResp);
        DtaMandant m = getMandantHaushalt(((DtaOrgEinheitPKey) request.pKey).manHH);

        request.liesDich(bb);

        if(function.equals("IANZ")) {
            DtaOrgEinheitPKey k = (DtaOrgEinheitPKey) request.pKey;
            DtaMandantPKey man = k.manHH;

            String where = getOrgWhere(user, man, false);

            // The user-dependent condition is part of the lookup, so a unit the user may not see
            // also ends in the "nicht vorhanden" branch.
            ResultSet rs = sql.executeQuery("select " + response.getSelectString() + "from orgeinheit where mandant=? and haushalt=? and orgeinheit=? " + where, new Object[]{k});
            try {
                if (rs.next()) {
                    response.setContent(rs);
                }
                else {
                    setReturnCode(1);
                    setMessageText(m.data.bezeichnungOrgeinheit.getContent().trim() + " " + k.orgeinheit.toString().trim() + " nicht vorhanden.");
                    return response;
                }
            } finally {
                sql.close(rs);
            }
            return response;
        }
        else {
            setReturnCode(98);
            return response;
        }
    }
}
