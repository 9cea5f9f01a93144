/*
 * Keys a photo taken during a count by DtaZaehlListePKey instead of DtaInvFotoPKey, and reuses the
 * same chunked photo data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Photo taken during a count (table inventarfototmp).
 */
public class DtaInvFotoTmp extends B3DataGroupItem {
    public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
    public DtaInvFotoData data = new DtaInvFotoData();

    public DtaInvFotoTmp() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
