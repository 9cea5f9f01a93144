package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;

/**
 * Prefix of a transfer-object request (B2Connection.anfragen with data items): user, program
 * version and revision, the service and method called and the cache version of the client.
 */
public class RmiPrefix extends B2DataGroupItem {
    public B2DataElementStringItem userID;
    public B2DataElementStringItem versionNumber;
    public B2DataElementStringItem revisionNumber;
    public B2DataElementStringItem serviceName;
    public B2DataElementStringItem methodName;
    public B2DataElementIntegerItem cacheVersion;

    public RmiPrefix() {
        userID = new B2DataElementStringItem(50);
        versionNumber = new B2DataElementStringItem(8);
        revisionNumber = new B2DataElementStringItem(20);
        serviceName = new B2DataElementStringItem(100);
        methodName = new B2DataElementStringItem(100);
        cacheVersion = new B2DataElementIntegerItem(10);
        registerItem(userID, false);
        registerItem(versionNumber, false);
        registerItem(revisionNumber, false);
        registerItem(serviceName, false);
        registerItem(methodName, false);
        registerItem(cacheVersion, false);
    }
}
