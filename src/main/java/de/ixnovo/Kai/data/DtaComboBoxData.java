package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Text part of one value-list row from the asset accounting host.
 */
public class DtaComboBoxData extends B3DataGroupItem {
    public B2DataElementStringItem bez = new B2DataElementStringItem(255);

    public DtaComboBoxData() {
        registerItem("bez", bez);
    }
}
