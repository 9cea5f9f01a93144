package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Basis aller Datenelemente und Datengruppen: Lesen und Schreiben im Nachrichtenpuffer, Inhalt
 * aus der Datenbank, Vergleichen, Kopieren und Klonen.
 * <p>
 * Selbstbeschreibende Form (B3DataGroupItem, createFromBuf): Typkennzeichen, Formatparameter und
 * danach der Inhalt, wie schreibDich ihn schreibt. Kennzeichen: S String, K Key, F Format,
 * B Boolean, D Date, I Integer, N Decimal, G B3-Gruppe, P B2-Gruppe.
 */
public abstract class B2DataItem implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Name, unter dem das Item in seiner Gruppe registriert ist */
    protected String fieldName;

    private transient ArrayList<B2DataItemChangeListener> changeListeners;

    /** Liest den Inhalt ab buf.position und rückt position weiter. */
    public abstract void liesDich(B2ByteBuffer buf);

    /** Hängt den Inhalt an buf an. */
    public abstract void schreibDich(B2ByteBuffer buf);

    public abstract boolean isContentEmpty();

    public abstract boolean isContentEqual(B2DataItem item);

    public abstract void copyFrom(B2DataItem item);

    /** Füllt den Inhalt aus der aktuellen Zeile (Spalten nach Namen, ohne Beachtung der Groß-/Kleinschreibung). */
    public abstract void setContent(ResultSet rs) throws SQLException;

    /** Schreibt Typkennzeichen und Formatparameter (selbstbeschreibende Form). */
    abstract void schreibTyp(B2ByteBuffer buf);

    /** Anzahl Bytes, die schreibDich jetzt schreiben würde. */
    public int lenOnBuffer() {
        B2ByteBuffer b = new B2ByteBuffer(256);
        schreibDich(b);
        return b.len;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public Object clone() {
        try {
            B2DataItem c = (B2DataItem) super.clone();
            c.changeListeners = null;
            return c;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void addChangeListener(B2DataItemChangeListener l) {
        if (changeListeners == null) changeListeners = new ArrayList<B2DataItemChangeListener>();
        changeListeners.add(l);
    }

    public void removeAllChangeListeners() {
        changeListeners = null;
    }

    protected void fireBeforeChanged() {
        if (changeListeners != null)
            for (B2DataItemChangeListener l : new ArrayList<B2DataItemChangeListener>(changeListeners))
                l.beforeChanged(this);
    }

    protected void fireAfterChanged() {
        if (changeListeners != null)
            for (B2DataItemChangeListener l : new ArrayList<B2DataItemChangeListener>(changeListeners))
                l.afterChanged(this);
    }

    /**
     * Liest ein Item in selbstbeschreibender Form ab buf.position. Beginnt der Puffer dort mit einer
     * Ziffer, steht dort eine B3-Gruppe ohne Kennzeichen (so wie B3DataGroupItem.schreibDich sie
     * schreibt); sie wird in ein neues B3DataGroupItem gelesen.
     */
    public static B2DataItem createFromBuf(B2ByteBuffer buf) {
        if (buf.position >= buf.len)
            throw new IllegalArgumentException("Pufferende: kein Datenelement");
        char tag = (char) (buf.buf[buf.position] & 0xff);
        if (Character.isDigit(tag)) {
            B3DataGroupItem g = new B3DataGroupItem();
            g.liesDich(buf);
            return g;
        }
        buf.position++;
        B2DataItem item;
        int actualLen = -1;
        switch (tag) {
            case 'S':
                item = new B2DataElementStringItem(readNum(buf, 5));
                actualLen = readNum(buf, 5);
                break;
            case 'K':
                item = new B2DataElementKeyItem(readNum(buf, 5), (char) buf.read(1)[0], (char) (buf.read(1)[0] & 0xff),
                        readNum(buf, 1), readNum(buf, 1) == 1, readNum(buf, 1) == 1);
                break;
            case 'F': {
                int l = readNum(buf, 5);
                item = new B2DataElementFormatItem(l, B2DataElementFormatItem.factoryFromName(readName(buf)));
                break;
            }
            case 'B':
                item = new B2DataElementBooleanItem();
                break;
            case 'D':
                item = new B2DataElementDateItem();
                break;
            case 'I':
                item = new B2DataElementIntegerItem(readNum(buf, 5));
                break;
            case 'N':
                item = new B2DataElementDecimalItem(readNum(buf, 5), readNum(buf, 2), readNum(buf, 1), readNum(buf, 1) == 1,
                        readNum(buf, 1) == 1, readNum(buf, 1) == 1);
                break;
            case 'G':
            case 'P':
                item = newGroup(readName(buf), tag == 'G');
                break;
            default:
                throw new IllegalArgumentException("Unbekannter Typ im Puffer: " + tag);
        }
        item.liesDich(buf);
        if (actualLen >= 0)
            ((B2DataElementItem) item).myContent.len = Math.min(actualLen, ((B2DataElementItem) item).myContent.len);
        return item;
    }

    /** B3-Gruppen, deren Klasse fehlt oder nicht erzeugt werden kann, werden als B3DataGroupItem gelesen. */
    private static B2DataItem newGroup(String className, boolean selfDescribing) {
        try {
            Class<?> c = Class.forName(className, false, B2DataItem.class.getClassLoader());
            if (B3AbstractDataGroupItem.class.isAssignableFrom(c))
                return (B2DataItem) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            if (!selfDescribing)
                throw new IllegalArgumentException("Gruppe " + className + " kann nicht erzeugt werden", e);
        }
        if (!selfDescribing)
            throw new IllegalArgumentException("Keine Datengruppe: " + className);
        return new B3DataGroupItem();
    }

    // --- Hilfen für die selbstbeschreibende Form ---

    static void writeNum(B2ByteBuffer buf, int value, int width) {
        String s = Integer.toString(value);
        while (s.length() < width) s = "0" + s;
        if (s.length() > width)
            throw new IllegalArgumentException("Wert " + value + " passt nicht in " + width + " Stellen");
        buf.add(s);
    }

    static int readNum(B2ByteBuffer buf, int width) {
        String s = buf.readString(width).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** Name mit dreistelliger Länge; null wird als Länge 999 geschrieben. */
    static void writeName(B2ByteBuffer buf, String name) {
        if (name == null) {
            buf.add("999");
            return;
        }
        byte[] b = B2ByteBuffer.toBytes(name);
        writeNum(buf, b.length, 3);
        buf.add(b);
    }

    static String readName(B2ByteBuffer buf) {
        int l = readNum(buf, 3);
        return l == 999 ? null : buf.readString(l);
    }
}
