/*
 * Holds named data items and nested groups in a LinkedHashMap whose order is the registration
 * order, and walks that tree recursively to build SQL fragments, fill elements from a ResultSet,
 * compare, copy by name and deep-clone. Names for unnamed items are found by reflection over the
 * item-typed fields of the concrete subclass, cached per class. The SQL builders flatten the tree
 * into elements with collectElements and skip elements without a dbFieldName. The where, insert
 * and update builders also skip elements that are not in-parameters. clone rebuilds the map from
 * cloned children and repoints the subclass's item fields at those copies through an identity map.
 */
package de.ixnovo.DataItems;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gruppe benannter Datenelemente und Untergruppen. Die Reihenfolge der Registrierung ist die
 * Reihenfolge im Puffer, der Spalten und der Parameter (?) in den SQL-Texten.
 * <p>
 * Ein Item ohne Namen erhält den Namen des Felds dieser Gruppe, das es hält (sonst "item" + Nr.).
 * Wird ein Element als Datenbankfeld registriert (Vorgabe) und hat es noch keinen dbFieldName,
 * wird sein Name der Spaltenname.
 */
public abstract class B3AbstractDataGroupItem extends B2DataItem {
    private static final long serialVersionUID = 1L;

    /**
     * The cache is shared by all instances and threads; if two threads miss at once, each computes
     * the same list and the later put wins.
     */
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * Re-registering an existing name replaces the item but keeps the name's original position,
     * because a LinkedHashMap keeps insertion order on replacement.
     */
    private LinkedHashMap<String, B2DataItem> items = new LinkedHashMap<String, B2DataItem>();

    public void registerItem(B2DataItem item) {
        // The default registration makes the item a database field.
        registerItem(item, true);
    }

    /**
     * @param dbField false: kein Datenbankfeld (dbFieldName bleibt null), z. B. Steuerfelder
     */
    public void registerItem(B2DataItem item, boolean dbField) {
        // The item must already be assigned to a field of the subclass, because the lookup
        // compares by identity. Otherwise the fallback numbers it by the current count, so an
        // unnamed item registered after two others becomes item2.
        String name = findFieldName(item);
        if (name == null) name = "item" + items.size();
        register(name, item, dbField);
    }

    public void registerItem(String name, B2DataItem item) {
        register(name, item, true);
    }

    private void register(String name, B2DataItem item, boolean dbField) {
        item.setFieldName(name);
        // An existing dbFieldName is kept, so a column name set before registration wins. Items
        // registered with dbField false keep null and are left out of SQL text and setContent.
        if (dbField && item instanceof B2DataElementItem && ((B2DataElementItem) item).dbFieldName == null)
            ((B2DataElementItem) item).dbFieldName = name;
        // The name stored on the item and the map key are always the same.
        items.put(name, item);
    }

    public void deRegister(String name) {
        items.remove(name);
    }

