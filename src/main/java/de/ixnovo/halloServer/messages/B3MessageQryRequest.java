/*
 * Query request holding a search-key item, created from the given class, followed by a token
 * element built with size argument 100. After the inherited read, each listener registered through
 * addMessageListener is notified with this request, in the order the listeners were added.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

public class B3MessageQryRequest extends B2DataGroupItem {
    public B3DataGroupItem sKey=null;

    public B2DataElementKeyItem token = new B2DataElementKeyItem(100);

    private ArrayList<B3MessageListener> messageListener=null;

    @SuppressWarnings({ "unchecked"})
    public B3MessageQryRequest(Class pKeyClass1) {
        super();
        try {
            // Instantiation failures are logged and rethrown as a RuntimeException.
            sKey = (B3DataGroupItem) pKeyClass1.newInstance();
            registerItem ( sKey );
            registerItem ( token, false);
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    public void addMessageListener(B3MessageListener l) {
        // The listener list is created lazily, on the first registration.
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
