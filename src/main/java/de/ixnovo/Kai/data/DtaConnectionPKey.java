/*
 * Builds the connections key from the shared mandant/haushalt key and a connection name; only a
 * mandant getter exists, so callers needing the haushalt read manHH.haushalt directly.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table connections: mandant, haushalt, name.
 */
public class DtaConnectionPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem name = new B2DataElementKeyItem(8);

    public DtaConnectionPKey() {
        registerItem("manHH", manHH);
        registerItem("name", name);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }
}
