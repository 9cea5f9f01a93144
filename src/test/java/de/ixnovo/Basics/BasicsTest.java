/*
 * Exercises several static helpers of the Basics package, each test standing alone: buffer and
 * string compression across Java serialization, encrypted JSON and one-way hashing through
 * PojoHelper and B2Utils, folder zipping and unzipping, protocol log levels, and parsing of
 * connection chains. The only state shared between tests is the B2Protocol instance. btfLevels
 * saves its level and restores it in a finally block, so later tests see the old level even when
 * an assertion fails.
 */
package de.ixnovo.Basics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.ixnovo.spring.PojoHelper;

public class BasicsTest {

    /** as ServletDispatcher and B2HttpClient send a buffer: compress, serialize, filter, decompress */
    @Test
    public void compressedBufferTravelsSerialized() throws Exception {
        // 200 nearly identical lines with umlauts give the compressor enough repetition for the
        // later check of a more than fivefold shrink to hold.
        B2ByteBuffer request = new B2ByteBuffer();
        for (int i = 0; i < 200; i++)
            request.add("Kai 03.00   Zeile " + i + " Gr\u00f6\u00dfe \u00e4\u00f6\u00fc;");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(B2Utils.compress(request));
        }
        B2ByteBuffer received;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            // The filter admits only classes in de.ixnovo.Basics and java.lang and rejects all
            // others, so the read succeeds only if the compressed buffer's serialized form needs
            // no other classes.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("de.ixnovo.Basics.*;java.lang.*;!*"));
            received = (B2ByteBuffer) in.readObject();
        }
        // With request.len L, the compressed buffer must be shorter than L / 5 (integer division).
        assertTrue(received.len < request.len / 5);
        B2ByteBuffer result = B2Utils.decompress(received);
        assertEquals(request.len, result.len);
        // Decompression must leave the read position at 0, so the result can be read from its
        // start.
        assertEquals(0, result.position);
        assertEquals(request.getString(), result.getString());
    }

    /** compressed text is kept in blank-padded string items and DB columns */
    @Test
    public void compressedTextSurvivesPadding() {
        String props = "Kai_dbName=/srv/kai\nKommentar=\u00c4nderung\n";
        String c = B2Utils.compress(props);
        // Blanks appended to the compressed string must be ignored, as when it comes back from a
        // fixed-width item or a CHAR column; a string of only blanks decompresses to "".
        assertEquals(props, B2Utils.decompress(c + "      "));
        assertEquals("", B2Utils.decompress("   "));
    }

    /** PojoHelper stores objects encrypted with B2Utils.cryptStream and Base64 */
    @Test
    @SuppressWarnings("unchecked")
    public void encryptedJsonRoundTrip() {
        Map<String, Object> lizenz = new TreeMap<>();
        lizenz.put("mandant", "001");
        lizenz.put("anzahl", 5);
        String s = PojoHelper.serializeObject2JSON(lizenz);
        // The key must not appear in clear text in the stored string, which shows the JSON is
        // encrypted before it is encoded.
        assertFalse(s.contains("mandant"));
        assertEquals(lizenz, PojoHelper.deserializeJSON2Object(TreeMap.class, s, null));
        assertEquals("geheim", B2Utils.decryptAES(B2Utils.encryptAES("geheim")));
        // one-way password: fixed length, upper case, same input same result
        assertEquals(8, B2Utils.crypt("pw", 8).length());
        assertEquals(B2Utils.crypt("pw", 8), B2Utils.crypt("pw", 8).toUpperCase());
        assertNotEquals(B2Utils.crypt("pw", 8), B2Utils.crypt("pw2", 8));
    }

    /** the zip of .../DB holds DB/<path>; the unzipper restores the tree */
    @Test
    public void zipEntriesStartWithTheFolderName() throws Exception {
        // Every file is created under a fresh temp directory, which the finally block deletes even
        // when an assertion fails.
        File base = Files.createTempDirectory("h2zip").toFile();
        try {
            File db = new File(base, "DB");
            new File(db, "sub").mkdirs();
            Files.writeString(new File(db, "database.db").toPath(), "daten");
            Files.writeString(new File(db, "sub/x.txt").toPath(), "x");
            File zip = new File(base, "out.zip");
            // run() is called directly on this thread, so the zip is written before the entries
            // are listed.
            new FileZipper(db.getPath(), new FileOutputStream(zip)).run();

            List<String> names = new ArrayList<>();
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
                    names.add(e.getName());
            }
            // Entry names are relative to the parent of the zipped folder, so each begins with
            // "DB/". This exact list also requires that no separate entries for directories
            // appear.
            assertEquals(List.of("DB/database.db", "DB/sub/x.txt"), names);

            File dest = new File(base, "dest");
            // Unzipping into dest recreates the DB tree below it, including the sub directory and
            // the file bytes.
            new FileUnzipper(new FileInputStream(zip), dest.getPath()).run();
            assertArrayEquals("daten".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dest, "DB/database.db").toPath()));
            assertTrue(new File(dest, "DB/sub/x.txt").isFile());
        } finally {
            B2Utils.deleteDir(base);
        }
    }

    /** BTF levels as Application META sets and reports them */
    @Test
    public void btfLevels() {
        B2Protocol p = B2Protocol.getInstance();
        Level old = p.getLevel();
        try {
            // Levels are given as BTF number strings: at 100 INFO is not shown; at 180 INFO is
            // shown, FINE is not, and converting the Java level back gives 180 again.
            p.setLevel("100");
            assertEquals(100, B2Protocol.getLogLevel());
            assertFalse(p.showLevel(Level.INFO));
            p.setLevel("180");
            assertEquals(180, B2Protocol.convertJava2BTFLogLevel(p.getLevel()));
            assertTrue(p.showLevel(Level.INFO));
            assertFalse(p.showLevel(Level.FINE));
        } finally {
            p.setLevel(old);
        }
    }

    /** connection chains "Type(arg,...);Type(...)" */
    @Test
    public void parseConnectionChain() {
        // parseArgs splits the chain at ';' into two connection specs. parseFunction returns the
        // type followed by each argument: "?" stays literal, and " url" loses its leading blank.
        String[] parts = B2Convert.parseArgs("IpLen10(10000,?,localhost:3001,nonEBCDIC,?,?,262400);Http(5000, url)", ";");
        assertEquals(2, parts.length);
        assertArrayEquals(new String[]{"IpLen10", "10000", "?", "localhost:3001", "nonEBCDIC", "?", "?", "262400"}, B2Convert.parseFunction(parts[0]));
        assertArrayEquals(new String[]{"Http", "5000", "url"}, B2Convert.parseFunction(parts[1]));
        // toUChars(7, 3) pads the number with zeros on the left to width 3.
        assertEquals("007", new String(B2Convert.toUChars(7, 3)));
    }
}
