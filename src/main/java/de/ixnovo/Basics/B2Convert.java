package de.ixnovo.Basics;

import java.util.ArrayList;
import java.util.List;

/**
 * String conversions used throughout the framework.
 */
public class B2Convert {

    private B2Convert() {
    }

    /** pads with blanks on the right and cuts to len; a negative len leaves the string as it is */
    public static String fill(String s, int len) {
        return fill(s, len, ' ');
    }

    /** pads with c on the right and cuts to len; a negative len leaves the string as it is */
    public static String fill(String s, int len, char c) {
        if (s == null)
            s = "";
        if (len < 0)
            return s;
        if (s.length() >= len)
            return s.substring(0, len);
        StringBuilder sb = new StringBuilder(len);
        sb.append(s);
        while (sb.length() < len)
            sb.append(c);
        return sb.toString();
    }

    /** pads with blanks on the right up to len, never cuts; null gives "" padded */
    public static String padRight(String s, int len) {
        if (s == null)
            s = "";
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len)
            sb.append(' ');
        return sb.toString();
    }

    /** the string without blanks at its end */
    public static String withoutTrailingBlanks(String s) {
        if (s == null)
            return null;
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == ' ')
            i--;
        return s.substring(0, i);
    }

    /** joins the parts with the separator */
    public static String concat(String[] parts, String separator) {
        if (parts == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** splits at each occurrence of the separator (not a regex); empty parts are kept */
    public static String[] parseArgs(String s, String separator) {
        List<String> list = new ArrayList<>();
        int start = 0;
        int ix;
        while ((ix = s.indexOf(separator, start)) >= 0) {
            list.add(s.substring(start, ix));
            start = ix + separator.length();
        }
        list.add(s.substring(start));
        return list.toArray(new String[0]);
    }

    /**
     * Splits a function call "Name(arg1,arg2,...)" into {"Name", "arg1", "arg2", ...}; the
     * arguments are trimmed. Without parentheses the result is {"Name"}.
     */
    public static String[] parseFunction(String s) {
        int open = s.indexOf('(');
        if (open < 0)
            return new String[]{s.trim()};
        int close = s.lastIndexOf(')');
        if (close < open)
            close = s.length();
        String[] args = parseArgs(s.substring(open + 1, close), ",");
        String[] result = new String[args.length + 1];
        result[0] = s.substring(0, open).trim();
        for (int i = 0; i < args.length; i++)
            result[i + 1] = args[i].trim();
        return result;
    }

    /** the number as len digits with leading zeros (only the last len digits if longer) */
    public static char[] toUChars(int value, int len) {
        String s = Integer.toString(value);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++)
            sb.append('0');
        sb.append(s);
        return sb.substring(sb.length() - len).toCharArray();
    }
}
