/*
 * Echoes a request. It reads a MsgPrefix3 prefix from the input, then reports the prefix's
 * tranZustand, opeCode and userID back with return code 0. The answer prefix comes from the
 * class's own createErrorMessagePrefix, and the request bytes after the prefix follow it
 * unchanged.
 */
package de.ixnovo.Echo;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.util.Properties;

/**
 * Test application module (application ID "Echo"), loaded by name like de.ixnovo.Kai.Application:
 * answers a MsgPrefix3 request with return code 0, the text "tranZustand/opeCode/userID" and the
 * request data unchanged.
 */
public class Application extends AbstractApplication {

    @Override
    public void init(Properties properties) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void execute(B2ByteBuffer input, B2ByteBuffer output) {
        MsgPrefix3 mp = new MsgPrefix3();
        mp.liesDich(input);
        // Takes every byte left after the prefix, so the echoed data is exactly what followed it.
        byte[] data = input.read(input.len - input.position);
        // Each field is trimmed, so an empty padded field gives an empty part, for example "A/B/"
        // with no user.
        MsgPrefix3 answer = (MsgPrefix3) createErrorMessagePrefix("0",
                mp.tranZustand.getContent().trim() + "/" + mp.opeCode.getContent().trim() + "/" + mp.userID.getContent().trim());
        // The prefix must be written before the data, because the caller reads the prefix first.
        answer.schreibDich(output);
        output.add(data);
    }

    @Override
    public B2DataGroupItem createErrorMessagePrefix(String returnCode, String errorMessage) {
        MsgPrefix3 mp = new MsgPrefix3();
        // Every prefix built here carries version 03.00-00, whatever the request's version was.
        mp.versionNumber.setContent("03.00-00");
        mp.returnCode.setContent(returnCode);
        mp.fehlermeldung.setContent(errorMessage);
        return mp;
    }
}
