/*
 * Pairs the connection key (mandant, haushalt, name) with its data group as one connections
 * record; it offers no getters of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table connections.
 */
public class DtaConnection extends B3DataGroupItem {
    public DtaConnectionPKey pKey = new DtaConnectionPKey();
    public DtaConnectionData data = new DtaConnectionData();

    public DtaConnection() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
