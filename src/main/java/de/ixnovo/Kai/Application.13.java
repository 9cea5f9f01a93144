package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.InvNumCache;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutData;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * this class implements the inventar system as application cage
 */

public class Application extends AbstractApplication implements B3MessageListener {

    private JournalWorker journalWorker;
    private AbstractSql sql;

    public static final String INVNUM_CACHENAME = InvNumCache.class.getSimpleName();

    private static final String UPLOAD_FILE_PREFIX = "kai_inv_";

    private static File resolveUploadFile(String fileName) throws IOException {
        final File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        final File file = new File(fileName).getCanonicalFile();
        if (!tmpDir.equals(file.getParentFile()) || !file.getName().startsWith(UPLOAD_FILE_PREFIX)) {
            throw new IOException("Ungültiger Dateiname.");
        }
        return file;
    }

    /**
     * database access for inventargut
     * uses inventar_view
     * @param protbuf the protocol buffer
     * @param action IWRT = insert inventar
     *               IWSE, IWSF = insert list of inventar
     *               IWRS = insert inventar from uploaded file
     *               CHCK, CHKI = check inventar
     *               IUPD = update inventar
     *               ISUP, ISTS = collective update of inventar
     *               IDEL = delete inventar
     * @param benutzerID the user id
     * @return the response containing the result
     */
    private B2DataItem invput(B2ByteBuffer protbuf, final String action, final String benutzerID) throws Exception {
        B3MessagePutRequest putreq;
        B3MessagePutResponse putresp;

        try {

            if (action.equals("IWRS")) {
                putreq = MessageFactory.newPutReq(MessageFactory.putInvSammelReq, this);
                putresp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
            } else {
                putreq = MessageFactory.newPutReq(MessageFactory.putInvReq, this);
                // IWSE enthält ein Array von Inventargütern
                if (action.equals("IWSE") || action.equals("IWSF")) {
                    putresp = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
                } else {
                    putresp = MessageFactory.newPutResp(MessageFactory.putInvResp);
                }
            }

            putreq.liesDich(protbuf);

            if (!action.equals("IWRS")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);

                if (action.equals("IWRT")) {
                    // check buchungskreis
                    ResultSet rs = sql.executeQuery("select 1 from buchungskreise where mandant=? and buckr=?", new Object[]{pKey.manHH});
                    try {
                        if (!rs.next()) {
                            throw new Exception("Buchungskreis " + pKey.manHH.haushalt.toString().trim() + " nicht vorhanden.");
                        }
                    } finally {
                        sql.close(rs);
                    }
                }
                setInvNumFormatter(pKey.manHH);
            }


            // Liste von Inventargütern anlegen
            if (action.equals("IWSE") || action.equals("IWSF")) {
                DtaInvSammelPutResponse inv = (DtaInvSammelPutResponse) putresp.data;
                sql.beginTransaction();
                boolean inverror = false;
                String mandant = null;
                try {
                    boolean incrementierbar = true;
                    boolean numberrequired = action.equals("IWSF");
                    DtaInvData data;
                    DtaInvPKey pKey;
                    B2DataElementFormatItem nummer = null;
                    B2DataElementFormatItem lastnummer = (B2DataElementFormatItem) ((DtaInvPKey) putreq.getPKeyZeile(0)).nummer.clone();  // initial Default
                    User user = null;
                    for (int i = 0; i < putreq.count.getContent(); i++) {
                        data = (DtaInvData) putreq.getDataZeile(i);
                        pKey = (DtaInvPKey) putreq.getPKeyZeile(i);
                        mandant = pKey.manHH.getMandant();
                        if (user==null) {
                            user = getUser(mandant.trim(), benutzerID);
                        }
                        try {
                            if (pKey.nummer.isContentEmpty()) {
                                if (nummer == null || ! numberrequired) {
                                    // take over the default number, if creating without number is allowed
                                    if (!Methods.createWithoutNum(sql, pKey.manHH) || !incrementierbar || (!lastnummer.isContentEmpty() && lastnummer.getContent().indexOf('.')<0))
                                        throw new RuntimeException("Inventarnummer erforderlich.");
                                    pKey.nummer.copyFrom(lastnummer);
                                } else {
                                    pKey.nummer.fromExternalString(((IInvNumFormatter) nummer.getFormatter()).incrementNumber(nummer.getContent()));
                                }
                            } else if (pKey.nummer.getContent().indexOf('.')>=0) {
                                // keine Inventarnummer
                                lastnummer.copyFrom(pKey.nummer);
                            }
                            nummer = pKey.nummer;

                            DtaInv i2 = insertInventar(user, pKey, data);
                            if (i2 == null || getReturnCode()!=0) {
                                if (pKey.nummer.getContent().indexOf('.')>=0) {
                                    pKey.nummer.fromExternalString("");
                                }
                                inverror = true;
                                inv.putNummer(pKey.nummer.toExternalString(), data.fremdschluessel.toExternalString(), "" + getReturnCode(), getMessageText());
                                incrementierbar = false;
                                inverror = true;
                            } else {
                                inv.letzteNummer.copyFrom(i2.pKey.nummer);
                                inv.putNummer(i2.pKey.nummer.toExternalString(), data.fremdschluessel.toExternalString(), "" + getReturnCode(), "");
                                incrementierbar = true;
                            }
                            setReturnCode(0);
                            setMessageText("");
                        } catch (Exception e) {
                            if (pKey.nummer.getContent().indexOf('.')>=0) {
                                pKey.nummer.fromExternalString("");
                            }
                            inv.putNummer(pKey.nummer.getContent(), data.fremdschluessel.toExternalString(), "01", e.getMessage());
                            incrementierbar = false;
                            inverror = true;
                        }
                    }
                } finally {
                    if (inverror) {
                        setReturnCode(1);
                        setMessageText("Inventargüter konnten nicht angelegt werden.");
                        sql.rollback();
                    } else {
                        if (mandant != null) {
                            incCacheVersion(mandant, INVNUM_CACHENAME, true);
                        }
                        sql.commit();
                        setReturnCode(0);
                        setMessageText(putreq.count.getContent() + " Inventargüter angelegt.");
                    }
                }

            } else if (action.equals("IWRS")) {
                final DtaInvSammelPKey pKey = (DtaInvSammelPKey) putreq.getPKeyZeile(0);
                final DtaInvSammelPutRequest dtasinv = (DtaInvSammelPutRequest) putreq.getDataZeile(0);
                String fileName = dtasinv.fileName.getContent().trim();
                if (fileName.isEmpty()) {
                    fileName = File.createTempFile(UPLOAD_FILE_PREFIX, null).getAbsolutePath();
                }
                final String uploadPath = resolveUploadFile(fileName).getPath();
                ((DtaInvSammelPutResponse) putresp.data).tempFileName.setContent(fileName);
                if (dtasinv.daten.myContent.len>0) {
                    // append to file
                    final FileOutputStream fos = new FileOutputStream(uploadPath, true);
                    try {
                        fos.write(dtasinv.daten.getByteContent(), 0, dtasinv.daten.myContent.len);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                // import finished? a chunk of less than the maximum length is the last one
                if (dtasinv.daten.myContent.len != 32767) {
                    // import file and insert
                    final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                    final byte[] b = getFileContent(uploadPath);
                    new File(uploadPath).delete();
                    final DtaInvSammelPutData dtasinvdaten = new DtaInvSammelPutData();
                    final B2ByteBuffer tmpbuf = new B2ByteBuffer();
                    tmpbuf.add(b);
                    dtasinvdaten.liesDich(tmpbuf);
                    final DtaInvData data = dtasinvdaten.dtaInvData;
                    final byte[] foto = dtasinvdaten.fotoDaten.getByteContent();

                    setInvNumFormatter(pKey.manHH);
                    DtaInv d;
                    DtaInvPKey pKeyParam;
                    pKeyParam = null;
                    boolean inverror = false;
                    boolean createnumbers = true;
                    final DtaInvSammelPutResponse inv = (DtaInvSammelPutResponse) putresp.data;
                    sql.beginTransaction();
                    try {
                        DtaInvFoto bf = null;
                        B2DataElementFormatItem lastNummer = (B2DataElementFormatItem) pKey.nummern.nummern.get(0); // first number is the default
                        for (int i = 0; i < pKey.nummern.nummern.size(); i++) {
                            B2DataElementFormatItem nummer = (B2DataElementFormatItem) pKey.nummern.nummern.get(i);
                            B2DataElementStringItem fremdschl = (B2DataElementStringItem) pKey.nummern.fremdsls.get(i);
                            try {
                                d = new DtaInv();
                                d.pKey.manHH.copyFrom(pKey.manHH);
                                d.pKey.nummer.fromExternalString(nummer.toExternalString());
                                d.data.fremdschluessel.fromExternalString(fremdschl.toExternalString());
                                if (d.pKey.nummer.isContentEmpty()) {
                                    if (pKeyParam == null || ! pKey.fortlaufend.getContent()) {
                                        // no previous number to increment: use default
                                        if (!Methods.createWithoutNum(sql, d.pKey.manHH) || !createnumbers || (!lastNummer.isContentEmpty() && lastNummer.getContent().indexOf('.')<0))
                                            throw new RuntimeException("Inventarnummer erforderlich.");
                                        d.pKey.nummer.copyFrom(lastNummer);
                                    } else {
                                        d.pKey.nummer.fromExternalString(((IInvNumFormatter) pKeyParam.nummer.getFormatter()).incrementNumber(pKeyParam.nummer.getContent()));
                                    }
                                } else if (d.pKey.nummer.getContent().indexOf('.')>=0) {
                                    // keine Inventarnummer
                                    lastNummer.copyFrom(d.pKey.nummer);
                                }
                                pKeyParam = d.pKey;
                                // reset below if the record is not inserted
                                createnumbers = true;
                                // insert record
                                data.fremdschluessel.copyFrom(fremdschl);
                                DtaInv i2 = insertInventar(user, d.pKey, data);
                                if (i2 == null || getReturnCode() != 0) {
                                    if (d.pKey.nummer.getContent().indexOf('.')>=0) {
                                        d.pKey.nummer.fromExternalString("");
                                    }
                                    inverror = true;
                                    createnumbers = false;
                                    inv.putNummer(d.pKey.nummer.toExternalString(), d.data.fremdschluessel.toExternalString(), "" + getReturnCode(), getMessageText());
                                } else {
                                    inv.letzteNummer.copyFrom(i2.pKey.nummer);
                                    inv.putNummer(i2.pKey.nummer.toExternalString(), i2.data.fremdschluessel.toExternalString(), "" + getReturnCode(), "");
                                    // store foto
                                    if (foto.length > 0) {
                                        bf = new DtaInvFoto();
                                        bf.pKey.copyFrom(i2.pKey);
                                        bf.data.daten.setByteContent(foto);
                                        // insert the data
                                        sql.executeUpdate("insert into inventarfoto " + bf.getInsertString(), new Object[]{bf.pKey, bf.data.daten.getByteContent()});
                                        writeHistorie(action, bf.pKey, benutzerID, "Foto wurde eingefügt.");
                                    }
                                }
                                setReturnCode(0);
                                setMessageText("");
                            } catch (Exception e) {
                                inv.putNummer(nummer.toExternalString(), fremdschl.toExternalString(), "01", e.getMessage());
                                inverror = true;
                            }
                        }
                    } finally {
                        if (inverror) {
                            setReturnCode(1);
                            setMessageText("Inventargüter konnten nicht angelegt werden.");
                            sql.rollback();
                        } else {
                            sql.commit();
                            setReturnCode(0);
                            incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                            setMessageText(pKey.nummern.nummern.size() + " Inventargüter angelegt");
                        }
                    }
                }
                return putresp;
            } else if (action.equals("CHKI") || action.equals("CHCK")) {
                // Prüfe das Inventargut, ohne dass es verändert wird.
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                if (!Methods.isInTemplateRange(pKey.nummer.toString())) {
                    updateFormelFelder(user, pKey, data, null, false);
                }
                if (!validateInvData(user, pKey, data, null, null, action, false)) {
                    setReturnCode(1);
                }
                ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("IWRT")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                final User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                final DtaInv i = insertInventar(user, pKey, data);
                if (i == null) {
                    return putresp;
                }
                incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                ((DtaInv) putresp.data).pKey.copyFrom(i.pKey);
                ((DtaInv) putresp.data).data.copyFrom(i.data);
            } else if (action.equals("IUPD")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                DtaInv i = null;
                boolean ismuster = Methods.isInTemplateRange(pKey.nummer.toString());

                // vorhandenen Datensatz holen
                i = new DtaInv();
                ResultSet rs;
                if (pKey.manHH.haushalt.toString().equals("0000")) {
                    rs = sql.executeQuery("select " + i.getSelectString() + "from inventar_view where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                } else {
                    rs = sql.executeQuery("select " + i.getSelectString() + "from inventar_view where " + pKey.getWhereString(), new Object[]{pKey});
                }
                try {
                    if (rs.next()) {
                        i.setContent(rs);
                    } else {
                        setReturnCode(97);
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                } finally {
                    sql.close(rs);
                }

                // fill formula data and check rights
                User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                updateFormelFelder(user, i.pKey, data, null, false);
                if (checkBerechtigungInventar(user.getUserid(), pKey, data)) {
                    if (validateInvData(user, i.pKey, data, i.pKey, i.data, action, false)) {
                        insertOrUpdateFremdschluessel("IUPD", i.pKey, data);
                        updateSuchFelder(i.pKey, data);

                        // Achtung fremdschluessel gibt es in data doppelt
                        // Raus damit
                        if (!putreq.getDataZeile(0).isContentEqual(i.data)) {
                            data.fremdschluessel.setDbFieldName(null);
                            data.datumErfassung.setDbFieldName(null);
                            data.datumLetzteInventur.setDbFieldName(null);
                            if (!i.data.kzAbgang.isContentEqual(data.kzAbgang)) {
                                data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                                data.useridStatusAenderung.fromExternalString(benutzerID);
                            }
                            if (sql.executeUpdate("update inventar set " + data.getUpdateString() + " where " + i.pKey.getWhereString(), new Object[]{data, i.pKey})==1) {
                                if (Methods.isInTemplateRange(i.pKey.nummer.toString())) {
                                    incCacheVersion(i.pKey.manHH.getMandant(), "MusterCache", true);
                                }
                                if (action.equals("IUPD")) {
                                    writeHistorie(action, null, i.pKey, data, i.data, user, data.historyComment.toString().trim(), null, null, null);
                                }
                                setMessageText((ismuster ? "Muster " : "Inventargut ") + i.pKey.nummer.toString().trim() + " geändert.");
                            } else {
                                setMessageText("Update-Fehler.");
                                setReturnCode(1);
                            }
                        }
                    } else {
                        setReturnCode(1);
                    }
                } else {
                    setReturnCode(1);
                }
                incCacheVersion(i.pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                ((DtaInv) putresp.data).pKey.copyFrom(i.pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("ISUP") || action.equals("ISTS")) {
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                final DtaInvData data = (DtaInvData) putreq.getDataZeile(0);
                DtaInvData odata = new DtaInvData();

                // vorhandenen Datensatz holen
                ResultSet rs = sql.executeQuery("select " + odata.getSelectString() + "from inventar_view where " + pKey.getWhereString(), new Object[]{pKey});
                try {
                    if (rs.next()) {
                        odata.setContent(rs);
                    } else {
                        setMessageText("Inventargut nicht gefunden.");
                        setReturnCode(97);
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                } finally {
                    sql.close(rs);
                }
                final DtaInvPKey dPKey = (DtaInvPKey) pKey.clone();
                dPKey.manHH.haushalt.fromExternalString(data.historyComment.toExternalString());
                if (!pKey.isContentEqual(dPKey) && !Methods.isInTemplateRange(dPKey.nummer.toString())) {
                    final String msgabrechnung = checkInventarAgainstAbiBereich(dPKey, data);
                    if (msgabrechnung != null) {
                        setReturnCode(90);
                        setMessageText("Inventargut kann wegen laufender Inventur " + msgabrechnung.trim() + " in Buchungskreis " + dPKey.manHH.haushalt.toString() + " nicht geändert werden.");
                        ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                        ((DtaInv) putresp.data).data.copyFrom(data);
                        return putresp;
                    }
                }
                User user = getUser(pKey.manHH.mandant.toString().trim(), benutzerID);
                final DtaInvData mask = (DtaInvData) putreq.getDataZeile(0);
                if (validateInvData(user, dPKey, data, pKey, odata, action, false)) {
                    if (action.equals("ISUP")) {
                        insertOrUpdateFremdschluessel("IUPD", pKey, data);
                        updateSuchFelder(dPKey, data);
                        data.fremdschluessel.setDbFieldName(null);

                        if (!odata.kzAbgang.isContentEqual(data.kzAbgang)) {
                            data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                            data.useridStatusAenderung.fromExternalString(benutzerID);
                        }
                        if (sql.executeUpdate("update inventar set " + dPKey.getUpdateString() + "," + data.getUpdateString() + " where " + pKey.getWhereString(), new Object[]{dPKey, data, pKey}) == 1) {
                            writeHistorie(action, dPKey, pKey, data, odata, user, "Sammeländerung", null, null, null);
                            if (!pKey.isContentEqual(dPKey)) {
                                // update haushalt in dependent tables
                                sql.executeUpdate("update historie set haushalt=? where " + dPKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update hisdetail set haushalt=? where " + dPKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update bewegungen set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update bewcolvalue set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                                sql.executeUpdate("update inventarfoto set haushalt=? where " + pKey.getWhereString(), new Object[]{dPKey.manHH.haushalt, pKey});
                            }
                            reorgInventar(user, dPKey, mask, false);
                            if (!dPKey.manHH.mandant.isContentEqual(pKey.manHH.mandant)) {
                                incCacheVersion(dPKey.manHH.mandant.toString(), INVNUM_CACHENAME, true);
                            }
                            incCacheVersion(pKey.manHH.mandant.toString(), INVNUM_CACHENAME, true);
                            setMessageText("Inventargut " + pKey.nummer.toString().trim() + " geändert.");
                        } else {
                            setMessageText("Update-Fehler.");
                            setReturnCode(1);
                        }
                    }
                } else {
                    setReturnCode(1);
                }
                ((DtaInv) putresp.data).pKey.copyFrom(pKey);
                ((DtaInv) putresp.data).data.copyFrom(data);
            } else if (action.equals("IDEL")) {
                if (!((DtaInvData) putreq.getDataZeile(0)).abinummer.isContentEmpty()) {
                    setReturnCode(90);
                    setMessageText("Inventargut kann wegen laufender Inventur " + ((DtaInvData) putreq.getDataZeile(0)).abinummer.toString().trim() + " nicht gelöscht werden.");
                    return putresp;
                }
                final DtaInvPKey pKey = (DtaInvPKey) putreq.getPKeyZeile(0);
                int nAffRows = sql.executeUpdate("delete from inventar where " + pKey.getWhereString(), new Object[]{pKey});
                if (nAffRows > 0) {
                    sql.executeUpdate("delete from inventarfremd where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from suchfelder where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from historie where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from hisdetail where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from bewegungen where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from bewcolvalue where " + pKey.getWhereString(), new Object[]{pKey});
                    sql.executeUpdate("delete from stapel where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    sql.executeUpdate("delete from inventarfoto where mandant=? and nummer=?", new Object[]{pKey.manHH.mandant, pKey.nummer});
                    if (Methods.isInTemplateRange(pKey.nummer.toString())) {
                        incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
                        if (nAffRows==1) {
                            setMessageText("Muster " + pKey.nummer.toString().trim() + " gelöscht.");
                        }
                        else {
                            setMessageText(nAffRows + " Muster gelöscht.");
                        }
                    } else {
                        if (nAffRows == 1) {
                            setMessageText("Inventargut " + pKey.nummer.toString().trim() + " gelöscht.");
                        } else {
                            setMessageText(nAffRows + " Inventargüter gelöscht.");
                        }
                    }
                    incCacheVersion(pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
                    B2Protocol.getInstance().severe("Inventargut " + pKey.manHH.mandant.toString().trim() + "/" + pKey.manHH.haushalt.toString().trim() + "/" + pKey.nummer.toString() + " gelöscht.");
                    journalWorker.add("INVPUT", action, pKey.manHH.getMandant(), pKey.manHH.getBucKr(), benutzerID, getReturnCode(), getMessageText());
                } else {
                    setReturnCode(99);
                    if (Methods.isInTemplateRange(pKey.nummer.toString())) {
                        setMessageText("Muster " + pKey.nummer.toString().trim() + " konnte nicht gelöscht werden");
                    } else {
                        setMessageText("Inventargut " + pKey.nummer.toString().trim() + " konnte nicht gelöscht werden");
                    }
                }
            } else {
                setReturnCode(98);
            }

            if (getReturnCode()==0) {
                incCacheVersion(null, null, true);
            }

            return putresp;

        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
}
