/*
 * Holds a one-character yes/no field written as "X" for true and a blank for false, in the
 * external and internal string forms and in the byte buffer. All text input (strings, the buffer,
 * a database column) goes through parse(). Every change except copyContent() goes through
 * setContent(), which fires the before- and after-change notifications around the assignment.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ja/Nein-Feld, ein Zeichen breit: "X" = wahr, " " = falsch. Eingaben "X", "1", "J", "Y" und
 * "true" (ohne Beachtung der Groß-/Kleinschreibung) gelten als wahr, alles andere als falsch.
 */
public class B2DataElementBooleanItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    private boolean content;

    public B2DataElementBooleanItem() {
        super(1);
    }

    public boolean getContent() {
        return content;
    }

    public void setContent(boolean b) {
        fireBeforeChanged();
        content = b;
        fireAfterChanged();
    }

    public boolean isTrue() {
        return content;
    }

    public boolean isFalse() {
        return !content;
    }

    public void setTrue() {
        setContent(true);
    }

    public void setFalse() {
        setContent(false);
    }

    static boolean parse(String s) {
        String v = s == null ? "" : s.trim();
        // Null or blank input gives false. Surrounding spaces are trimmed, so " j " is true, while
        // "0", "N" and "yes" are false.
        return v.equalsIgnoreCase("X") || v.equals("1") || v.equalsIgnoreCase("J") || v.equalsIgnoreCase("Y")
                || v.equalsIgnoreCase("true");
    }

    @Override
    public String toString() {
        return content ? "X" : " ";
    }

    @Override
    public String toExternalString() {
        return toString();
    }

    @Override
    public void fromExternalString(String s) {
        setContent(parse(s));
    }

    @Override
    public String toInternalString() {
        return toString();
    }

    @Override
    public void fromInternalString(String s) {
        setContent(parse(s));
    }

    @Override
    public boolean isContentEmpty() {
        // False counts as empty, so an unset field and one set to false look the same.
        return !content;
    }

    @Override
    protected void copyContent(B2DataElementItem src) {
        // Copies without firing change notifications. src must be a boolean item, or the cast
        // throws ClassCastException.
        content = ((B2DataElementBooleanItem) src).content;
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        fromInternalString(buf.readString(1));
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        buf.add(toString());
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("B");
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        setContent(parse(rs.getString(col)));
    }
}
