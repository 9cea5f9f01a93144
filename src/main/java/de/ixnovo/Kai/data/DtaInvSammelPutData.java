package de.ixnovo.Kai.data;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Content of the upload file of the bulk creation: the inventory data, followed by the photo
 * (all remaining bytes of the file, possibly none).
 */
public class DtaInvSammelPutData extends B3DataGroupItem {
    public DtaInvData dtaInvData = new DtaInvData();
    public B2DataElementStringItem fotoDaten = new B2DataElementStringItem(Integer.MAX_VALUE);

    public DtaInvSammelPutData() {
        super();
        registerItem("dtaInvData", dtaInvData);
        registerItem("fotoDaten", fotoDaten);
        fotoDaten.setDbFieldName(null);
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        dtaInvData.liesDich(buf);
        byte[] rest = new byte[Math.max(0, buf.len - buf.position)];
        System.arraycopy(buf.buf, buf.position, rest, 0, rest.length);
        fotoDaten.setByteContent(rest);
        buf.position += rest.length;
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        dtaInvData.schreibDich(buf);
        buf.add(fotoDaten.getByteContent());
    }
}
