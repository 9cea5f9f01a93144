package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of the bulk creation from an uploaded file: the Buchungskreis, the numbers to create and
 * whether empty numbers continue from the previous one.
 */
public class DtaInvSammelPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public DtaInvSammelNummern nummern = new DtaInvSammelNummern();
    public B2DataElementBooleanItem fortlaufend = new B2DataElementBooleanItem();

    public DtaInvSammelPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("nummern", nummern);
        registerItem("fortlaufend", fortlaufend);
    }
}
