package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

/**
 * Selbstbeschreibende Datengruppe (Datensätze). Im Puffer: Anzahl der Kinder (5 Ziffern), dann je
 * Kind Name, Spaltenname, Typkennzeichen mit Formatparametern und Inhalt. Beim Lesen wird das
 * gleichnamige Kind gefüllt; fehlt es, wird es aus der Beschreibung erzeugt und registriert. So
 * kommen auch zur Laufzeit gebildete Gruppen vollständig an, und ein bloßes B3DataGroupItem kann
 * jede B3-Gruppe lesen.
 */
public class B3DataGroupItem extends B3AbstractDataGroupItem {
    private static final long serialVersionUID = 1L;

    public B3DataGroupItem() {
        super();
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        java.util.Collection<String> names = fieldNames();
        writeNum(buf, names.size(), 5);
        for (String name : names) {
            B2DataItem c = getItemByFieldName(name);
            writeName(buf, name);
            writeName(buf, c instanceof B2DataElementItem ? ((B2DataElementItem) c).getDbFieldName() : null);
            c.schreibTyp(buf);
            c.schreibDich(buf);
        }
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        int n = readNum(buf, 5);
        for (int i = 0; i < n; i++) {
            String name = readName(buf);
            String dbName = readName(buf);
            B2DataItem existing = getItemByFieldName(name);
            char tag = (char) (buf.buf[buf.position] & 0xff);
            if (existing instanceof B3AbstractDataGroupItem && (tag == 'G' || tag == 'P')) {
                buf.position++;
                readName(buf);
                existing.liesDich(buf);
                continue;
            }
            B2DataItem item = createFromBuf(buf);
            if (existing != null) {
                existing.copyFrom(item);
            } else {
                if (item instanceof B2DataElementItem)
                    ((B2DataElementItem) item).dbFieldName = dbName;
                registerItem(name, item);
                if (item instanceof B2DataElementItem)
                    ((B2DataElementItem) item).dbFieldName = dbName;
            }
        }
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("G");
        writeName(buf, getClass().getName());
    }
}
