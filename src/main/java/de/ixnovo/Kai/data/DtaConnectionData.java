/*
 * Holds the fourteen items of one connection row, twelve strings and two integers, each registered
 * under a name equal to its field name; the class is plain data with no logic.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table connections.
 */
public class DtaConnectionData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
    public B2DataElementStringItem applid = new B2DataElementStringItem(4);
    public B2DataElementStringItem type = new B2DataElementStringItem(8);
    public B2DataElementStringItem url = new B2DataElementStringItem(255);
    /**
     * port and timeout are the only integer items; every other setting here, including the config
     * parameter text, is a string item.
     */
    public B2DataElementIntegerItem port = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem timeout = new B2DataElementIntegerItem(10);
    /**
     * configparams stays a single string item; this class does not parse it into separate
     * parameters.
     */
    public B2DataElementStringItem configparams = new B2DataElementStringItem(1020);
    public B2DataElementStringItem proxyserver = new B2DataElementStringItem(255);
    public B2DataElementStringItem clientcertificate = new B2DataElementStringItem(255);
    public B2DataElementStringItem clientcertificatepassphrase = new B2DataElementStringItem(255);
    public B2DataElementStringItem servercertificate = new B2DataElementStringItem(255);
    public B2DataElementStringItem servercertificatepassphrase = new B2DataElementStringItem(255);
    public B2DataElementStringItem userid = new B2DataElementStringItem(50);
    public B2DataElementStringItem passwd = new B2DataElementStringItem(255);

    /**
     * Items are registered in declaration order, and each registered name matches its field name
     * exactly; new items should keep both patterns so the group stays consistent.
     */
    public DtaConnectionData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("applid", applid);
        registerItem("type", type);
        registerItem("url", url);
        registerItem("port", port);
        registerItem("timeout", timeout);
        registerItem("configparams", configparams);
        registerItem("proxyserver", proxyserver);
        registerItem("clientcertificate", clientcertificate);
        registerItem("clientcertificatepassphrase", clientcertificatepassphrase);
        registerItem("servercertificate", servercertificate);
        registerItem("servercertificatepassphrase", servercertificatepassphrase);
        registerItem("userid", userid);
        registerItem("passwd", passwd);
    }
}
