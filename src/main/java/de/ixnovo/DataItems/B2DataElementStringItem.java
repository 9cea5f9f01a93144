/*
 * Fixed-length text element that moves exactly len bytes through the message buffer and loads its
 * content from a database column, choosing raw bytes, timestamp milliseconds, time text or plain
 * text by column type and external format.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Text fester Länge. getContent() und toString() liefern den Text rechts mit Blanks auf len
 * Zeichen aufgefüllt; längere Texte werden abgeschnitten. Kann auch Bytes aufnehmen
 * (setByteContent), dann ist myContent.len die Anzahl der Bytes.
 */
public class B2DataElementStringItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    public B2DataElementStringItem(int len) {
        super(len);
    }

    public String getContent() {
        return getPaddedText();
    }

    public void setContent(String s) {
        fromInternalString(s);
    }

    @Override
    public void fromExternalString(String s) {
        setContent(s);
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        // Listeners are notified before and after the read, so filling from a buffer triggers them
        // just as setContent does.
        fireBeforeChanged();
        // Exactly len bytes are consumed whatever the text length, and myContent is reset first so
        // no earlier content is left behind.
        byte[] b = buf.read(len);
        myContent.init();
        myContent.add(b);
        fireAfterChanged();
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("S");
        writeNum(buf, len, 5);
        // The third number is the stored length capped at len, so createFromBuf can shorten the
        // content after reading; for example, len 10 holding 3 characters writes S, 00010, 00003.
        writeNum(buf, Math.min(myContent.len, len), 5);
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        // For binary column types the raw bytes go in through setByteContent, so myContent.len
        // becomes a byte count.
        if (rs.getMetaData().getColumnType(col) == java.sql.Types.BLOB
                || rs.getMetaData().getColumnType(col) == java.sql.Types.BINARY
                || rs.getMetaData().getColumnType(col) == java.sql.Types.VARBINARY
                || rs.getMetaData().getColumnType(col) == java.sql.Types.LONGVARBINARY) {
            setByteContent(rs.getBytes(col));
        } else if (getDBExternalFormat().equals("TIMESTAMP")) {
            // wie beim Binden (AbstractSql.setInParm): Millisekunden als Text
            java.sql.Timestamp ts = rs.getTimestamp(col);
            // A null timestamp becomes empty text; otherwise the epoch milliseconds are stored as
            // decimal text.
            setContent(ts == null ? "" : Long.toString(ts.getTime()));
        } else if (getDBExternalFormat().equals("TIME")) {
            java.sql.Time t = rs.getTime(col);
            // Time.toString yields hh:mm:ss, and a null time becomes empty text.
            setContent(t == null ? "" : t.toString());
        } else {
            String s = rs.getString(col);
            // A SQL NULL is stored as empty text.
            setContent(s == null ? "" : s);
        }
    }
}
