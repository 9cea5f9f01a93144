/*
 * Pairs a Buchungskreis key with its labels; getBucKr returns the haushalt content of the key
 * through DtaMandantPKey.getBucKr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Buchungskreis record.
 */
public class DtaMandant extends B3DataGroupItem {
    public DtaMandantPKey pKey = new DtaMandantPKey();
    public DtaMandantData data = new DtaMandantData();

    public DtaMandant() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
