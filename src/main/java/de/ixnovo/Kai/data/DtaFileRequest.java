package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of the file download: file or resource name, byte position and file size.
 */
public class DtaFileRequest extends B3DataGroupItem {
    public B2DataElementStringItem fileName = new B2DataElementStringItem(255);
    public B2DataElementStringItem pos = new B2DataElementStringItem(20);
    public B2DataElementStringItem size = new B2DataElementStringItem(20);

    public DtaFileRequest() {
        registerItem("fileName", fileName);
        registerItem("pos", pos);
        registerItem("size", size);
    }
}
