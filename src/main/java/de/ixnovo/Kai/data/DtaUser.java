/*
 * Groups a user record (table benutzer) from its key, mandant and userid, and its data part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * User record (table benutzer).
 */
public class DtaUser extends B3DataGroupItem {
    public DtaUserPKey pKey = new DtaUserPKey();
    public DtaUserData data = new DtaUserData();

    public DtaUser() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
