/*
 * Wraps one string item of up to 32000 characters, registered as properties, whose database field
 * name is cleared right after registration.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Server meta data: the compressed server properties.
 */
public class DtaServerMetaData extends B3DataGroupItem {
    public B2DataElementStringItem properties = new B2DataElementStringItem(32000);

    public DtaServerMetaData() {
        super();
        registerItem("properties", properties);
        properties.setDbFieldName(null);
    }
}
