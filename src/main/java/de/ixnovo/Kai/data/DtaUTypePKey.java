/*
 * Key of a subtype: the full main-type key plus a three-character untertyp. Mandant and bucKr are
 * read through the main-type key's manHH group, so a subtype always shares them with its main
 * type.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table untertypen.
 */
public class DtaUTypePKey extends B3DataGroupItem {
    public DtaHTypePKey hauptTypeKey = new DtaHTypePKey();
    public B2DataElementKeyItem untertyp = new B2DataElementKeyItem(3);

    public DtaUTypePKey() {
        super();
        registerItem("hauptTypeKey", hauptTypeKey);
        registerItem("untertyp", untertyp);
    }

    public String getMandant() {
        return hauptTypeKey.manHH.getMandant();
    }

    public String getBucKr() {
        return hauptTypeKey.manHH.getBucKr();
    }
}
