package de.ixnovo.kaidroid.inventur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The committed R.java (kept as src/build/R.java.committed) fixed the app's resource ids.
 * res/values/public.xml pins them; every committed value must come out of aapt unchanged (attr
 * ids excepted, see below).
 */
public class CommittedIdsTest {

    @Test
    public void committedIdsKeepTheirValues() throws Exception {
        String src = new String(Files.readAllBytes(Paths.get("src/build/R.java.committed")), "UTF-8");
        Pattern cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
        Pattern field = Pattern.compile("public static int(\\[\\])? (\\w+) = ([^;]+);");
        int checked = 0;
        Matcher c = cls.matcher(src);
        while (c.find()) {
            Class<?> generated = Class.forName(R.class.getName() + "$" + c.group(1));
            Matcher f = field.matcher(c.group(2));
            while (f.find()) {
                Object actual = generated.getField(f.group(2)).get(null);
                String committed = f.group(3).trim();
                if (c.group(1).equals("attr") || f.group(1) != null) {
                    // aapt (v1) gives attr the type id 0x01 (aapt2 gave 0x04), so attr ids and the
                    // styleable arrays made of them can only keep their names.
                    assertTrue(c.group(1) + "." + f.group(2), f.group(1) == null || ((int[]) actual).length == committed.split(",").length);
                } else {
                    assertEquals(c.group(1) + "." + f.group(2), Integer.parseInt(committed), actual);
                }
                checked++;
            }
        }
        // 469 ids plus the styleable ButtonBarContainerTheme (array and two indexes)
        assertTrue("only " + checked + " ids read", checked >= 472);
    }
}
