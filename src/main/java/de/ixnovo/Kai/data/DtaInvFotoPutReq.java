/*
 * Uploads one photo chunk as a complete DtaInvFoto record, key and data, plus a file name that has
 * a null column name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Upload of a photo chunk.
 */
public class DtaInvFotoPutReq extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public DtaInvFoto dtaInvFoto = new DtaInvFoto();

    public DtaInvFotoPutReq() {
        super();
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
        registerItem("dtaInvFoto", dtaInvFoto);
    }
}
