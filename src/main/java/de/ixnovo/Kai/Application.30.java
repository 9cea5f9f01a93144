package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Handles the result-list messages and the support-package listing, and answers each request with
 * one response item.
 */
public class Application extends AbstractApplication implements B3MessageListener {

    public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();

    private static Map<String, Thread> supportPackagerThreads;

    private Properties serverProperties;

    private AbstractSql sql;

    /**
     * Paged read of the result list. An unknown message id sets return code 98 and returns null.
     */
    private B2DataItem elstqry(B2ByteBuffer buf, String messId) throws SQLException {
        B3MessageQryRequest qryReq = null;
        B3MessageQryResponse qryResp = null;
        B2DataItem response = null;

        if (messId.equals("IQRY")) {
            qryReq = MessageFactory.newQryReq(MessageFactory.qryElstReq, this);
            qryResp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryElstResp);

            qryReq.liesDich(buf);
            response = qryResp;

            DtaErgListeSKey01 skey = (DtaErgListeSKey01) qryReq.sKey;
            setInvNumFormatter(skey.abikey.manHH);
            int ziImages = qryResp.zeile.length;
            int invNumLen = skey.invNummerVon.intLen();
            // the token holds the last inventory number followed by the 3-digit gangnr
            String tokenInvNum = qryReq.token.toString();
            String token = tokenInvNum.substring(0, invNumLen);
            String tokenSaKey = tokenInvNum.substring(invNumLen, invNumLen + 3);
            int imgNr = 0;
            // Resumes strictly after the last row sent, in the order of the suffix's sort columns:
            // a higher number, or the same number with a higher gangnr. The prefix and suffix
            // limit the query to as many rows as the response has lines.
            String sql1 = "select " + sql.getSelectPrefix(ziImages) + qryResp.getSelectString() + " from ergebnisliste where " +
                    skey.abikey.getWhereString() + " and nummer>=? and nummer<=? and " +
                    "(nummer>? or (nummer=? and gangnr>?)) " +
                    sql.getSelectSuffix("mandant, haushalt, abinummer, nummer, gangnr",ziImages);
            ResultSet rs =
                    sql.executeQuery(sql1,
                            new Object[]{skey.abikey, skey.invNummerVon.toString().trim(), skey.invNummerBis,
                                    B2Convert.fill(token, 30), B2Convert.fill(token, 30), tokenSaKey});
            try {
                for (imgNr = 0; imgNr < ziImages && rs.next(); imgNr++) {
                    ((B2DataItem)qryResp.getZeile(imgNr)).setContent(rs);
                    DtaErgListePKey pkey = ((DtaErgListe)qryResp.getZeile(imgNr)).pKey;
                    // This is rewritten for every row, so after the loop it holds the last row
                    // sent, in the layout that is split again on the next request.
                    qryResp.token.setContent(pkey.nummer.getContent() + pkey.gangnr.getContent());
                }
                qryResp.count.setContent(imgNr);
            }
            finally {
                sql.close(rs);
            }
        }
        else if (messId.equals("IQRH")) {
            qryReq = MessageFactory.newQryReq(MessageFactory.qryHElstReq, this);
            qryResp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryHElstResp);

            qryReq.liesDich(buf);
            response = qryResp;

            setInvNumFormatter(((DtaAbiStammPKey) qryReq.sKey).manHH);

