/*
 * Pairs the abistamm key and data groups under "pKey" and "data"; getMandant forwards to the key,
 * which reads the mandant item of manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table abistamm.
 */
public class DtaAbiStamm extends B3DataGroupItem {
    public DtaAbiStammPKey pKey = new DtaAbiStammPKey();
    public DtaAbiStammData data = new DtaAbiStammData();

    public DtaAbiStamm() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getMandant() {
        return pKey.getMandant();
    }
}
