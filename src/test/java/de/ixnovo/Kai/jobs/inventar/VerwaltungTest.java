/*
 * Exercises administrative transactions of the running server over one connection from
 * InvJobs.con(). Each test builds its requests from MessageFactory templates and asserts the
 * return code of anfragen3. Server work that is not finished at once is polled: the journal is
 * queried until a row appears, and a support package export is queried with STAT until it ends.
 * Files and packages are transferred in blocks, where each request's position is the number of
 * bytes already collected. The support package test deletes both packages it creates, so its
 * listing counts of 1, then 2, then 0 depend on the order of its steps.
 */
package de.ixnovo.Kai.jobs.inventar;

import static de.ixnovo.Kai.jobs.inventar.InvJobs.MANDANT;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.man;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaJournalSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * META, CACHE, JOUQRY/JODQRY, FILEGET und SUPPQRY/SUPPGET/SUPPPUT über den gestarteten Server.
 */
public class VerwaltungTest {

    /** META: GET liefert die Parameter, LOGL setzt die Protokollstufe, RELI verwirft die gelesene Lizenz */
    @Test
    public void metaUndCache() throws Exception {
        B2Connection con = InvJobs.con();
        B3MessageGetResponse meta = MessageFactory.newGetResp(MessageFactory.getMetaResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "GET", MessageFactory.newGetReq(MessageFactory.getMetaReq), meta));
        Properties p = new Properties();
        // The META reply carries the server properties as one compressed string. It must be
        // decompressed before Properties.load can read its key=value lines.
        p.load(new java.io.StringReader(B2Utils.decompress(((DtaServerMetaData) meta.data).properties.toString())));
        // The current level is read so that LOGL can send the same value back. This checks the
        // reply text without changing the server's level.
        String stufe = p.getProperty("Kai_LogLevel");

