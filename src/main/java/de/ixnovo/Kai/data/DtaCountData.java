package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Row of the count responses: the number of records found.
 */
public class DtaCountData extends B3DataGroupItem {
    public B2DataElementIntegerItem count = new B2DataElementIntegerItem(10);

    public DtaCountData() {
        registerItem("count", count);
    }
}
