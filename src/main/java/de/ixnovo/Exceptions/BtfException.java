/*
 * Unchecked exception whose message travels through a message buffer as a fixed 255-character
 * string item. liesDich replaces the message with the trimmed text it reads. schreibDich writes
 * the current message padded or cut to 255 characters.
 */
package de.ixnovo.Exceptions;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementStringItem;

/**
 * Fehler, den der Server als Transferobjekt zurückgibt. Auf der Leitung steht nur die
 * Fehlermeldung (255 Zeichen).
 */
public class BtfException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the message constructor or by liesDich; when set, it takes precedence over the
     * message held by the superclass.
     */
    private String text;

    public BtfException() {
        super();
    }

    public BtfException(String message) {
        super(message);
        text = message;
    }

    @Override
    public String getMessage() {
        // A default-constructed exception that has not read a buffer yields the superclass
        // message.
        return text != null ? text : super.getMessage();
    }

    public void liesDich(B2ByteBuffer buf) {
        B2DataElementStringItem item = new B2DataElementStringItem(255);
        item.liesDich(buf);
        text = item.getContent().trim();
    }

    public void schreibDich(B2ByteBuffer buf) {
        B2DataElementStringItem item = new B2DataElementStringItem(255);
        item.setContent(getMessage() != null ? getMessage() : "");
        item.schreibDich(buf);
    }
}
