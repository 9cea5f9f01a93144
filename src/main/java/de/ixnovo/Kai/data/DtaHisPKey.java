/*
 * Keys a history entry by its inventory key plus a time stamp. The width of 18 fits the stamp
 * pattern exactly, with 4+2+2+2+2+2+4 characters.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table historie: mandant, haushalt, nummer, zeitstempel (yyyyMMddHHmmssSSSS).
 */
public class DtaHisPKey extends B3DataGroupItem {
    public DtaInvPKey invPKey = new DtaInvPKey();
    public B2DataElementKeyItem zeitstempel = new B2DataElementKeyItem(18);

    public DtaHisPKey() {
        registerItem("invPKey", invPKey);
        registerItem("zeitstempel", zeitstempel);
    }
}
