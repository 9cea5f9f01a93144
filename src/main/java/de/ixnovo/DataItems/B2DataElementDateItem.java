/*
 * Stores a date as the eight-character text yyyyMMdd in the inherited byte content and converts it
 * to and from the display form dd.MM.yyyy. Text from setContent, fromExternalString and the
 * database goes through toInternal, which tries strict patterns in order and rewrites the first
 * match as yyyyMMdd. setContent and the database path keep the trimmed raw text when no pattern
 * matches, while fromExternalString lets the IllegalArgumentException propagate. getDate and
 * toExternalString parse the stored text again, so stored text that is not a real date is shown as
 * empty.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datum, intern "yyyyMMdd" (8 Zeichen, leer = 8 Blanks). Extern "dd.MM.yyyy". Eingaben werden als
 * dd.MM.yyyy, d.M.yyyy, yyyyMMdd oder yyyy-MM-dd angenommen; ungültige Daten werfen eine
 * IllegalArgumentException. getDBExternalFormat() ist das Muster der Datenbankspalte
 * (Vorgabe "yyyyMMdd").
 */
public class B2DataElementDateItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    public B2DataElementDateItem() {
        // Eight internal positions; the column pattern set here is tried first by
        // setContentFromDB.
        super(8);
        setDBExternalFormat("yyyyMMdd");
    }

    public String getContent() {
        return getPaddedText();
    }

    /** s in einer der angenommenen Formen; ein ungültiger Wert wird unverändert übernommen */
    public void setContent(String s) {
        String v;
        try {
            // A null pattern limits the search to the three built-in patterns; the catch keeps
            // invalid text, trimmed, instead of rejecting it.
            v = toInternal(s, null);
        } catch (IllegalArgumentException e) {
            v = s == null ? "" : s.trim();
        }
        fromInternalString(v);
    }

    public void setContent(Date d) {
        fromInternalString(d == null ? "" : new SimpleDateFormat("yyyyMMdd").format(d));
    }

    /** Inhalt als Datum oder null */
    public Date getDate() {
        if (isContentEmpty()) return null;
        try {
            // Non-lenient parsing gives null for stored text that is not a real date, such as day
            // 31 in a 30-day month.
            return strict("yyyyMMdd").parse(getText().trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }

    static String toInternal(String s, String pattern) {
        String v = s == null ? "" : s.trim();
        if (v.isEmpty()) return "";
        String[] patterns = pattern != null && !pattern.isEmpty()
                ? new String[]{pattern, "dd.MM.yyyy", "yyyyMMdd", "yyyy-MM-dd"}
                : new String[]{"dd.MM.yyyy", "yyyyMMdd", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                // The compact pattern is tried only on exactly eight digits.
                if (p.equals("yyyyMMdd") && !v.matches("\\d{8}")) continue;
                Date d = strict(p).parse(v);
                return new SimpleDateFormat("yyyyMMdd").format(d);
            } catch (ParseException | IllegalArgumentException e) {
                // nächstes Muster
            }
        }
        // Reached only after every pattern has failed; setContent and setContentFromDB catch this,
        // fromExternalString does not.
        throw new IllegalArgumentException("Ungültiges Datum: " + v);
    }

    @Override
    public String toExternalString() {
        Date d = getDate();
        return d == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(d);
    }

    @Override
    public void fromExternalString(String s) {
        fromInternalString(toInternal(s, null));
    }

    @Override
    public void fromInternalString(String s) {
        fireBeforeChanged();
        // setText also cuts the text to the eight-byte length.
        setText(s == null ? "" : s.trim());
        fireAfterChanged();
    }

    @Override
    public boolean isContentEmpty() {
        return getText().trim().isEmpty();
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("D");
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        Object o = rs.getObject(col);
        // A driver value that is a java.util.Date, including its java.sql subclasses, is formatted
        // directly; anything else is tried as text, with the column pattern first.
        if (o instanceof Date) {
            setContent((Date) o);
        } else {
            String s = o == null ? "" : o.toString();
            String v;
            try {
                v = toInternal(s, getDBExternalFormat());
            } catch (IllegalArgumentException e) {
                v = s.trim();
            }
            fromInternalString(v);
        }
    }
}
