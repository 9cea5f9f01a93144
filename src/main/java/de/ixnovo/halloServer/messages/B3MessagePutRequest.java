package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

/**
 * Put message carrying a row count followed by up to a fixed number of key/data row pairs. The row
 * capacity comes from the caller or, for -1, from how many rows fit into a message of at most
 * 65535 bytes after the header. Rows are created up front when initItems is true, and otherwise
 * lazily by getPKeyZeile and getDataZeile. Each row is registered under the name pkey<i> or
 * data<i>. liesDich and schreibDich handle the count and the rows themselves, and liesDich then
 * notifies listeners.
 */
public class B3MessagePutRequest extends B2DataGroupItem {
    /**
     * Number of rows actually carried; reads and writes stop at this value or at the capacity,
     * whichever is smaller.
     */
    public B2DataElementIntegerItem count = new B2DataElementIntegerItem(3);

    private B3DataGroupItem[] pKey = null;
    private B3DataGroupItem[] data = null;

    private Class dtaClassKey = null;
    private Class dtaClassData = null;

    private ArrayList<B3MessageListener> messageListener=null;



    public B3MessagePutRequest(Class dtaClassKey, Class dtaClassData) {
        // Single-row request whose row objects are created immediately.
        this(dtaClassKey, dtaClassData, 1, true);
    }

    public B3MessagePutRequest(Class dtaClassKey, Class dtaClassData, int maxZeilen) {
        this(dtaClassKey, dtaClassData, maxZeilen, false);
    }

    @SuppressWarnings("unchecked")
    public B3MessagePutRequest(Class dtaClassKey, Class dtaClassData, int maxZeilen, boolean initItems) {
        super();
        int i;
        try {
            // Measures the header by writing a prefix, an application id and the count into a
            // scratch buffer, and one key row plus one data row into another. Example: a 20-byte
            // header and 100-byte rows give (65535-20)/100 = 655 rows, which is below the cap of
            // 999.
            if (maxZeilen==-1) {
                // Zeilenzahl aus der maximalen Nachrichtenlaenge abzueglich Kopfdaten ermitteln
                B2DataGroupItem msgPrefix = new MsgPrefix();
                B2DataGroupItem applID = new DtaApplID();
                B2ByteBuffer dummyBuffer = new B2ByteBuffer();
                msgPrefix.schreibDich(dummyBuffer);
                applID.schreibDich(dummyBuffer);
                count.schreibDich(dummyBuffer);
                B2ByteBuffer singleRowBuffer = new B2ByteBuffer();
                ((B3DataGroupItem) dtaClassKey.newInstance()).schreibDich(singleRowBuffer);
                ((B3DataGroupItem) dtaClassData.newInstance()).schreibDich(singleRowBuffer);
                int maxMsgLen = 65535;
                maxZeilen = Math.min(999, (maxMsgLen-dummyBuffer.len) / singleRowBuffer.len);
                B2Protocol.protocol(0, dtaClassKey.getName()+"/"+dtaClassData.getName()+": "+maxZeilen+" Elements.");
            }

            this.dtaClassKey=dtaClassKey;
            this.dtaClassData=dtaClassData;
            // Both arrays have the same length, which getMaxZeilen reports.
            pKey=new B3DataGroupItem[maxZeilen];
            data=new B3DataGroupItem[maxZeilen];
            if (initItems) {
                B3DataGroupItem aO;
                String aoName;
                for (i=0;i<pKey.length;i++) {
                    aoName = new StringBuilder().append("pkey").append(i).toString();
                    aO=(B3DataGroupItem) dtaClassKey.newInstance();
                    pKey[i]=aO;
                    registerItem ( aoName, pKey[i] );
                    aoName = new StringBuilder().append("data").append(i).toString();
                    aO=(B3DataGroupItem) dtaClassData.newInstance();
                    data[i]=aO;
                    registerItem ( aoName, data[i] );
                }
            }
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public B3DataGroupItem getPKeyZeile(int idx) {
        // Fills each empty slot from idx downwards until it meets a row that already exists,
        // registering those rows in descending index order. Example: a first access of index 2
        // creates pkey2, pkey1 and pkey0. An index at or beyond getMaxZeilen throws
        // ArrayIndexOutOfBoundsException.
        if (pKey[idx]==null) {
            int i;
            String aoName;
            try {
                for (i=idx;i>=0 && pKey[i]==null;i--) {
                    aoName = new StringBuilder().append("pkey").append(i).toString();
                    pKey[i]=(B3DataGroupItem) dtaClassKey.newInstance();
                    registerItem ( aoName, pKey[i] );
                }
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
        }
        return pKey[idx];
    }

    public int getMaxZeilen() {
        return pKey.length;
    }

    public B3DataGroupItem getDataZeile(int idx) {
        // Same lazy creation as getPKeyZeile, but for the data rows, which are named data<i>.
        if (data[idx]==null) {
            int i;
            String aoName;
            try {
                for (i=idx;i>=0 && data[i]==null;i--) {
                    aoName = new StringBuilder().append("data").append(i).toString();
                    data[i]=(B3DataGroupItem) dtaClassData.newInstance();
                    registerItem ( aoName, data[i] );
                }
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
        }
        return data[idx];
    }

    @Override
    public void liesDich ( B2ByteBuffer buf ) {
        // The inherited read is not called here. The count is read first and decides how many
        // pairs follow, each key before its data. A count above the capacity reads only up to the
        // capacity.
        count.liesDich(buf);
        for (int i=0;i<pKey.length && i<count.getContent();i++) {
            getPKeyZeile(i).liesDich(buf);
            getDataZeile(i).liesDich(buf);
        }
        if (messageListener!=null) {
            for(int i=0;i<messageListener.size();i++) {
                messageListener.get(i).afterLiesDich(this);
            }
        }
    }

    @Override
    public void schreibDich ( B2ByteBuffer buf ) {
        count.schreibDich(buf);
        for (int i=0;i<pKey.length && i<count.getContent();i++) {
            // Slots that were never created are skipped; for a key row that exists, the matching
            // data row is created if it is missing.
            if (pKey[i]!=null) {
                getPKeyZeile(i).schreibDich(buf);
                getDataZeile(i).schreibDich(buf);
            }
        }
    }

    public void addMessageListener(B3MessageListener l) {
        // The list is created on the first registration, and listeners run in the order they were
        // added.
        if (messageListener == null) {
            messageListener = new ArrayList<B3MessageListener>();
        }
        messageListener.add(l);
    }

}
