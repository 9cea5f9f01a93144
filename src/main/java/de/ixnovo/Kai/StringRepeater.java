/*
 * Repeats a string a given number of times. It returns an empty string for a zero count or empty
 * input, and fails on a negative count or a result too long for a String.
 */
package de.ixnovo.Kai;

public abstract class StringRepeater {
    public static String repeat(String str, int count) {
        if (count < 0) {
          throw new IllegalArgumentException("count is negative: " + count);
        } else {
          int slen = str.length();
          if (count != 0 && slen != 0) {
            if (count == 1) {
              return str;
            } else if (str.length() > Integer.MAX_VALUE / count) {
              throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + count + " times will produce a String exceeding maximum size.");
            } else {
              StringBuilder sb = new StringBuilder(slen * count);

              for (int i = 0; i < count; ++i) {
                sb.append(str);
              }

              return sb.toString();
            }
          } else {
            return "";
          }
        }
    }
}