            int imgNr = 0;
            int subCount = 0;
            DtaErgListeSKey01 skey = new DtaErgListeSKey01();
            DtaErgListe dtaErgList = new DtaErgListe();
            // Only gangnr 999 rows are read. Up to fifty of them fill one response line, so the
            // row limit is the number of lines times 50.
            String sql1 = "select "+sql.getSelectPrefix(qryResp.zeile.length*50)+dtaErgList.getSelectString()+" from ergebnisliste where "+qryReq.sKey.getWhereString()+ " and nummer>? and gangnr=? "+
                    sql.getSelectSuffix("mandant, haushalt, abinummer, nummer", qryResp.zeile.length*50);
            ResultSet rs = sql.executeQuery(sql1, new Object[]{
                    qryReq.sKey,
                    B2Convert.fill(qryReq.token.toString(), 30),
                    "999",
            });
            try {
                skey.abikey.copyFrom(qryReq.sKey);
                // groups of 50 inventory numbers form one result line
                while (imgNr<qryResp.zeile.length && rs.next()) {
                    dtaErgList.setContent(rs);
                    // The first row of a group resets the range and both counters.
                    if (subCount==0) {
                        skey.invNummerVon.copyFrom(dtaErgList.pKey.nummer);
                        skey.invNummerBis.setContent("");
                        skey.fertig.setContent(0);
                        skey.unbearbeitet.setContent(0);
                    }
                    if (dtaErgList.data.chkfertig.isContentEmpty())
                        skey.unbearbeitet.setContent(skey.unbearbeitet.getContent()+1);
                    else
                        skey.fertig.setContent(skey.fertig.getContent()+1);
                    subCount++;
                    if (subCount>=50) {
                        skey.invNummerBis.copyFrom(dtaErgList.pKey.nummer);
                        qryResp.getZeile(imgNr).copyFrom(skey);
                        qryResp.token.setContent(dtaErgList.pKey.nummer.toInternalString());
                        imgNr++;
                        subCount = 0;
                    }
                }
                // This only holds for a partial group, which means the rows ran out before the
                // lines were full, so imgNr still points at a free line. A group of fifty was
                // already closed when its bis number was set.
                if (!skey.invNummerVon.isContentEmpty() && skey.invNummerBis.isContentEmpty()) {
                    skey.invNummerBis.copyFrom(dtaErgList.pKey.nummer);
                    qryResp.getZeile(imgNr).copyFrom(skey);
                    qryResp.token.setContent(dtaErgList.pKey.nummer.toInternalString());
                    imgNr++;
                }
                qryResp.count.setContent(imgNr);
            }
            finally {
                sql.close(rs);
            }
        }
        else
            setReturnCode(98);
        return response;
    }


    private B2DataItem elstput(B2ByteBuffer buf, String messID, String userId) throws DatabaseException, SQLException {
        B3MessagePutRequest qryReq = MessageFactory.newPutReq(MessageFactory.putElstReq, this);
        B3MessagePutResponse qryResp = (B3MessagePutResponse) MessageFactory.newPutResp(MessageFactory.putElstResp);
        B2DataItem response = qryResp;

        qryReq.liesDich(buf);

        if (messID.equals("IUPD")) {
            setInvNumFormatter(((DtaErgListePKey) qryReq.getPKeyZeile(0)).abikey.manHH);
            // Only exactly one updated row counts as success. Zero or several rows give return
            // code 1.
            if (sql.executeUpdate("update ergebnisliste set " + qryReq.getDataZeile(0).getUpdateString() +
                            " where " + qryReq.getPKeyZeile(0).getWhereString(),
                    new Object[]{qryReq.getDataZeile(0), qryReq.getPKeyZeile(0)}) == 1) {
                setMessageText("Ergebnis für Inventar " + ((DtaErgListePKey)qryReq.getPKeyZeile(0)).nummer.toString().trim() + " geändert.");
                qryResp.data.copyFrom(qryReq.getDataZeile(0));
            }
            else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
            }
        }
        else
        if (messID.equals("TAKE")) {
            setInvNumFormatter(((DtaErgListePKey) qryReq.getPKeyZeile(0)).abikey.manHH);
            ResultSet rs;
            DtaErgListePKey pkeyList = (DtaErgListePKey) qryReq.getPKeyZeile(0);
            DtaInv dtaInv = new DtaInv();
            dtaInv.pKey.manHH.copyFrom(pkeyList.abikey.manHH);
            dtaInv.pKey.nummer.copyFrom(pkeyList.nummer);
            String sql1 = "select " + dtaInv.data.getSelectString() + " from inventar_view where " + dtaInv.pKey.getWhereString();
            rs = sql.executeQuery(sql1, new Object[]{dtaInv.pKey});
            try {
                if (rs.next()) {
                    dtaInv.data.setContent(rs);
                    // release the inventory from the stocktaking it was assigned to so far
                    DtaErgListePKey pkeyList2 = (DtaErgListePKey) pkeyList.clone();
                    pkeyList2.abikey.abinummer.copyFrom(dtaInv.data.abinummer);
                    // When the inventory has no current stocktaking, nothing is released. Release
                    // runs before take-over. So if the current and the target stocktaking are the
                    // same, the row ends up with chkignore blank again.
                    if (!pkeyList2.abikey.abinummer.isContentEmpty() && sql.executeUpdate("update ergebnisliste set chkignore='X' where " + pkeyList2.getWhereString(), new Object[]{pkeyList2}) == 1) {
                        sql.executeUpdate("update ergebnisliste set chkfertig=' ', chkauswahl=' ' where mandant=? and haushalt=? and abinummer=? and nummer=?", new Object[]{pkeyList2.abikey, pkeyList2.nummer});
                        sql.executeUpdate("update ergebnisliste set gebaeude=' ', etage=' ', raum=' ', menge=0, einheit=' ', zeitstempel=' ', userid=' ' where mandant=? and haushalt=? and abinummer=? and gangnr='999' and nummer=?", new Object[]{pkeyList2.abikey, pkeyList2.nummer});
                    }
                    // The target row must exist exactly once. Otherwise the request fails with
                    // "Soll-Datensatz ... nicht gefunden".
                    if (sql.executeUpdate("update ergebnisliste set chkignore=' ' where " + pkeyList.getWhereString(), new Object[]{pkeyList}) == 1) {
                        // Row 000 takes the master data of the inventory. Intermediate rows get
                        // only the foreign key. Row 999 is cleared for a new count.
                        sql.executeUpdate("update ergebnisliste set bezeichnung=?, gebaeude=?, etage=?, raum=?, menge=?, einheit=? where mandant=? and haushalt=? and abinummer=? and gangnr='000' and nummer=?",
                                new Object[]{dtaInv.data.bez, dtaInv.data.gebaeude, dtaInv.data.etage, dtaInv.data.raum, dtaInv.data.menge, dtaInv.data.einheit, pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set chkfertig=' ', chkauswahl=' ' where mandant=? and haushalt=? and abinummer=? and nummer=?", new Object[]{pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set fremdschluessel=? where mandant=? and haushalt=? and abinummer=? and nummer=? and gangnr<>'000' and gangnr<>'999'", new Object[]{dtaInv.data.fremdschluessel, pkeyList.abikey, pkeyList.nummer});
                        sql.executeUpdate("update ergebnisliste set gebaeude=' ', etage=' ', raum=' ', menge=0, einheit=' ', zeitstempel=' ', userid=' ' where mandant=? and haushalt=? and abinummer=? and gangnr='999' and nummer=?", new Object[]{pkeyList.abikey, pkeyList.nummer});
                        // A copy is taken so that dtaInv.data keeps the old values for the history
                        // entry.
                        DtaInvData dtaInvNeu = (DtaInvData) dtaInv.data.clone();
                        dtaInvNeu.abinummer.copyFrom(pkeyList.abikey.abinummer);
                        // the foreign key is not written back to the inventory
                        dtaInvNeu.fremdschluessel.setDbFieldName(null);
                        if (sql.executeUpdate("update inventar set " + dtaInvNeu.getUpdateString() +
                                        " where " + dtaInv.pKey.getWhereString(),
                                new Object[]{dtaInvNeu, dtaInv.pKey}) == 1) {
                            writeHistorie("IUPD", null, dtaInv.pKey, dtaInvNeu, dtaInv.data, getUser(dtaInv.pKey.manHH.mandant.toString().trim(), userId), "", null, null, null);
                        }
                        else {
                            setReturnCode(1);
                            setMessageText("Inventur-Zuordnung konnte nicht geändert werden.");
                            // Error returns still close the result set through finally, but they
                            // skip the cache version increment below.
                            return response;
                        }
                    }
                    else {
                        setReturnCode(1);
                        setMessageText("Soll-Datensatz der Inventur "+pkeyList.abikey.abinummer.toString()+" nicht gefunden.");
                        return response;
                    }
                }
                else {
                    setReturnCode(1);
                    setMessageText("Inventar nicht gefunden.");
                    return response;
                }
            }
            finally {
                sql.close(rs);
            }
            // This is reached only after the inventory was reassigned. It makes the cached count
            // lists of the mandant outdated.
            incCacheVersion(pkeyList.abikey.manHH.getMandant(), ZAEHLLISTE_CACHENAME, true);
        }
        else
            setReturnCode(98);

        return response;
    }


    private void checkSupportPackagerThreads() {
        // Threads that are alive, or that ended with a recorded exception, are kept. This lets
        // their state still be queried.
        List<String> toBeRemoved = null;
        synchronized (supportPackagerThreads) {
            // drop threads that have finished without an exception
            for (Map.Entry<String, Thread> me : supportPackagerThreads.entrySet()) {
                if (me.getValue() != null && me.getValue().isAlive())
                    continue;
                if (B2UncaughtExceptionHandler.getInstance().getException(me.getValue()) != null)
                    continue;
                if (toBeRemoved == null)
                    toBeRemoved = new ArrayList<>();
                // Keys are collected first and removed after the loop, because removing during the
                // entrySet iteration would throw ConcurrentModificationException.
                toBeRemoved.add(me.getKey());
            }
            if (toBeRemoved!=null)
                for (String key : toBeRemoved)
                    supportPackagerThreads.remove(key);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "dump2" is not within "dump". An IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private B2DataItem suppqry(B2ByteBuffer buf, String messId) throws ServiceException {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qrySupportPackagesReq, this);
        B3MessageQryResponse qryResp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);

        qryReq.liesDich(buf);

        B2DataItem response = qryResp;
        if (messId.equals("IQRY")) {
            String mandant = ((DtaSupportPackageRequest)qryReq.sKey).mandant.toString();
            String dumpDir = serverProperties.getProperty("DumpDir", "../dump");
            // The trimmed mandant becomes a subdirectory of DumpDir. Values that lead outside
            // DumpDir are rejected below.
            File path = new File(dumpDir +"/"+mandant.trim());
            if (!isWithin(new File(dumpDir), path))
                throw new ServiceException("Verzeichnis "+path+" ist ungültig.");
            // A directory that was just created is empty, so the response keeps a count of zero. A
            // path that exists but is not a directory gives return code 98.
            if (!path.exists()) {
                if (!path.mkdirs())
                    throw new ServiceException("Verzeichnis "+path+" kann nicht angelegt werden.");
            }
            else if (path.isDirectory()) {
                File[] files = path.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.matches(".*\\.[zZ][iI][pP]");
                    }
                });
                // The files are sorted by name so that the name in the token can serve as the
                // resume point. String.compareTo gives the same order as this sort.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o, Object o1) {
                        return compare((File) o, (File) o1);
                    }
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                int n = 0;
                for (File f : files) {
                    // only files after the token of the previous request
                    if (qryReq.token.isContentEmpty() || qryReq.token.getContent().trim().compareTo(f.getName())<0) {
                        DtaSupportPackage supportPackage = null;
                        try {
                            // The zip format is tried first and the old style second. The file
                            // attributes alone are the last resort.
                            supportPackage = SupportPackager.createDtaSupportPackageFromZip(mandant, f);
                            if (supportPackage==null)
                                supportPackage = SupportPackager.createDtaSupportPackageOldStyle(mandant, f);
                        } catch (Throwable t) {
                            String msg = t.getMessage();
                            // When a reader throws, the file is still listed from its attributes.
                            // The exception message is appended to the comment.
                            if (supportPackage==null) {
                                // the file could not be read as a support package
                                supportPackage = SupportPackager.createDtaSupportPackageFromFileAttr(mandant, f);
                                if (msg!=null)
                                    supportPackage.kommentar.setContent(supportPackage.kommentar.getContent()+" ("+msg+")");
                            }
                        }
                        if (supportPackage==null) {
                            supportPackage = SupportPackager.createDtaSupportPackageFromFileAttr(mandant, f);
                        }
                        qryResp.getZeile(n).copyFrom(supportPackage);
                        n++;
                        qryResp.count.setContent(n);
                        qryResp.token.setContent(f.getName());
                        // At most 1000 files go into one response. The token holds the last name,
                        // so the next request continues after it.
                        if (n >= 1000)
                            break;
                    }
                }
            }
            else
                setReturnCode(98);
        }
        return response;
    }

}
