/*
 * Builds the abibereich key by nesting the whole abistamm key (mandant, haushalt, abinummer) and
 * appending a 10-wide bernummer.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table abibereich: mandant, haushalt, abinummer, bernummer.
 */
public class DtaAbiBereichPKey extends B3DataGroupItem {
    public DtaAbiStammPKey abistammPKey = new DtaAbiStammPKey();
    public B2DataElementKeyItem bernummer = new B2DataElementKeyItem(10);

    public DtaAbiBereichPKey() {
        registerItem("abistammPKey", abistammPKey);
        registerItem("bernummer", bernummer);
    }

    /**
     * Both getters delegate to the nested abistamm key, which reads them from its manHH group, so
     * this class keeps no copy of mandant or Buchungskreis.
     */
    public String getMandant() {
        return abistammPKey.getMandant();
    }

    public String getBucKr() {
        return abistammPKey.getBucKr();
    }
}
