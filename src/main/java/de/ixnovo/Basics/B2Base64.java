package de.ixnovo.Basics;

import java.util.Base64;

/**
 * Base64 text form of byte arrays.
 */
public class B2Base64 {

    private B2Base64() {
    }

    /** decodes Base64 text; line breaks and other MIME separators are ignored */
    public static byte[] base64ToByteArray(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    public static String byteArrayToBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
