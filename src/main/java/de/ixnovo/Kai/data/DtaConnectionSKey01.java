package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the connection query: the mandant, empty for all mandants.
 */
public class DtaConnectionSKey01 extends B3DataGroupItem {
    public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);

    public DtaConnectionSKey01() {
        registerItem("mandant", mandant);
    }
}
