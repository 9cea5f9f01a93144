/*
 * Serves Tabelle rows for a Buchungskreis in three layers. getAllTabellen loads every row through
 * the inherited getAllPojos. getTabellen filters that list by keys. getTabellenValue takes one
 * row's data from the filtered list. Both upper layers reach the layer below through
 * serviceProvider's TabellenService rather than calling this instance directly.
 */
package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

public class TabellenServiceImpl extends AbstractKaiServiceImpl implements TabellenService {
    @Override
    public List getAllTabellen(User loginUser, Buchungskreis buckr, boolean flagMandantLevel) throws DatabaseException {
        return getAllPojos(buckr, Tabelle.class, flagMandantLevel);
    }

    @Override
    public List getTabellen(User loginUser, Buchungskreis buckr, String key1, String key2, String key3, String key4, String key5) throws DatabaseException {
        // Always loads at mandant level (flag true). A row is kept only if key1 equals its key1,
        // so a null key1 gives an empty list. Each further key that is given must match in turn.
        // At the first key passed as null, that key is not compared, but the row's next key must
        // be null or empty. Example: key1 "A" and key2 null keep A/X/"" and A/X/null but drop
        // A/X/Y. With all five keys given, the row's key6 must be empty.
        return (List) serviceProvider.getTabellenService().getAllTabellen(loginUser, buckr, true)
                .stream()
                .filter(o -> {
                    Tabelle t = (Tabelle) o;
                    if (key1 == null || !key1.equals(t.getKey1()))
                        { return false; }
                    // the first key not given ends the comparison
                    if (key2 == null)
                        { return t.getKey3() == null || t.getKey3().isEmpty(); }
                    if (!key2.equals(t.getKey2()))
                        { return false; }
                    if (key3 == null)
                        { return t.getKey4() == null || t.getKey4().isEmpty(); }
                    if (!key3.equals(t.getKey3()))
                        { return false; }
                    if (key4 == null)
                        { return t.getKey5() == null || t.getKey5().isEmpty(); }
                    if (!key4.equals(t.getKey4()))
                        { return false; }
                    if (key5 != null)
                        { return key5.equals(t.getKey5()); }
                    return t.getKey6() == null || t.getKey6().isEmpty();
                })
                .collect(Collectors.toList());
    }

    @Override
    public String getTabellenValue(User loginUser, Buchungskreis requestUser, String key1, String key2, String key3, String key4, String key5, String key6) throws DatabaseException {
        // key6 is not passed on; it is read only by the last check in the loop below.
        List tabellen = serviceProvider.getTabellenService().getTabellen(loginUser, requestUser, key1, key2, key3, key4, key5);
        if (tabellen != null) {
            for (Object o : tabellen) {
                Tabelle t = (Tabelle)o;
                // The checks run in key order, so the first null parameter decides, and its test
                // is whether the row's preceding key is non-empty. Example: key1 "A", key2 "B" and
                // key3 null return the daten of the first row whose key2 is non-empty. A null
                // list, or no row passing any check, gives an empty string rather than null.
                if (key2 == null && !t.getKey1().isEmpty())
                    return t.getDaten();
                if (key3 == null && !t.getKey2().isEmpty())
                    return t.getDaten();
                if (key4 == null && !t.getKey3().isEmpty())
                    return t.getDaten();
                if (key5 == null && !t.getKey4().isEmpty())
                    return t.getDaten();
                if (key6 == null && !t.getKey5().isEmpty())
                    return t.getDaten();
            }
        }
        return "";
    }
}
