package de.ixnovo.Basics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers: compression, encryption, files, exceptions.
 */
public class B2Utils {

    /* key of the reversible encryption (AES-128, CBC); the IV travels in front of the data */
    private static final byte[] AES_KEY = sha256("de.ixnovo.Basics.B2Utils", 16);
    private static final int IV_LEN = 16;

    private B2Utils() {
    }

    /* ---------------- compression ---------------- */

    /** a new buffer with the content of b compressed (deflate) */
    public static B2ByteBuffer compress(B2ByteBuffer b) {
        B2ByteBuffer result = new B2ByteBuffer();
        result.add(deflate(b.buf, b.len));
        return result;
    }

    /** a new buffer with the inflated content of b, read from the start */
    public static B2ByteBuffer decompress(B2ByteBuffer b) {
        B2ByteBuffer result = new B2ByteBuffer();
        result.add(inflate(b.buf, b.len));
        return result;
    }

    /** the text compressed (deflate) as Base64 text */
    public static String compress(String s) {
        if (s == null)
            return null;
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        return B2Base64.byteArrayToBase64(deflate(data, data.length));
    }

    /** reverses compress(String); trailing blanks of a padded item are ignored, "" stays "" */
    public static String decompress(String s) {
        if (s == null)
            return null;
        s = s.trim();
        if (s.length() == 0)
            return "";
        byte[] data = B2Base64.base64ToByteArray(s);
        return new String(inflate(data, data.length), StandardCharsets.UTF_8);
    }

    private static byte[] deflate(byte[] data, int len) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data, 0, len);
            deflater.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, len / 2));
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private static byte[] inflate(byte[] data, int len) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, 0, len);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, len * 3));
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IllegalArgumentException("Daten sind nicht vollständig komprimiert.");
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Daten sind nicht komprimiert: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
    }

    /* ---------------- exceptions, process ---------------- */

    /** the innermost cause; stops at a cause that refers to itself */
    public static Throwable getCause(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c)
            c = c.getCause();
        return c;
    }

    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }

    /* ---------------- encryption ---------------- */

    private static byte[] sha256(String s, int len) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            byte[] r = new byte[len];
            System.arraycopy(d, 0, r, 0, len);
            return r;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** encrypts the stream (AES) into out: a random IV, then the encrypted data */
    public static void cryptStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] iv = new byte[IV_LEN];
            new SecureRandom().nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
            out.write(iv);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                byte[] enc = c.update(buf, 0, n);
                if (enc != null)
                    out.write(enc);
            }
            out.write(c.doFinal());
            out.flush();
        } catch (GeneralSecurityException e) {
            throw new IOException("Verschlüsselung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /** reverses cryptStream */
    public static void decryptStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] iv = in.readNBytes(IV_LEN);
            if (iv.length != IV_LEN)
                throw new IOException("Verschlüsselte Daten sind unvollständig.");
            try (CipherInputStream cis = new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv))) {
                cis.transferTo(out);
            }
            out.flush();
        } catch (GeneralSecurityException e) {
            throw new IOException("Entschlüsselung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /** the text encrypted with AES as Base64 text; null stays null */
    public static String encryptAES(String s) {
        if (s == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cryptStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), bos);
            return B2Base64.byteArrayToBase64(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** reverses encryptAES; null stays null */
    public static String decryptAES(String s) {
        if (s == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            decryptStream(new ByteArrayInputStream(B2Base64.base64ToByteArray(s.trim())), bos);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * One-way encryption of a password: the SHA-256 hash as upper-case text (digits and
     * letters), cut to len characters. null stays null.
     */
    public static String crypt(String password, int len) {
        if (password == null)
            return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            String s = new BigInteger(1, d).toString(Character.MAX_RADIX).toUpperCase();
            return B2Convert.fill(s, len, '0');
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Check digit (modulo 11, weights 2 to 7 from the right, repeating): 11 minus the remainder;
     * 10 and 11 give "0".
     */
    public static String modulo11(String digits) {
        int sum = 0;
        int weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = Character.digit(digits.charAt(i), 10);
            if (d < 0)
                throw new NumberFormatException("Keine Ziffer: " + digits);
            sum += d * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int check = 11 - sum % 11;
        return check >= 10 ? "0" : Integer.toString(check);
    }

    /* ---------------- copies and files ---------------- */

    /** a deep copy of the map (by serialization; keys and values must be Serializable) */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> deepCopyMap(Map<K, V> map) {
        if (map == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(map);
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (Map<K, V>) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Kopie nicht möglich: " + e.getMessage(), e);
        }
    }

    /** deletes the file or directory with everything below it */
    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteDir(f);
        return dir.delete();
    }

    /**
     * Copies the files of srcDir (not its subdirectories) whose names match one of the include
     * patterns and none of the exclude patterns into dstDir, which is created if needed.
     *
     * @return false when nothing was copied or a copy failed
     */
    public static boolean copyFile(String srcDir, String dstDir, String[] includeRegex, String[] excludeRegex) {
        File[] files = new File(srcDir).listFiles();
        if (files == null)
            return false;
        int copied = 0;
        try {
            for (File f : files) {
                if (!f.isFile() || !matches(f.getName(), includeRegex, true) || matches(f.getName(), excludeRegex, false))
                    continue;
                File dst = new File(dstDir);
                if (!dst.isDirectory() && !dst.mkdirs())
                    return false;
                Files.copy(f.toPath(), new File(dst, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        } catch (IOException e) {
            B2Protocol.getInstance().printError(e);
            return false;
        }
        return copied > 0;
    }

    private static boolean matches(String name, String[] regex, boolean ifNone) {
        if (regex == null || regex.length == 0)
            return ifNone;
        for (String r : regex)
            if (name.matches(r))
                return true;
        return false;
    }

    /* ---------------- charset ---------------- */

    /** the charset of that name, or null when the JVM does not support it */
    public static Charset getCharset(String name) {
        try {
            if (name != null && Charset.isSupported(name.trim()))
                return Charset.forName(name.trim());
        } catch (IllegalArgumentException e) {
            // illegal name: not supported
        }
        return null;
    }

    /**
     * Makes the charset the default charset of this JVM (file.encoding and the cached default of
     * Charset). Throws when the JVM does not allow that.
     */
    public static void setCharset(Charset charset) {
        System.setProperty("file.encoding", charset.name());
        try {
            Field f = Charset.class.getDeclaredField("defaultCharset");
            f.setAccessible(true);
            f.set(null, charset);
        } catch (Exception e) {
            throw new RuntimeException("Zeichensatz " + charset.name() + " kann nicht gesetzt werden: " + e.getMessage(), e);
        }
    }
}
