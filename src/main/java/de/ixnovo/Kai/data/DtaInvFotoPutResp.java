package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Answer of a photo upload: the temporary file name.
 */
public class DtaInvFotoPutResp extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);

    public DtaInvFotoPutResp() {
        super();
        registerItem("fileName", fileName);
        fileName.setDbFieldName(null);
    }
}