    /** Item-Felder der Klasse und ihrer Oberklassen bis zu dieser Klasse */
    private static List<Field> itemFields(Class<?> cls) {
        List<Field> l = fieldCache.get(cls);
        if (l == null) {
            l = new ArrayList<Field>();
            // Walks from the concrete class up to, but not including, this class, so subclass
            // fields come before inherited ones.
            for (Class<?> c = cls; c != null && c != B3AbstractDataGroupItem.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (B2DataItem.class.isAssignableFrom(f.getType())
                            || (f.getType().isArray() && B2DataItem.class.isAssignableFrom(f.getType().getComponentType()))) {
                        // Access is opened once here so findFieldName and clone can read and write
                        // private subclass fields.
                        f.setAccessible(true);
                        l.add(f);
                    }
                }
            }
            fieldCache.put(cls, l);
        }
        return l;
    }

    private String findFieldName(B2DataItem item) {
        try {
            for (Field f : itemFields(getClass())) {
                // Array fields never match, because the array object itself is compared with the
                // item, so items held only in arrays get numbered names. If two fields reference
                // the same item, the first field in itemFields order gives the name.
                if (f.get(this) == item) return f.getName();
            }
        } catch (IllegalAccessException e) {
            // kein Name
        }
        // A null result makes registerItem fall back to a numbered name.
        return null;
    }

    public Collection<String> fieldNames() {
        // A snapshot copy, so callers can keep iterating while items are registered or removed.
        return new ArrayList<String>(items.keySet());
    }

    public Iterator<String> fieldNameIterator() {
        return fieldNames().iterator();
    }

    public Collection<B2DataItem> getFields() {
        // A snapshot copy; changing the returned collection does not change the group.
        return new ArrayList<B2DataItem>(items.values());
    }

    /** direktes Kind oder null */
    public B2DataItem getItemByFieldName(String name) {
        return items.get(name);
    }

    /** erstes Element dieses Namens, tief gesucht, oder null */
    public B2DataElementItem deepSearchItemByName(String name) {
        // The direct child is tried first, then each subgroup depth-first in registration order. A
        // direct child that is a group with this name is not returned; the search continues below
        // it.
        B2DataItem i = items.get(name);
        if (i instanceof B2DataElementItem) return (B2DataElementItem) i;
        for (B2DataItem c : items.values()) {
            if (c instanceof B3AbstractDataGroupItem) {
                B2DataElementItem e = ((B3AbstractDataGroupItem) c).deepSearchItemByName(name);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** alle Elemente in Registrierungsreihenfolge, tief */
    protected void collectElements(List<B2DataElementItem> l) {
        // Children that are neither groups nor elements are ignored.
        for (B2DataItem c : items.values()) {
            if (c instanceof B3AbstractDataGroupItem)
                ((B3AbstractDataGroupItem) c).collectElements(l);
            else if (c instanceof B2DataElementItem)
                l.add((B2DataElementItem) c);
        }
    }

    private List<B2DataElementItem> elements() {
        List<B2DataElementItem> l = new ArrayList<B2DataElementItem>();
        collectElements(l);
        return l;
    }

    // --- SQL ---

    /** "a, b, c " (mit Alias "x.a, x.b, x.c ") über alle Datenbankfelder */
    public StringBuffer getSelectString() {
        return getSelectString(null);
    }

    public StringBuffer getSelectString(String tableAlias) {
        // With alias x and elements a and b this yields "x.a, x.b ". The trailing space lets
        // callers append "from" directly; with no database fields the result is empty.
        StringBuffer sb = new StringBuffer();
        for (B2DataElementItem e : elements()) {
            if (e.getDbFieldName() == null) continue;
            if (sb.length() > 0) sb.append(", ");
            if (tableAlias != null && tableAlias.length() > 0) sb.append(tableAlias).append('.');
            sb.append(e.getDbFieldName());
        }
        if (sb.length() > 0) sb.append(' ');
        return sb;
    }

    /** "a=? and b=? " über die Felder, die als Parameter gebunden werden */
    public StringBuffer getWhereString() {
        return getWhereString(null);
    }

    public StringBuffer getWhereString(String tableAlias) {
        StringBuffer sb = new StringBuffer();
        for (B2DataElementItem e : elements()) {
            // The placeholders follow registration order, so the values bound for them must be
            // taken from a group with the same layout and order.
            if (e.getDbFieldName() == null || !e.isDBInParm()) continue;
            if (sb.length() > 0) sb.append(" and ");
            if (tableAlias != null && tableAlias.length() > 0) sb.append(tableAlias).append('.');
            sb.append(e.getDbFieldName()).append("=?");
        }
        if (sb.length() > 0) sb.append(' ');
        return sb;
    }

    /** "(a, b) values (?, ?)" */
    public StringBuffer getInsertString() {
        StringBuffer cols = new StringBuffer();
        StringBuffer vals = new StringBuffer();
        for (B2DataElementItem e : elements()) {
            if (e.getDbFieldName() == null || !e.isDBInParm()) continue;
            if (cols.length() > 0) {
                cols.append(", ");
                vals.append(", ");
            }
            cols.append(e.getDbFieldName());
            vals.append('?');
        }
        // With no qualifying elements the result is "() values ()".
        return new StringBuffer("(").append(cols).append(") values (").append(vals).append(')');
    }

    /** "a=?, b=? " */
    public StringBuffer getUpdateString() {
        StringBuffer sb = new StringBuffer();
        for (B2DataElementItem e : elements()) {
            if (e.getDbFieldName() == null || !e.isDBInParm()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getDbFieldName()).append("=?");
        }
        if (sb.length() > 0) sb.append(' ');
        return sb;
    }

    /** Füllt alle Datenbankfelder, deren Spalte in der aktuellen Zeile vorkommt. */
    @Override
    public void setContent(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Integer> cols = new HashMap<String, Integer>();
        // Labels are lower-cased for case-insensitive matching. The loop runs from the last column
        // down, so the lowest index wins for duplicate labels; for example, NAME at 2 and name at
        // 5 map to 2.
        for (int i = md.getColumnCount(); i >= 1; i--)
            cols.put(md.getColumnLabel(i).toLowerCase(), i);
        setContent(rs, cols);
    }

    /**
     * One column map serves the whole tree. Elements whose column is missing keep their current
     * content.
     */
    private void setContent(ResultSet rs, Map<String, Integer> cols) throws SQLException {
        for (B2DataItem c : items.values()) {
            if (c instanceof B3AbstractDataGroupItem) {
                ((B3AbstractDataGroupItem) c).setContent(rs, cols);
            } else if (c instanceof B2DataElementItem) {
                B2DataElementItem e = (B2DataElementItem) c;
                if (e.getDbFieldName() == null) continue;
                Integer ix = cols.get(e.getDbFieldName().toLowerCase());
                if (ix != null) e.setContentFromDB(rs, ix);
            }
        }
    }

    // --- Inhalt ---

    @Override
    public boolean isContentEmpty() {
        // An empty group counts as empty.
        for (B2DataItem c : items.values())
            if (!c.isContentEmpty()) return false;
        return true;
    }

    /** gleiche Namen mit gleichem Inhalt */
    @Override
    public boolean isContentEqual(B2DataItem item) {
        if (!(item instanceof B3AbstractDataGroupItem)) return false;
        B3AbstractDataGroupItem g = (B3AbstractDataGroupItem) item;
        // The name sets must be equal, but their order is not compared; each child then compares
        // with its same-named counterpart.
        if (!items.keySet().equals(g.items.keySet())) return false;
        for (Map.Entry<String, B2DataItem> en : items.entrySet())
            if (!en.getValue().isContentEqual(g.items.get(en.getKey()))) return false;
        return true;
    }

    /**
     * Kopiert nach Namen: jedes Kind holt sich den Inhalt aus dem gleichnamigen Teil der Quelle
     * (Elemente tief gesucht). Ist die Quelle ein Element, erhält es das gleichnamige Element
     * dieser Gruppe. Ein bloßes B3DataGroupItem übernimmt fehlende Kinder der Quelle als Klone.
     */
    @Override
    public void copyFrom(B2DataItem src) {
        // Copying from itself or from null does nothing.
        if (src == this || src == null) return;
        if (src instanceof B2DataElementItem) {
            // An unnamed source element is ignored; a named one is copied into the first element
            // of that name found anywhere in this tree.
            if (src.getFieldName() == null) return;
            B2DataElementItem e = deepSearchItemByName(src.getFieldName());
            if (e != null) e.copyFrom(src);
            return;
        }
        B3AbstractDataGroupItem g = (B3AbstractDataGroupItem) src;
        for (Map.Entry<String, B2DataItem> en : items.entrySet()) {
            B2DataItem c = en.getValue();
            B2DataItem s = g.items.get(en.getKey());
            if (c instanceof B3AbstractDataGroupItem) {
                // A child group copies from the same-named source group if there is one, otherwise
                // from the whole source group, so its elements can still be found deep by name.
                c.copyFrom(s instanceof B3AbstractDataGroupItem ? s : g);
            } else {
                // When the same-named source child is missing or not an element, the source is
                // searched deep by name.
                if (!(s instanceof B2DataElementItem)) s = g.deepSearchItemByName(en.getKey());
                if (s != null) c.copyFrom(s);
            }
        }
        // Only an exact B3DataGroupItem grows. Subclasses keep their fixed layout, and the added
        // clones keep the source's field names.
        if (getClass() == B3DataGroupItem.class) {
            for (Map.Entry<String, B2DataItem> en : g.items.entrySet()) {
                if (!items.containsKey(en.getKey()))
                    items.put(en.getKey(), (B2DataItem) en.getValue().clone());
            }
        }
    }

    /** ordnet die Nachfahren von o den gleichnamigen Nachfahren der Kopie n zu */
    private static void mapDeep(B3AbstractDataGroupItem o, B3AbstractDataGroupItem n, IdentityHashMap<B2DataItem, B2DataItem> map) {
        // Original and copy are walked in parallel by name. Already mapped items are skipped,
        // which keeps the first mapping and ends shared or cyclic paths.
        for (Map.Entry<String, B2DataItem> en : o.items.entrySet()) {
            B2DataItem nc = n.items.get(en.getKey());
            if (nc == null || map.containsKey(en.getValue())) continue;
            map.put(en.getValue(), nc);
            if (en.getValue() instanceof B3AbstractDataGroupItem && nc instanceof B3AbstractDataGroupItem)
                mapDeep((B3AbstractDataGroupItem) en.getValue(), (B3AbstractDataGroupItem) nc, map);
        }
    }

    /**
     * Tiefe Kopie mit allen, auch zur Laufzeit registrierten Kindern. Felder der Unterklasse, die
     * auf Kinder zeigen, zeigen danach auf die kopierten Kinder.
     */
    @Override
    public Object clone() {
        // super.clone gives a shallow copy with no listeners; the items map is still shared until
        // it is replaced below.
        B3AbstractDataGroupItem c = (B3AbstractDataGroupItem) super.clone();
        IdentityHashMap<B2DataItem, B2DataItem> map = new IdentityHashMap<B2DataItem, B2DataItem>();
        // A new map keeps later registrations in the copy from changing the original.
        c.items = new LinkedHashMap<String, B2DataItem>();
        for (Map.Entry<String, B2DataItem> en : items.entrySet()) {
            B2DataItem child = en.getValue();
            // A child registered under two names is cloned once, and both names point to the same
            // copy.
            B2DataItem cc = map.get(child);
            if (cc == null) {
                cc = (B2DataItem) child.clone();
                map.put(child, cc);
            }
            c.items.put(en.getKey(), cc);
        }
        // Iterates over a snapshot because mapDeep adds to the map. Mapping the descendants lets
        // subclass fields that point at grandchildren be redirected into the copied subtree.
        for (Map.Entry<B2DataItem, B2DataItem> en : new ArrayList<Map.Entry<B2DataItem, B2DataItem>>(map.entrySet()))
            if (en.getKey() instanceof B3AbstractDataGroupItem)
                mapDeep((B3AbstractDataGroupItem) en.getKey(), (B3AbstractDataGroupItem) en.getValue(), map);
        try {
            // Each item field of the copy is set to the mapped copy, or, if the item is not in the
            // tree, to a fresh independent clone. Arrays are rebuilt element by element with the
            // same component type.
            for (Field f : itemFields(getClass())) {
                Object v = f.get(this);
                if (v instanceof B2DataItem[]) {
                    B2DataItem[] a = (B2DataItem[]) v;
                    B2DataItem[] na = (B2DataItem[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), a.length);
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] == null) continue;
                        B2DataItem m = map.get(a[i]);
                        na[i] = m != null ? m : (B2DataItem) a[i].clone();
                    }
                    f.set(c, na);
                } else if (v != null) {
                    B2DataItem m = map.get(v);
                    f.set(c, m != null ? m : ((B2DataItem) v).clone());
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so clone keeps the signature it
            // inherits.
            throw new RuntimeException(e);
        }
        return c;
    }
}
