/*
 * Group item with one string element, applID, built with size argument 4; the put and query
 * messages measure it when sizing their rows.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;

public class DtaApplID extends B2DataGroupItem {
    public  B2DataElementStringItem applID;

    public DtaApplID() {
        applID = new B2DataElementStringItem(4);
        registerItem(applID, false);
    }
}
