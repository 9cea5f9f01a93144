package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table bewcolvalue: the value of one free item in its compare form.
 */
public class DtaBewColValueData extends B3DataGroupItem {
    public B2DataElementStringItem value = new B2DataElementStringItem(255);

    public DtaBewColValueData() {
        registerItem("value", value);
    }
}
