/*
 * Returns one photo chunk together with its file name. The chunk travels in the same
 * DtaInvFotoData group that the photo record uses, and fileName alone gets a null column name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Answer with a photo chunk.
 */
public class DtaInvFotoGetResp extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public DtaInvFotoData data = new DtaInvFotoData();

    public DtaInvFotoGetResp() {
        super();
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
        registerItem("data", data);
    }
}
