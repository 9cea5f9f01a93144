/*
 * Pairs a label position key with its data group as one text position record; unlike the layout
 * record it offers no haushalt accessors.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table etipos.
 */
public class DtaEtiPos extends B3DataGroupItem {
    public DtaEtiPosPKey pKey = new DtaEtiPosPKey();
    public DtaEtiPosData data = new DtaEtiPosData();

    public DtaEtiPos() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
