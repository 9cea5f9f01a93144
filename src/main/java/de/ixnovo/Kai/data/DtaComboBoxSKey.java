package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the value-list query sent to an asset accounting host. The host's key values are added at run time as P1..Pn.
 */
public class DtaComboBoxSKey extends B3DataGroupItem {
    public B2DataElementStringItem configParams = new B2DataElementStringItem(1020);

    public DtaComboBoxSKey() {
        registerItem("configParams", configParams);
    }
}
