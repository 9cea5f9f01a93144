package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of the support package download: the package and the byte position to read from.
 */
public class DtaDownloadSuppRequest extends B3DataGroupItem {
    public DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
    public B2DataElementStringItem pos = new B2DataElementStringItem(20);

    public DtaDownloadSuppRequest() {
        registerItem("dtaSupportPackage", dtaSupportPackage);
        registerItem("pos", pos);
    }
}
