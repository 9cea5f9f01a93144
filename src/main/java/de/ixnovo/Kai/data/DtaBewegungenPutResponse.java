package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of the movement put response: the key written, the stored values and, after a validation error, the free item at fault.
 */
public class DtaBewegungenPutResponse extends B3DataGroupItem {
    public DtaBewegungenPKey bewegungenPKey = new DtaBewegungenPKey();
    public B3DataGroupItem data = new B3DataGroupItem();
    public B2DataElementStringItem fehlerFeldname = new B2DataElementStringItem(8);

    public DtaBewegungenPutResponse() {
        registerItem("bewegungenPKey", bewegungenPKey);
        registerItem("data", data);
        registerItem("fehlerFeldname", fehlerFeldname);
    }
}
