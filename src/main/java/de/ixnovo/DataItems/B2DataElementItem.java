package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Einzelnes Datenelement fester Breite. Im Puffer belegt es immer lenOnBuffer() Bytes.
 * <p>
 * Text-Elemente (String, Key, Format, Date) halten ihren Inhalt als Bytes in myContent
 * (myContent.len = tatsächliche Länge, höchstens intLen()). dbFieldName ist der Spaltenname;
 * null heißt: keine Datenbankspalte.
 */
public abstract class B2DataElementItem extends B2DataItem {
    private static final long serialVersionUID = 1L;

    public B2ByteBuffer myContent;
    /** 'X' markiert das Feld als fehlerhaft */
    public char myFAttribut = ' ';
    public String dbFieldName;

    /** interne Länge (Stellen) */
    protected int len;

    private int dbNativeType = -1;
    private String dbExternalFormat = "";
    private boolean dbNullIfEmpty = false;
    private boolean dbTrimStrings = true;
    private boolean dbInParm = true;
    private boolean dbOutParm = false;

    protected B2DataElementItem(int len) {
        this.len = len;
        myContent = new B2ByteBuffer(len > 0 ? Math.min(len, 1024) : 16);
    }

    // --- Darstellungen ---

    /** Inhalt in fester Breite; Text-Elemente: der Text rechts mit Blanks aufgefüllt */
    @Override
    public String toString() {
        return getPaddedText();
    }

    /** Form für Anzeige und Eingabe */
    public String toExternalString() {
        return getPaddedText();
    }

    /** Übernimmt eine Eingabe; ungültige Eingaben werfen eine RuntimeException. */
    public abstract void fromExternalString(String s);

    /** Verlustfreie interne Form */
    public String toInternalString() {
        return getPaddedText();
    }

    /** übernimmt den Text ungeprüft */
    public void fromInternalString(String s) {
        fireBeforeChanged();
        setText(s);
        fireAfterChanged();
    }

    /** Sortierbare Form fester Breite (Suche, gespeicherte Werte) */
    public String toCompareString() {
        return toString();
    }

    public void fromCompareString(String s) {
        fromInternalString(s);
    }

    /** Inhalt aus Spalte col der aktuellen Zeile */
    protected abstract void setContentFromDB(ResultSet rs, int col) throws SQLException;

    public int intLen() {
        return len;
    }

    /** angezeigte Breite */
    public int extLen() {
        return len;
    }

    @Override
    public int lenOnBuffer() {
        return len;
    }

    public void setFAttribut(char c) {
        myFAttribut = c;
    }

    // --- Text-Inhalt in myContent ---

    protected String getText() {
        return B2ByteBuffer.toString(myContent.buf, 0, myContent.len);
    }

    protected void setText(String s) {
        byte[] b = B2ByteBuffer.toBytes(s == null ? "" : s);
        myContent.init();
        myContent.add(b, 0, Math.min(b.length, len));
    }

    /** Text rechts mit Blanks auf die volle Länge aufgefüllt */
    protected String getPaddedText() {
        String s = getText();
        if (s.length() >= len) return s;
        StringBuilder sb = new StringBuilder(len).append(s);
        while (sb.length() < len) sb.append(' ');
        return sb.toString();
    }

    public byte[] getByteContent() {
        return Arrays.copyOf(myContent.buf, myContent.len);
    }

    public void setByteContent(byte[] b) {
        setByteContent(b, b == null ? 0 : b.length);
    }

    /** Übernimmt l Bytes (auch mehr als intLen(), z.B. ein ganzes Foto für die Datenbank; auf den Puffer
     *  gehen höchstens intLen()); myContent.len ist danach die Anzahl der Bytes. */
    public void setByteContent(byte[] b, int l) {
        fireBeforeChanged();
        myContent.init();
        if (b != null) myContent.add(b, 0, Math.min(l, b.length));
        fireAfterChanged();
    }

    /** Text-Elemente: leer, wenn der Inhalt nur aus Blanks besteht */
    @Override
    public boolean isContentEmpty() {
        for (int i = 0; i < myContent.len; i++)
            if (myContent.buf[i] != ' ') return false;
        return true;
    }

    // --- Puffer: Texte in fester Breite, rechts mit Blanks aufgefüllt ---

    /** Liest len Bytes; nachfolgende Blanks zählen nicht zum Inhalt. */
    @Override
    public void liesDich(B2ByteBuffer buf) {
        fireBeforeChanged();
        byte[] b = buf.read(len);
        int n = b.length;
        while (n > 0 && b[n - 1] == ' ') n--;
        myContent.init();
        myContent.add(b, 0, n);
        fireAfterChanged();
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        buf.addFixed(myContent.buf, myContent.len, len, (byte) ' ');
    }

    // --- Datenbank ---

    @Override
    public void setContent(ResultSet rs) throws SQLException {
        if (dbFieldName == null) return;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(dbFieldName)) {
                setContentFromDB(rs, i);
                return;
            }
        }
    }

    public String getDbFieldName() {
        return dbFieldName;
    }

    public void setDbFieldName(String dbFieldName) {
        this.dbFieldName = dbFieldName;
    }

    public int getDbNativeType() {
        return dbNativeType;
    }

    public void setDbNativeType(int dbNativeType) {
        this.dbNativeType = dbNativeType;
    }

    public String getDBExternalFormat() {
        return dbExternalFormat;
    }

    public void setDBExternalFormat(String format) {
        this.dbExternalFormat = format == null ? "" : format;
    }

    public boolean isDBNullIfEmpty() {
        return dbNullIfEmpty;
    }

    public boolean isDBTrimStrings() {
        return dbTrimStrings;
    }

    public boolean isDBInParm() {
        return dbInParm;
    }

    public boolean isDBOutParm() {
        return dbOutParm;
    }

    // --- Vergleichen, Kopieren, Klonen ---

    @Override
    public boolean isContentEqual(B2DataItem item) {
        if (!(item instanceof B2DataElementItem)) return false;
        return rtrim(toInternalString()).equals(rtrim(((B2DataElementItem) item).toInternalString()));
    }

    /**
     * Gleiche Klasse: der Inhalt wird genau übernommen. Andere Elementklasse: über die interne
     * Form. Gruppe: das gleichnamige Element der Gruppe (tief gesucht), falls vorhanden.
     */
    @Override
    public void copyFrom(B2DataItem item) {
        if (item == this || item == null) return;
        if (item instanceof B3AbstractDataGroupItem) {
            if (fieldName == null) return;
            B2DataElementItem src = ((B3AbstractDataGroupItem) item).deepSearchItemByName(fieldName);
            if (src != null) copyFrom(src);
            return;
        }
        B2DataElementItem src = (B2DataElementItem) item;
        fireBeforeChanged();
        if (src.getClass() == getClass()) {
            copyContent(src);
        } else {
            fromInternalString(src.toInternalString());
        }
        fireAfterChanged();
    }

    /** Übernimmt den Inhalt eines Elements derselben Klasse ganz (wie setByteContent, z.B. ein Foto). */
    protected void copyContent(B2DataElementItem src) {
        myContent.init();
        myContent.add(src.myContent.buf, 0, src.myContent.len);
    }

    @Override
    public Object clone() {
        B2DataElementItem c = (B2DataElementItem) super.clone();
        c.myContent = new B2ByteBuffer(Math.max(1, myContent.len));
        c.myContent.add(myContent);
        return c;
    }

    static String rtrim(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') n--;
        return s.substring(0, n);
    }
}
