/*
 * Query key for support packages: a single three-character mandant key item, registered as
 * mandant, with no data part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the support package query.
 */
public class DtaSupportPackageRequest extends B3DataGroupItem {
    public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);

    public DtaSupportPackageRequest() {
        super();
        registerItem("mandant", mandant);
    }
}
