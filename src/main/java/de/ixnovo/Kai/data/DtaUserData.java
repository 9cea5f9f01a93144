/*
 * Data part of a user: name and email of up to one hundred characters each and a fifty-character
 * permissionparent. All three are plain string items, none of them keys, registered in declaration
 * order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table benutzer.
 */
public class DtaUserData extends B3DataGroupItem {
    public B2DataElementStringItem name = new B2DataElementStringItem(100);
    public B2DataElementStringItem email = new B2DataElementStringItem(100);
    public B2DataElementStringItem permissionparent = new B2DataElementStringItem(50);

    public DtaUserData() {
        super();
        registerItem("name", name);
        registerItem("email", email);
        registerItem("permissionparent", permissionparent);
    }
}
