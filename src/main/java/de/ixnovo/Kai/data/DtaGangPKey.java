/*
 * Extends the key of the parent record, abikey, by a 3-wide walk number gangnr. getMandant and
 * getBucKr delegate to abikey, so callers need not know its inner layout.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table gangliste: mandant, haushalt, abinummer, gangnr.
 */
public class DtaGangPKey extends B3DataGroupItem {
    public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
    public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);

    public DtaGangPKey() {
        registerItem("abikey", abikey);
        registerItem("gangnr", gangnr);
    }

    public String getMandant() {
        return abikey.getMandant();
    }

    public String getBucKr() {
        return abikey.getBucKr();
    }
}
