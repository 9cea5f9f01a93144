package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Header record of table bewegungen; the table holds only the key, the values are in bewcolvalue.
 */
public class DtaBewegungen extends B3DataGroupItem {
    public DtaBewegungenPKey pKey = new DtaBewegungenPKey();

    public DtaBewegungen() {
        registerItem("pKey", pKey);
    }
}
