package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Chunk of the upload file of the bulk creation (a chunk shorter than 32767 bytes is the last one).
 */
public class DtaInvSammelPutRequest extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public B2DataElementStringItem daten = new B2DataElementStringItem(32767);

    public DtaInvSammelPutRequest() {
        super();
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
        registerItem("daten", daten);
        daten.setDbFieldName(null);
    }
}
