package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of the support package download: checksum (first block only), file size and one block of bytes.
 */
public class DtaDownloadSuppResponse extends B3DataGroupItem {
    public B2DataElementStringItem pruefziffer = new B2DataElementStringItem(8);
    public B2DataElementStringItem size = new B2DataElementStringItem(20);
    public B2DataElementStringItem daten = new B2DataElementStringItem(32767);

    public DtaDownloadSuppResponse() {
        registerItem("pruefziffer", pruefziffer);
        registerItem("size", size);
        registerItem("daten", daten);
    }
}
