package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * One value-list row from the asset accounting host.
 */
public class DtaComboBox extends B3DataGroupItem {
    public DtaComboBoxPKey pKey = new DtaComboBoxPKey();
    public DtaComboBoxData data = new DtaComboBoxData();

    public DtaComboBox() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
