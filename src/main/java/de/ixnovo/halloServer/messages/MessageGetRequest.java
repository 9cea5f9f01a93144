/*
 * Get request wrapping one key item of a B2DataGroupItem class, created through its no-argument
 * constructor and registered with the message; failures are logged and rethrown unchecked.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;

public class MessageGetRequest extends B2DataGroupItem {
    public B2DataGroupItem pKey=null;

    @SuppressWarnings({ "unchecked"})
    public MessageGetRequest(Class pKeyClass) {
        super();
        try {
            pKey = (B2DataGroupItem) pKeyClass.newInstance();
            registerItem ( pKey );
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }


}
