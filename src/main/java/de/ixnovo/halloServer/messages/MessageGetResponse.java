/*
 * Get response wrapping one data item of a B2DataGroupItem class, created through its no-argument
 * constructor and registered with the message; failures are logged and rethrown unchecked.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;

public class MessageGetResponse extends B2DataGroupItem {
    public B2DataGroupItem data=null;

    @SuppressWarnings({ "unchecked"})
    public MessageGetResponse(Class dtaClass) {
        super();
        try {
            data = (B2DataGroupItem) dtaClass.newInstance();
            registerItem ( data );
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

}
