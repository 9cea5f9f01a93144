/*
 * Pairs the abibereich key with its data group and registers both, in that order, under the names
 * "pKey" and "data".
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table abibereich.
 */
public class DtaAbiBereich extends B3DataGroupItem {
    public DtaAbiBereichPKey pKey = new DtaAbiBereichPKey();
    public DtaAbiBereichData data = new DtaAbiBereichData();

    public DtaAbiBereich() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
