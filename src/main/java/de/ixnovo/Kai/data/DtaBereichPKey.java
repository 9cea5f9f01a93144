/*
 * Extends the org unit key with a bereich key item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table bereich: mandant, haushalt, orgeinheit, bereich.
 */
public class DtaBereichPKey extends B3DataGroupItem {
    public DtaOrgEinheitPKey orgEinheitKey = new DtaOrgEinheitPKey();
    public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);

    public DtaBereichPKey() {
        registerItem("orgEinheitKey", orgEinheitKey);
        registerItem("bereich", bereich);
    }

    /**
     * Reads orgEinheitKey.manHH directly, so it depends on DtaOrgEinheitPKey exposing a public
     * manHH with mandant and haushalt items; if that nesting changes, both getters here must
     * change with it.
     */
    public String getMandant() {
        return orgEinheitKey.manHH.mandant.getContent();
    }

    public String getBucKr() {
        return orgEinheitKey.manHH.haushalt.getContent();
    }
}
