/*
 * Asks for a chunk of a count photo by the DtaZaehlListePKey key, an 18-wide position string and a
 * file name. It mirrors DtaInvFotoGetReq except for the key type and the order in which items are
 * registered.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Request of a photo chunk of a count: key, position and file name.
 */
public class DtaInvFotoTmpGetReq extends B3DataGroupItem {
    public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
    public B2DataElementStringItem pos = new B2DataElementStringItem(18);
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);

    public DtaInvFotoTmpGetReq() {
        super();
        registerItem("pKey", pKey);
        registerItem("pos", pos);
        // pos and fileName get a null column name.
        pos.setDbFieldName(null);
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
    }
}
