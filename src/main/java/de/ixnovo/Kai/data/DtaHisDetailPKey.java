package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table hisdetail: the history key and the running number.
 */
public class DtaHisDetailPKey extends B3DataGroupItem {
    public DtaHisPKey hisPKey = new DtaHisPKey();
    public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);

    public DtaHisDetailPKey() {
        registerItem("hisPKey", hisPKey);
        registerItem("lfdnr", lfdnr);
    }
}
