package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key part of one value-list row from the asset accounting host.
 */
public class DtaComboBoxPKey extends B3DataGroupItem {
    public B2DataElementStringItem iD = new B2DataElementStringItem(50);

    public DtaComboBoxPKey() {
        registerItem("iD", iD);
    }
}
