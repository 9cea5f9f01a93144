/*
 * Wraps one 15-wide checksum string in a group, so the walk checksum answer is handled like any
 * other record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of the walk checksum response.
 */
public class DtaGangChkSum extends B3DataGroupItem {
    public B2DataElementStringItem checkSum = new B2DataElementStringItem(15);

    public DtaGangChkSum() {
        registerItem("checkSum", checkSum);
    }
}
