package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Photo data (column daten of inventarfoto / inventarfototmp), sent in chunks of 32767 bytes.
 */
public class DtaInvFotoData extends B3DataGroupItem {
    public B2DataElementStringItem daten = new B2DataElementStringItem(32767);

    public DtaInvFotoData() {
        super();
        registerItem("daten", daten);
    }
}
