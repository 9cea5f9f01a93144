/*
 * Pairs the bereich key with its data group as one record; getBucKr passes through to the key,
 * which reads the haushalt item nested under the org unit key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table bereich.
 */
public class DtaBereich extends B3DataGroupItem {
    public DtaBereichPKey pKey = new DtaBereichPKey();
    public DtaBereichData data = new DtaBereichData();

    public DtaBereich() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