        B3MessageGetRequest logl = MessageFactory.newGetReq(MessageFactory.getMetaReq);
        ((DtaServerMetaData) logl.pKey).properties.fromExternalString(B2Utils.compress("Kai_LogLevel=" + stufe + "\n"));
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "LOGL", logl, MessageFactory.newGetResp(MessageFactory.getMetaResp)));
        // The server's answer text must echo exactly the level that was sent.
        assertEquals("Protokollierungsstufe auf " + stufe + " geändert.", con.getMessage());
        assertEquals(con.getMessage(), 0, con.anfragen3("META", "RELI", MessageFactory.newGetReq(MessageFactory.getMetaReq), MessageFactory.newGetResp(MessageFactory.getMetaResp)));

        // CACHE: INC und INCO zählen die Version des genannten Caches hoch, GET liefert sie
        int vorher = cacheVersion(con, "INVNUM");
        for (String op : new String[] { "INC", "INCO" }) {
            // A fresh request is built for each operation. The cache name travels as an extra
            // 30-character item registered as "CACHENAME" on the key, which the GET in
            // cacheVersion does not send.
            B3MessageGetRequest inc = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
            man((DtaMandantPKey) inc.pKey, "0000");
            B2DataElementStringItem name = new B2DataElementStringItem(30);
            name.fromExternalString("INVNUM");
            inc.pKey.registerItem("CACHENAME", name);
            assertEquals(con.getMessage(), 0, con.anfragen3("CACHE", op, inc, MessageFactory.newGetResp(MessageFactory.getCacheVersionResp)));
        }
        // INC and INCO each add one, so a version of 5 before must read 7 here.
        assertEquals(vorher + 2, cacheVersion(con, "INVNUM"));
    }

    /**
     * Reads every cache version for mandant key "0000" through CACHE/GET and picks the integer
     * item whose field name equals the cache name. A cache missing from the reply counts as
     * version 0, so a first increment reads 1.
     */
    private static int cacheVersion(B2Connection con, String name) {
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
        man((DtaMandantPKey) req.pKey, "0000");
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("CACHE", "GET", req, resp));
        B2DataElementIntegerItem v = (B2DataElementIntegerItem) resp.data.getItemByFieldName(name);
        return v == null ? 0 : v.getContent();
    }

    /** JOUQRY findet den Journaleintrag einer Tableau-Anlage, JODQRY seine Details */
    @Test
    public void journal() throws Exception {
        B2Connection con = InvJobs.con();
        // Creates a table entry named JOURNAL through ATBPUT/IWRT. Its creation message is what
        // the journal query below searches for.
        B3MessagePutRequest tab = KaiServerSupport.putReq(MessageFactory.putAnlTabReq);
        DtaAnlTabPKey tKey = (DtaAnlTabPKey) tab.getPKeyZeile(0);
        man(tKey.manHH, "0000");
        tKey.tabname.fromExternalString("JOURNAL");
        DtaAnlTabData d = (DtaAnlTabData) tab.getDataZeile(0);
        d.bezeichnung.fromExternalString("Journal-Test");
        d.applid.fromExternalString("SAP1");
        d.applmode.fromExternalString("Import");
        assertEquals(con.getMessage(), 0, con.anfragen3("ATBPUT", "IWRT", tab, MessageFactory.newPutResp(MessageFactory.putAnlTabResp)));

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryJournalReq);
        ((DtaJournalSKey01) qry.sKey).whereKlausel.fromExternalString("mandant='" + MANDANT + "' and tac='ATBPUT' and msg='Tableau JOURNAL angelegt.'");
        qry.token.fromExternalString("999999999999999999");
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryJournalResp);
        // das Journal schreibt ein eigener Thread
        for (int i = 0; i < 50 && resp.count.getContent() == 0; i++) {
            Thread.sleep(100);
            // The same response object is reused on every pass. At most 50 attempts are made, 100
            // ms apart (about 5 seconds), and the loop stops once count is non-zero.
            assertEquals(con.getMessage(), 0, con.anfragen3("JOUQRY", "QRYB", qry, resp));
        }
        // Exactly one matching row is required, so a second entry with the same message text fails
        // the test.
        assertEquals(1, resp.count.getContent());
        DtaJournal j = (DtaJournal) resp.getZeile(0);
        assertEquals("IWRT", j.data.opc.toString().trim());
        assertEquals("TESTER", j.data.userid.toString().trim());

        B3MessageQryRequest det = MessageFactory.newQryReq(MessageFactory.qryJournalDetailReq);
        // The detail query is keyed by the journal row's primary key, copied into the search key.
        det.sKey.copyFrom(j.pKey);
        B3MessageQryResponse detResp = MessageFactory.newQryResp(MessageFactory.qryJournalDetailResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("JODQRY", "IQRY", det, detResp));
        // The new values of all detail rows are trimmed and joined with ';'. The assertion only
        // needs one value ending in "Journal-Test", whatever its position.
        StringBuilder neu = new StringBuilder();
        for (int i = 0; i < detResp.count.getContent(); i++)
            neu.append(((DtaJournalDetail) detResp.getZeile(i)).data.neuerwert.toString().trim()).append(';');
        assertTrue(neu.toString(), neu.toString().contains("Journal-Test;"));
    }

    /** FILEGET liest eine Ressource des Servers blockweise (pos/size); eine unbekannte Datei gibt 1 */
    @Test
    public void dateiInBloecken() throws Exception {
        B2Connection con = InvJobs.con();
        ByteArrayOutputStream gelesen = new ByteArrayOutputStream();
        long size = -1;
        // size stays -1 until the first reply arrives, so the first request is always sent. After
        // that, the total reported by the server decides when to stop.
        while (size < 0 || gelesen.size() < size) {
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getFileReq);
            DtaFileRequest fr = (DtaFileRequest) req.pKey;
            fr.fileName.fromExternalString("/db/create.sql");
            // pos is the number of bytes collected so far, so each block continues where the
            // previous one ended.
            fr.pos.fromExternalString("" + gelesen.size());
            // The first request sends size 0; every later request sends back the total the server
            // reported.
            fr.size.fromExternalString(size < 0 ? "0" : "" + size);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFileResp);
            assertEquals(con.getMessage(), 0, con.anfragen3("FILEGET", "GET", req, resp));
            DtaFileResponse r = (DtaFileResponse) resp.data;
            // Only the first myContent.len bytes of the content buffer belong to this block.
            gelesen.write(r.data.getByteContent(), 0, r.data.myContent.len);
            // After appending, the reply's pos must equal the collected byte count. For example,
            // blocks of 4000 and 1200 bytes give pos 4000 and then 5200.
            assertEquals(gelesen.size(), Long.parseLong(r.pos.toString().trim()));
            size = Long.parseLong(r.size.toString().trim());
        }
        try (InputStream in = getClass().getResourceAsStream("/db/create.sql")) {
            // The assembled bytes must equal the same resource read from the test classpath.
            assertArrayEquals(in.readAllBytes(), gelesen.toByteArray());
        }

        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getFileReq);
        ((DtaFileRequest) req.pKey).fileName.fromExternalString("/gibt/es/nicht.txt");
        // An unknown file name returns rc 1 instead of 0.
        assertEquals(1, con.anfragen3("FILEGET", "GET", req, MessageFactory.newGetResp(MessageFactory.getFileResp)));
        // eine Datei außerhalb des Arbeitsverzeichnisses des Servers wird nicht gelesen
        File aussen = File.createTempFile("fileget", ".txt");
        aussen.deleteOnExit();
        ((DtaFileRequest) req.pKey).fileName.fromExternalString(aussen.getAbsolutePath());
        // The same request is reused with only the file name changed. An absolute path to an
        // existing temporary file also returns 1.
        assertEquals(1, con.anfragen3("FILEGET", "GET", req, MessageFactory.newGetResp(MessageFactory.getFileResp)));
    }

    /**
     * Builds a package key with source and target mandant both set to MANDANT and the given file
     * name. An empty name is passed for EXPO, whose reply carries the real name, and for STAT.
     */
    private static DtaSupportPackage paket(String dateiname) {
        DtaSupportPackage p = new DtaSupportPackage();
        p.manHH.mandant.fromExternalString(MANDANT);
        p.targetManHH.mandant.fromExternalString(MANDANT);
        p.dateiname.fromExternalString(dateiname);
        return p;
    }

    /** SUPPGET/EXPO erstellt ein Wartungspaket (Inventare), STAT meldet das Ende, SUPPQRY listet es, DWGT lädt es blockweise; SUPPPUT lädt hoch, IDEL löscht */
    @Test
    public void wartungspaket() throws Exception {
        B2Connection con = InvJobs.con();
        // Creates an inventory item described as "Im Paket", so the exported archive can later be
        // checked for it.
        InvJobs.neu(con, "", "Im Paket");
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qrySupportPackagesReq);
        ((DtaSupportPackageRequest) qry.sKey).mandant.fromExternalString(MANDANT);
        // This first listing only checks that IQRY succeeds; its result is discarded.
        assertEquals(con.getMessage(), 0, con.anfragen3("SUPPQRY", "IQRY", qry, MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp)));

        B3MessageGetRequest expo = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
        DtaSupportPackage p = paket("");
        p.flagInventare.setContent(true);
        p.kommentar.fromExternalString("Test");
        // flagInventare selects inventories for the export. The comment "Test" is checked again in
        // the listing.
        expo.pKey.copyFrom(p);
        B3MessageGetResponse expoResp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("SUPPGET", "EXPO", expo, expoResp));
        String datei = ((DtaSupportPackage) expoResp.data).dateiname.toString().trim();
        // The returned file name must match a fixed pattern containing user TESTER and a group of
        // eight digits and a group of six digits.
        assertTrue(datei, datei.matches("Kai-03.00_TESTER_\\d{8}-\\d{6}_I07_SPS.zip"));

        int rc = 0;
        // Makes up to 100 STAT calls, 100 ms apart. Polling stops at the first non-zero rc, and
        // the test then requires that rc to be 2.
        for (int i = 0; i < 100 && rc == 0; i++) {
            Thread.sleep(100);
            B3MessageGetRequest stat = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
            stat.pKey.copyFrom(paket(""));
            rc = con.anfragen3("SUPPGET", "STAT", stat, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp));
        }
        assertEquals(con.getMessage(), 2, rc);

        B3MessageQryResponse liste = MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("SUPPQRY", "IQRY", qry, liste));
        // Exactly one package must be listed: the one just exported, with the same name, comment
        // and flag.
        assertEquals(1, liste.count.getContent());
        DtaSupportPackage gelistet = (DtaSupportPackage) liste.getZeile(0);
        assertEquals(datei, gelistet.dateiname.toString().trim());
        assertEquals("Test", gelistet.kommentar.toString().trim());
        assertEquals(true, gelistet.flagInventare.getContent());

        // DWGT: blockweise herunterladen
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // As with FILEGET, size -1 forces the first request and pos is the byte count collected so
        // far. Here the request carries no size; the total comes only from the reply.
        long size = -1;
        while (size < 0 || zip.size() < size) {
            B3MessageGetRequest dl = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq);
            ((DtaDownloadSuppRequest) dl.pKey).dtaSupportPackage.copyFrom(paket(datei));
            ((DtaDownloadSuppRequest) dl.pKey).pos.fromExternalString("" + zip.size());
            B3MessageGetResponse r = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);
            assertEquals(con.getMessage(), 0, con.anfragen3("SUPPGET", "DWGT", dl, r));
            DtaDownloadSuppResponse d = (DtaDownloadSuppResponse) r.data;
            zip.write(d.daten.getByteContent(), 0, d.daten.myContent.len);
            size = Long.parseLong(d.size.toString().trim());
        }
        // Entries are stored by name in a TreeMap, so the stream lookups below pick the
        // alphabetically first match.
        TreeMap<String, byte[]> eintraege = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;)
                eintraege.put(e.getName(), zin.readAllBytes());
        }
        // The manifest is found by its name suffix anywhere in the archive. It must name the
        // mandant, report inventories as included and photos as excluded.
        String inhaltName = eintraege.keySet().stream().filter(n -> n.endsWith("inhalt.properties")).findFirst().orElse(null);
        Properties inhalt = new Properties();
        inhalt.load(new ByteArrayInputStream(eintraege.get(inhaltName)));
        assertEquals(MANDANT, inhalt.getProperty("Mandant"));
        assertEquals("true", inhalt.getProperty("Inventare"));
        assertEquals("false", inhalt.getProperty("Fotos"));
        // The inventory table entry is matched case-insensitively by a path containing
        // "/db/inventar.". Decoded as UTF-8, it must contain the item created at the start of the
        // test.
        String inventar = eintraege.keySet().stream().filter(n -> n.toLowerCase().matches(".*/db/inventar\\..*")).findFirst().orElse(null);
        assertTrue(eintraege.keySet().toString(), inventar != null && new String(eintraege.get(inventar), "UTF-8").contains("Im Paket"));

        // SUPPPUT/UPLD: dieselben Bytes unter anderem Namen hochladen, in Blöcken
        String kopie = "Kopie_" + datei;
        // Blocks are 32767 bytes long, and the loop runs while pos <= length. A length of 70000
        // gives blocks of 32767, 32767 and 4466; a length that is an exact multiple of 32767, or
        // zero, ends with one empty block.
        byte[] bytes = zip.toByteArray();
        for (int pos = 0; pos <= bytes.length; pos += 32767) {
            // Each block is a separate UPLD under the same copy name, sent in order.
            B3MessagePutRequest up = KaiServerSupport.putReq(MessageFactory.putSupportPackageUploadReq);
            up.getPKeyZeile(0).copyFrom(paket(kopie));
            ((de.ixnovo.Kai.data.DtaSupportFileData) up.getDataZeile(0)).daten.setByteContent(java.util.Arrays.copyOfRange(bytes, pos, Math.min(bytes.length, pos + 32767)));
            assertEquals(con.getMessage(), 0, con.anfragen3("SUPPPUT", "UPLD", up, MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp)));
        }
        liste = MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("SUPPQRY", "IQRY", qry, liste));
        // Both the original and the copy are listed now.
        assertEquals(2, liste.count.getContent());

        // Deleting both names brings the listing back to zero packages. The final query reuses the
        // earlier response object.
        for (String name : new String[] { kopie, datei }) {
            B3MessageGetRequest del = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
            del.pKey.copyFrom(paket(name));
            assertEquals(con.getMessage(), 0, con.anfragen3("SUPPGET", "IDEL", del, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp)));
        }
        assertEquals(con.getMessage(), 0, con.anfragen3("SUPPQRY", "IQRY", qry, liste));
        assertEquals(0, liste.count.getContent());

        // ein Dateiname, der aus dem Verzeichnis des Mandanten führt, wird abgewiesen
        File fremd = new File(B2Parameter.getInstance().get("DumpDir"), "fremd.zip");
        Files.writeString(fremd.toPath(), "bleibt");
        B3MessageGetRequest dl = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq);
        ((DtaDownloadSuppRequest) dl.pKey).dtaSupportPackage.copyFrom(paket("../fremd.zip"));
        ((DtaDownloadSuppRequest) dl.pKey).pos.fromExternalString("0");
        // Download, upload, delete and import with that name must each return rc 99.
        assertEquals(99, con.anfragen3("SUPPGET", "DWGT", dl, MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp)));
        B3MessagePutRequest up = KaiServerSupport.putReq(MessageFactory.putSupportPackageUploadReq);
        up.getPKeyZeile(0).copyFrom(paket("../fremd.zip"));
        ((de.ixnovo.Kai.data.DtaSupportFileData) up.getDataZeile(0)).daten.setByteContent("neu".getBytes());
        assertEquals(99, con.anfragen3("SUPPPUT", "UPLD", up, MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp)));
        B3MessageGetRequest del = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
        del.pKey.copyFrom(paket("../fremd.zip"));
        assertEquals(99, con.anfragen3("SUPPGET", "IDEL", del, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp)));
        assertEquals(99, con.anfragen3("SUPPGET", "IMPO", del, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp)));
        // The file must still hold its original content after the upload attempt.
        assertEquals("bleibt", Files.readString(fremd.toPath()));
        ((DtaSupportPackage) expo.pKey).targetManHH.mandant.fromExternalString("..");
        assertEquals(99, con.anfragen3("SUPPGET", "EXPO", expo, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp)));
    }
}
