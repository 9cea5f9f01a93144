/*
 * Get request holding one key item, which is instantiated from the class passed in and registered
 * with the message. After the inherited read fills the message from a buffer, each listener added
 * through addMessageListener is called with this request, in the order the listeners were added.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

public class B3MessageGetRequest extends B2DataGroupItem {
    private ArrayList<B3MessageListener> messageListener=null;

    public B3DataGroupItem pKey=null;

    @SuppressWarnings({ "unchecked"})
    public B3MessageGetRequest(Class pKeyClass) {
        super();
        try {
            // newInstance needs an accessible no-argument constructor; any failure is logged and
            // rethrown as a RuntimeException.
            pKey = (B3DataGroupItem) pKeyClass.newInstance();
            registerItem ( pKey );
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    public void addMessageListener(B3MessageListener l) {
        // The list is created on first use, so a request without listeners skips notification.
        if (messageListener==null) messageListener = new ArrayList<B3MessageListener>();
        messageListener.add(l);
    }

    /* überschreiben */
    @Override
    public void liesDich ( B2ByteBuffer buf ) {
        super.liesDich(buf);
        if (messageListener!=null) {
            for(int i=0;i<messageListener.size();i++) {
                messageListener.get(i).afterLiesDich(this);
            }
        }
    }

}
