/*
 * Uploads a chunk of a count photo as a complete DtaInvFotoTmp record plus a file name. The file
 * name has a null column name, as in DtaInvFotoPutReq.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Upload of a photo chunk of a count.
 */
public class DtaInvFotoTmpPutReq extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public DtaInvFotoTmp dtaInvFotoTmp = new DtaInvFotoTmp();

    public DtaInvFotoTmpPutReq() {
        super();
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
        registerItem("dtaInvFotoTmp", dtaInvFotoTmp);
    }
}
