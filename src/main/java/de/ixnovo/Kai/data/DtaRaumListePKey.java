/*
 * Keys a room of a count by gangkey plus gebaeude, etage and raum, sized 10, 4 and 6 like the
 * location items of DtaInvTmpData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table raumliste.
 */
public class DtaRaumListePKey extends B3DataGroupItem {
    public DtaGangPKey gangkey = new DtaGangPKey();
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);

    public DtaRaumListePKey() {
        super();
        registerItem("gangkey", gangkey);
        registerItem("gebaeude", gebaeude);
        registerItem("etage", etage);
        registerItem("raum", raum);
    }

    /**
     * The mandant sits three levels deep, in the manHH of the abikey inside gangkey.
     */
    public String getMandant() {
        return gangkey.abikey.manHH.getMandant();
    }
}
