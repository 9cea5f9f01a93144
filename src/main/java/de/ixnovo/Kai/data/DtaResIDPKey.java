package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Resource id of a count lane (column resourceid of gangliste).
 */
public class DtaResIDPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem resourceid = new B2DataElementKeyItem(8);

    public DtaResIDPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("resourceid", resourceid);
    }
}
