/*
 * Get response wrapping one data item, created from the given class through its no-argument
 * constructor and registered with the message; creation errors are logged and rethrown unchecked.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class B3MessageGetResponse extends B2DataGroupItem {
    public B3DataGroupItem data=null;

    @SuppressWarnings({ "unchecked"})
    public B3MessageGetResponse(Class dtaClass) {
        super();
        try {
            data = (B3DataGroupItem) dtaClass.newInstance();
            registerItem ( data );
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

}
