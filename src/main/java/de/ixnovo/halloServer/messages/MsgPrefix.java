package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;

/**
 * Message prefix in front of every request and response: who asks (user, profile), which
 * program version, which transaction (tranZustand) and operation (opeCode); in the response the
 * return code and the error text. The response carries the server version in versionNumber,
 * whose characters 7 and 8 the client keeps as status.
 */
public class MsgPrefix extends B2DataGroupItem {
    public B2DataElementStringItem versionNumber;
    public B2DataElementStringItem userID;
    public B2DataElementStringItem userProfilX;
    public B2DataElementStringItem tranZustand;
    public B2DataElementStringItem opeCode;
    public B2DataElementStringItem returnCode;
    public B2DataElementStringItem fehlermeldung;

    public MsgPrefix() {
        versionNumber = new B2DataElementStringItem(8);
        userID = new B2DataElementStringItem(50);
        userProfilX = new B2DataElementStringItem(10);
        tranZustand = new B2DataElementStringItem(12);
        opeCode = new B2DataElementStringItem(4);
        returnCode = new B2DataElementStringItem(4);
        fehlermeldung = new B2DataElementStringItem(255);
        registerItem(versionNumber, false);
        registerItem(userID, false);
        registerItem(userProfilX, false);
        registerItem(tranZustand, false);
        registerItem(opeCode, false);
        registerItem(returnCode, false);
        registerItem(fehlermeldung, false);
    }
}
