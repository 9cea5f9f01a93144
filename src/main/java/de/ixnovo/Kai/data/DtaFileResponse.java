package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of the file download: one block of bytes, its position and the file size.
 */
public class DtaFileResponse extends B3DataGroupItem {
    public B2DataElementStringItem data = new B2DataElementStringItem(32767);
    public B2DataElementStringItem pos = new B2DataElementStringItem(20);
    public B2DataElementStringItem size = new B2DataElementStringItem(20);

    public DtaFileResponse() {
        registerItem("data", data);
        registerItem("pos", pos);
        registerItem("size", size);
    }
}
