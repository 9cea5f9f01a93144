package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {

    private AbstractSql sql;

    // für Tabellen
    private ThreadLocal<Map<String, Map<String, DtaTabellen>>> tabCacheThreadLocal = new ThreadLocal<Map<String, Map<String, DtaTabellen>>>();

    /**
     * Lists the entries of one key level: the first empty key among key1..key5 is the listed
     * column, and all keys before it stay fixed. Paging starts strictly after partialKey, and
     * maxRows 0 means no limit. Only calls with maxRows 0 create the per-thread cache, and nothing
     * in this class clears it. The cache key leaves out partialKey, doNotUseHhPlusDefault and
     * maxRows.
     */
    public List<DtaTabellen> getTabellen(DtaTabellenPKey searchKey, String partialKey, boolean doNotUseHhPlusDefault, int maxRows) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        ResultSet rs;
        int i, cnt, posKey;
        String cacheKey;
        Map<String, DtaTabellen> map;
        Map<String, Map<String, DtaTabellen>> tabCache = tabCacheThreadLocal.get();
        if (tabCache == null && maxRows == 0) {
            tabCache = new TreeMap<String, Map<String, DtaTabellen>>();
            tabCacheThreadLocal.set(tabCache);
        }
        if (tabCache != null && maxRows == 0) {
            cacheKey = searchKey.getBucKr()+searchKey.key1.toString()+searchKey.key2.toString()+searchKey.key3.toString()+searchKey.key4.toString()+searchKey.key5.toString()+searchKey.key6.toString();
            map = tabCache.get(cacheKey);
        } else
            map = null;
        if (map == null) {
            map = new TreeMap<String, DtaTabellen>();
            String buKrAppendix = Methods.getBucKrWhere("", searchKey.manHH.haushalt.toString(), true, doNotUseHhPlusDefault);

            boolean uebertragen = false;
            if (Const.TABELLE_KEY1_NAMES.containsKey(B2Convert.withoutTrailingBlanks(searchKey.key1.getContent()))) {
                TableKeyKonverterInfo info = (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(B2Convert.withoutTrailingBlanks(searchKey.key1.getContent()));
                // Prüfen, ob der Key vor posKey, aber nicht der Key an posKey gefüllt ist
                posKey = info.getKeyPos();
                // posKey must be at least 1 and a valid index into keys. The transfer only applies
                // when the key at posKey is the level being listed.
                if (!searchKey.keys[posKey - 1].isContentEmpty() && searchKey.keys[posKey].isContentEmpty()) {
                    DtaTabellenPKey searchTableKey = getValidTableKeyValue(sql, info, searchKey, doNotUseHhPlusDefault);
                    // Hash-Map mit Liste aller Einträge füllen
                    DtaTabellenPKey kl = new DtaTabellenPKey();
                    kl.manHH.copyFrom(searchKey.manHH);
                    kl.key1.fromExternalString(info.getDefaultValueTable());
                    // kl carries only manHH and key1, so this recursive call lists the entries of
                    // the default table by key2.
                    List<DtaTabellen> tabList = getTabellen(kl, partialKey, doNotUseHhPlusDefault, maxRows);
                    for (DtaTabellen tabelle : tabList) {
                        // Default entries with a smaller bucKr are relabelled with the requested
                        // one, so they look like the requested mandant's own entries.
                        if (tabelle.getBucKr().compareTo(searchTableKey.getBucKr()) < 0)
                            // Default-Mandant-Kürzel durch geforderten Mandanten ersetzen
                            tabelle.setBucKr(searchTableKey.getBucKr());
                        String aKey1 = tabelle.pKey.key2.toInternalString();
                        // Kopiere inhaltlich den Keyinhalt
                        for (i = 0; i < posKey; i++)
                            tabelle.pKey.keys[i].copyFrom(searchKey.keys[i]);
                        tabelle.pKey.keys[posKey].fromInternalString(aKey1);
                        map.put(getTabellenMapKey(tabelle.pKey), tabelle);
                    }
                    // From here on, rows from the query only replace entries already taken from
                    // the default table.
                    uebertragen = true;
                }
            }

            // partialKey is padded to 54 characters. The first 4 are the haushalt part, and the
            // remaining 50 are compared against the listed key column.
            String haushalt = B2Convert.fill(partialKey, 4+1+40+4+4+1);
            String bucKrHaushalt = haushalt.substring(0, 4);
            String bezeichnung40 = haushalt.substring(4);

            DtaTabellen tabelle = new DtaTabellen();
            // Every branch uses a strict greater-than on (key, haushalt), so the row equal to
            // partialKey is excluded. The key after the listed one must equal searchKey's value.
            if (searchKey.key1.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and (key1>? or (key1=? and haushalt>?)) and key2=? "+
                        sql.getSelectSuffix("key1, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key2});
            else if (searchKey.key2.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and (key2>? or (key2=? and haushalt>?)) and key3=? "+
                        sql.getSelectSuffix("key2, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key3});
            else if (searchKey.key3.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and (key3>? or (key3=? and haushalt>?)) and key4=? "+
                        sql.getSelectSuffix("key3, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key4});
            else if (searchKey.key4.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and (key4>? or (key4=? and haushalt>?)) and key5=? "+
                        sql.getSelectSuffix("key4, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key5});
            else if (searchKey.key5.isContentEmpty())
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and (key5>? or (key5=? and haushalt>?)) and key6=? "+
                        sql.getSelectSuffix("key5, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, searchKey.key4, bezeichnung40, bezeichnung40, bucKrHaushalt, searchKey.key6});
            else
                rs = sql.executeQuery("select "+sql.getSelectPrefix(maxRows)+
                        tabelle.getSelectString()+
                        "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and key5=? and (key6>? or (key6=? and haushalt>?))"+
                        sql.getSelectSuffix("key6, haushalt", maxRows),
                        new Object[]{searchKey.manHH.mandant, searchKey.key1, searchKey.key2, searchKey.key3, searchKey.key4, searchKey.key5, bezeichnung40, bezeichnung40, bucKrHaushalt});
            cnt = 0;
            try {
                // cnt counts every row taken, so maxRows limits the result size.
                while ((cnt < maxRows || maxRows == 0)
                        && rs.next()) {
                    tabelle = new DtaTabellen();
                    tabelle.setContent(rs);
                    // The haushalt is part of the map key unless doNotUseHhPlusDefault is set. In
                    // that case rows from several haushalte with the same keys overwrite one
                    // another.
                    if (!uebertragen)
                        map.put(getTabellenMapKey(doNotUseHhPlusDefault ? null : searchKey.manHH.haushalt.getContent(), tabelle.pKey), tabelle);
                    else if (map.containsKey(getTabellenMapKey(tabelle.pKey)))
                        // restlichen Inhalt ergänzen
                        map.put(getTabellenMapKey(tabelle.pKey), tabelle);
                    else
                        // beim ersten nicht übertragenen Eintrag abbrechen
                        break;
                    cnt++;
                }
            } finally {
                // Runs even when the loop breaks or setContent throws.
                sql.close(rs);
            }
            if (tabCache != null) {
                cacheKey = searchKey.getBucKr()+searchKey.key1.toString()+searchKey.key2.toString()+searchKey.key3.toString()+searchKey.key4.toString()+searchKey.key5.toString()+searchKey.key6.toString();
                tabCache.put(cacheKey, map);
            }
        }

        // The list is new, but its entries are the same objects held in the cache, so changing an
        // entry changes the cached one. The order follows the map keys.
        return new ArrayList<DtaTabellen>(map.values());
    }

    private String getTabellenName(DtaTabellenPKey kl) {
        String k1, k2, k3, k4, k5, k6, retStr;
        k1 = kl.key1.toString().trim();
        k2 = kl.key2.toString().trim();
        k3 = kl.key3.toString().trim();
        k4 = kl.key4.toString().trim();
        k5 = kl.key5.toString().trim();
        k6 = kl.key6.toString().trim();

        // Empty keys are skipped, not kept as blanks. Example: A, empty, C gives "A-C".
        retStr = k1+(k2.length()>0 ? "-"+k2 : "");
        retStr = retStr+(k3.length()>0 ? "-"+k3 : "");
        retStr = retStr+(k4.length()>0 ? "-"+k4 : "");
        retStr = retStr+(k5.length()>0 ? "-"+k5 : "");
        retStr = retStr+(k6.length()>0 ? "-"+k6 : "");
        return retStr;
    }

    /**
     * null bedeutet: ganz oben, key1 davor gibt es nicht.
     * @param kl Tabellenschlüssel
     * @return übergeordneten Schlüssel oder null
     */
    private DtaTabellenPKey getTabellenKeyBefore(DtaTabellenPKey kl) {
        // Returns the parent level by dropping the last filled key. Example: A, B, C gives A, B.
        // key6 is never copied.
        if (kl.key2.isContentEmpty() || kl.key1.isContentEmpty())
            return null;
        DtaTabellenPKey kl2 = new DtaTabellenPKey();
        kl2.manHH.copyFrom(kl.manHH);
        kl2.key1.copyFrom(kl.key1);
        if (!kl.key3.isContentEmpty())
            kl2.key2.copyFrom(kl.key2);
        if (!kl.key4.isContentEmpty())
            kl2.key3.copyFrom(kl.key3);
        if (!kl.key5.isContentEmpty())
            kl2.key4.copyFrom(kl.key4);
        if (!kl.key6.isContentEmpty())
            kl2.key5.copyFrom(kl.key5);
        return kl2;
    }

    /**
     * @param bucKr Mandant
     * @param khHaushalt Haushalt
     * @param key1 1.key
     * @param key2 2.key
     * @param key3 usw.
     * @param key4 usw.
     * @param key5 usw.
     * @param key6 usw.
     * @return DtaTabellen-Dto oder null
     */
    public DtaTabellen getTabelle(String bucKr, String khHaushalt, String key1, String key2, String key3, String key4,
                                  String key5, String key6) throws SQLException {
        DtaTabellen tabelle = new DtaTabellen();
        tabelle.pKey.manHH.mandant.setContent(bucKr);
        tabelle.pKey.manHH.haushalt.setContent(khHaushalt);
        Map<String, DtaTabellen> map;
        Map<String, Map<String, DtaTabellen>> tabCache = tabCacheThreadLocal.get();
        if (tabCache == null) {
            tabCache = new TreeMap<String, Map<String, DtaTabellen>>();
            tabCacheThreadLocal.set(tabCache);
            map = null;
        }
        else {
            // Each key is set only when the next key is filled. That yields the parent key, and
            // with it the same cache key under which getTabellen stored the listing of that level.
            if (key2.trim().length()>0) tabelle.pKey.key1.fromExternalString(key1);
            if (key3.trim().length()>0) tabelle.pKey.key2.fromExternalString(key2);
            if (key4.trim().length()>0) tabelle.pKey.key3.fromExternalString(key3);
            if (key5.trim().length()>0) tabelle.pKey.key4.fromExternalString(key4);
            if (key6.trim().length()>0) tabelle.pKey.key5.fromExternalString(key5);
            // The lookup concatenates the same parts as the cacheKey in getTabellen.
            map = tabCache.get(tabelle.getBucKr()+
                    tabelle.pKey.key1.toString()+
                    tabelle.pKey.key2.toString()+
                    tabelle.pKey.key3.toString()+
                    tabelle.pKey.key4.toString()+
                    tabelle.pKey.key5.toString()+
                    tabelle.pKey.key6.toString());
        }
        if (map==null) {
            map = new TreeMap<String, DtaTabellen>();
            // On a thread's first call, this map is stored before key1..key6 are filled in. Its
            // cache key therefore differs from the parent-level key used on later calls.
            tabCache.put(tabelle.getBucKr()+
                    tabelle.pKey.key1.toString()+
                    tabelle.pKey.key2.toString()+
                    tabelle.pKey.key3.toString()+
                    tabelle.pKey.key4.toString()+
                    tabelle.pKey.key5.toString()+
                    tabelle.pKey.key6.toString(), map);
        }
        tabelle.pKey.key1.fromExternalString(key1);
        tabelle.pKey.key2.fromExternalString(key2);
        tabelle.pKey.key3.fromExternalString(key3);
        tabelle.pKey.key4.fromExternalString(key4);
        tabelle.pKey.key5.fromExternalString(key5);
        tabelle.pKey.key6.fromExternalString(key6);
        DtaTabellen tabelle2 = map.get(getTabellenMapKey(tabelle.pKey));
        if (tabelle2==null) {
            boolean bFound = false;
            String buKrAppendix = Methods.getBucKrWhere("", khHaushalt, true, false);
            ResultSet rs = sql.executeQuery("select "+
                    tabelle.getSelectString()+
                    "from tabellen where mandant=? "+buKrAppendix+" and key1=? and key2=? and key3=? and key4=? and key5=? and key6=? "+
                    sql.getSelectSuffix("mandant, haushalt, key1, key2, key3, key4, key5, key6", 0),
                    new Object[]{tabelle.pKey.manHH.mandant,
                    tabelle.pKey.key1,
                    tabelle.pKey.key2,
                    tabelle.pKey.key3,
                    tabelle.pKey.key4,
                    tabelle.pKey.key5,
                    tabelle.pKey.key6});
            try {
                tabelle2 = new DtaTabellen();
                while (rs.next()) {
                    tabelle2.setContent(rs);
                    bFound = true;
                }
                // A miss is not cached, so repeating the same missing key queries again.
                if (!bFound)
                    tabelle2=null;
                else {
                    // The entry is stored and returned under the requested haushalt, whichever
                    // haushalt the row came from.
                    tabelle2.pKey.manHH.haushalt.setContent(khHaushalt);
                    map.put(getTabellenMapKey(tabelle2.pKey), tabelle2);
                }
            } finally {
                sql.close(rs);
            }
        }
        return tabelle2;
    }

}
