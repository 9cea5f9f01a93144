/*
 * Query response carrying a row count, a token and up to a fixed number of result rows of one
 * group class. The capacity is given by the caller or, for -1, derived from how many rows fit into
 * 1048576 bytes after the header, capped at 9999. Rows are created up front when initItems is
 * true, and otherwise lazily by getZeile under the names zeile<i>. liesDich and schreibDich handle
 * the count, the token and the rows explicitly, and the select-string methods delegate to the
 * first row.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class B3MessageQryResponse extends B2DataGroupItem {
    public B2DataElementIntegerItem count = new B2DataElementIntegerItem(4);
    public B2DataElementKeyItem token = new B2DataElementKeyItem(100);

    public B3DataGroupItem[] zeile=null;

    private Class dtaClass=null;

    public B3MessageQryResponse(Class dtaArrayClass) {
        // A capacity of -1 means it is computed from the message size limit.
        this(dtaArrayClass, -1);
    }

    public B3MessageQryResponse(Class dtaFeldClass, int maxZeilen) {
        this(dtaFeldClass, maxZeilen, false);
    }

    @SuppressWarnings("unchecked")
    public B3MessageQryResponse(Class dtaFeldClass, int maxZeilen, boolean initItems) {
        super();
        int i;
        String s;
        registerItem(count, false);
        registerItem(token, false);
        if (maxZeilen==-1) {
            try {
                // Zeilenzahl aus der maximalen Nachrichtenlaenge abzueglich Kopfdaten ermitteln
                B2DataGroupItem msgPrefix = new MsgPrefix();
                B2DataGroupItem applID = new DtaApplID();
                B3DataGroupItem singleRow = (B3DataGroupItem) dtaFeldClass.newInstance();
                int maxMsgLen = 1048576;
                // Sizes come from lenOnBuffer rather than from scratch buffers. Example: a 30-byte
                // header and 200-byte rows give (1048576-30)/200 = 5242 rows, which is below 9999.
                maxZeilen = Math.min(9999, (maxMsgLen - (msgPrefix.lenOnBuffer() + applID.lenOnBuffer() + count.lenOnBuffer() + token.lenOnBuffer())) / singleRow.lenOnBuffer());
                B2Protocol.protocol(0, dtaFeldClass.getName() + ": " + maxZeilen + " Elements.");
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
        }

        dtaClass=dtaFeldClass;
        zeile=new B3DataGroupItem[maxZeilen];
        if (initItems) {
            try {
                B3DataGroupItem aO;
                for (i=0;i<zeile.length;i++) {
                    s = new StringBuilder().append("zeile").append(i).toString();
                    aO=(B3DataGroupItem)dtaFeldClass.newInstance();
                    zeile[i]=aO;
                    registerItem ( s, zeile[i] );
                }
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public B3DataGroupItem getZeile(int nr) {
        if (zeile[nr]==null) {
            int i;
            String s;
            try {
                // Fills each empty slot from nr downwards until it meets a row that already
                // exists, registering those rows in descending order; an nr at or beyond the
                // capacity throws ArrayIndexOutOfBoundsException.
                for (i=nr;i>=0 && zeile[i]==null;i--) {
                    s = new StringBuilder().append("zeile").append(i).toString();
                    zeile[i]=(B3DataGroupItem)dtaClass.newInstance();
                    registerItem ( s, zeile[i] );
                }
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
        }
        return zeile[nr];
    }

    @Override
    public void liesDich ( B2ByteBuffer buf ) {
        count.liesDich(buf);
        token.liesDich(buf);
        // The count is read before the token and the rows; rows past the capacity are not read,
        // even when the count is larger.
        for (int i=0;i<zeile.length && i<count.getContent();i++) {
            getZeile(i).liesDich(buf);
        }
    }

    @Override
    public void schreibDich ( B2ByteBuffer buf ) {
        count.schreibDich(buf);
        token.schreibDich(buf);
        for (int i=0;i<zeile.length && i<count.getContent();i++) {
            // Rows that were never created are skipped when writing.
            if (zeile[i]!=null) zeile[i].schreibDich(buf);
        }
    }

    @Override
    public StringBuffer getSelectString() {
        // The columns come from row 0, which is created here if needed; a capacity of 0 makes this
        // throw.
        return getZeile(0).getSelectString();
    }

    @Override
    public StringBuffer getSelectString(String tableAlias) {
        return getZeile(0).getSelectString(tableAlias);
    }

}
