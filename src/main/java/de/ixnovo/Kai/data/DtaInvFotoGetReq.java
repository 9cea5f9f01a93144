/*
 * Asks for one photo chunk by photo key, file name and position. pos is an 18-wide string, not a
 * number item. fileName and pos get a null column name, so only pKey carries column names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Request of a photo chunk: key, file name and position.
 */
public class DtaInvFotoGetReq extends B3DataGroupItem {
    public DtaInvFotoPKey pKey = new DtaInvFotoPKey();
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public B2DataElementStringItem pos = new B2DataElementStringItem(18);

    public DtaInvFotoGetReq() {
        super();
        registerItem("pKey", pKey);
        registerItem("fileName", fileName);
        // This null column-name marking matches the fields of DtaInvData that are no columns.
        fileName.setDbFieldName(null);
        registerItem("pos", pos);
        pos.setDbFieldName(null);
    }
}
