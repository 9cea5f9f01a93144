/*
 * Builds and restores support packages: ZIP archives that hold a database dump of one mandant,
 * optional .ini and .log files, and an inhalt.properties manifest. A SupportPackager runs as a
 * Runnable in export or import mode, and the constructor used picks the mode. Export stages
 * everything in a temporary directory and zips it into dumpDir. Import unpacks the dump into a
 * temporary directory and, when the dump's schema version differs from the target's, converts it
 * through a temporary Derby database before loading it. The static factories read a package's
 * metadata from its manifest, from a legacy file-name scheme or from bare file attributes, and
 * createSelectorList turns the content flags into the table list that both directions use.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileZipper;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.Selector;
import de.ixnovo.halloServer.dump.SelectorList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class SupportPackager implements Runnable {
    /**
     * Operating mode read by run(). It stays EXPO for the export constructor; the import
     * constructor overwrites it with IMPO after delegating.
     */
    private String mode = "EXPO";
    /**
     * Describes the package: file name, source and target mandant, and the content flags that
     * decide which tables and files are handled.
     */
    private final DtaSupportPackage dtaSupportPackage;
    /**
     * Directory that receives the finished ZIP on export and holds the ZIP to read on import; the
     * file name itself always comes from dtaSupportPackage.dateiname.
     */
    private final String dumpDir;
    /**
     * Source of .log files for export; null in import mode, where it is never read.
     */
    private final String logDir;
    /**
     * Source of .ini files for export; null in import mode. An empty value skips the configuration
     * copy, just as null does.
     */
    private final String iniDir;
    /**
     * Database that is read from on export and written to on import.
     */
    private final AbstractSql sourceSQL;
    /**
     * Create script passed to DBDump.executeExport on export; import reads create.sql from the
     * unpacked package instead.
     */
    private final String createSqlScript;

    /**
     * Konstruktor für Export
     * 
     * @param dtaSupportPackage Das Daten-Objekt
     * @param dumpDir Der Dump-Ordner
     * @param logDir Das Log-Verzeichnis
     * @param iniDir Das INI-Verzeichnis
     * @param sourceSQL Connection zur Quell-Datenbank
     * @param encryptPassword Passwort zum Verschlüsseln
     * @param createSqlScript Das SQL-Create-Script
     */
    public SupportPackager(DtaSupportPackage dtaSupportPackage, String dumpDir, String logDir, String iniDir, AbstractSql sourceSQL, String encryptPassword, String createSqlScript) {
        this.dtaSupportPackage = dtaSupportPackage;
        this.dumpDir = dumpDir;
        this.logDir = logDir;
        this.iniDir = iniDir;
        this.sourceSQL = sourceSQL;
        this.createSqlScript = createSqlScript;
    }

    /**
     * Konstruktor für Import
     * 
     * @param dtaSupportPackage Das Daten-Objekt
     * @param dumpDir Der Dump-Ordner
     * @param sourceSQL Connection zur Ziel-Datenbank (Anliegend)
     * @param decryptPassword Passwort zum Entschlüsseln
     * @param createSqlScript Das SQL-Create-Script
     */
    public SupportPackager(DtaSupportPackage dtaSupportPackage, String dumpDir, AbstractSql sourceSQL, String decryptPassword, String createSqlScript) {
        // Delegates with null log and ini directories, which only the export path reads, then
        // switches the mode so run() imports.
        this(dtaSupportPackage, dumpDir, null, null, sourceSQL, decryptPassword, createSqlScript);
        mode = "IMPO";
    }

    @Override
    public void run() {
        // Dispatches on mode; the two constructors only ever set EXPO or IMPO.
        if(mode.equals("EXPO"))
            exportSupportPackage();
        else if(mode.equals("IMPO"))
            importSupportPackage();
        else
            throw  new RuntimeException("SupportPackager: Unbekannter Betriebsmodus " + mode);
    }

    /**
     * DB-Daten exportieren
     */
    private void exportSupportPackage() {
        try {
            // Drops the last four characters, the extension, so a name like pkg.zip gives the
            // basename pkg used for the temp and staging directory names.
            String filename = dtaSupportPackage.dateiname.toString().trim();
            String basename = filename.substring(0, filename.length() - 4);
            // createTempFile reserves a unique name; deleting that file and recreating the name
            // with mkdirs turns it into a fresh working directory.
            File tmpDir = File.createTempFile(basename + "-", "");
            tmpDir.delete();
            
            if (!tmpDir.mkdirs())
                throw new RuntimeException("Verzeichnis " + tmpDir.getAbsolutePath() + " kann nicht angelegt werden.");

            // Timer key 150 and this label must match the stopTimer call in the outer finally.
            B2Protocol.startTimer(150, "ExportDBDump - " + basename);
            try {
                try {
                    // Staging layout: <tmp>/<basename>/ holds inhalt.properties, ini/, logs/ and
                    // db/ for the dump, and this directory is what gets zipped.
                    File dumpBaseDir = new File(tmpDir.getAbsolutePath() + "/" + basename);
                    if (!dumpBaseDir.mkdirs())
                        throw new RuntimeException("Verzeichnis " + dumpBaseDir.getAbsolutePath() + " kann nicht angelegt werden.");
                    
                    File commonDir = new File(dumpBaseDir.getAbsolutePath() + "/db");
                    if (!commonDir.mkdirs())
                        throw new IOException("Verzeichnis \"" + commonDir.getAbsolutePath() + "\" kann nicht angelegt werden.");
    
                    // Inhaltsangabe erzeugen
                    Properties inh = new Properties();
                    // The manifest keys written here are the ones createDtaSupportPackageFromZip
                    // reads back; Buchungskreis is written only when the target haushalt has
                    // content.
                    inh.put("Version", dtaSupportPackage.version.toString().trim());
                    inh.put("Mandant", dtaSupportPackage.manHH.mandant.toString().trim());
                    if(!dtaSupportPackage.targetManHH.haushalt.isContentEmpty()) {
                        inh.put("Buchungskreis", dtaSupportPackage.targetManHH.haushalt.toString().trim());
                    }
                    inh.put("Ersteller", dtaSupportPackage.userPKey.userid.toString().trim());
                    inh.put("ResourceID", dtaSupportPackage.resourceid.toString().trim());
                    inh.put("Datum", dtaSupportPackage.datum.toExternalString().trim());
                    inh.put("Uhrzeit", dtaSupportPackage.uhrzeit.toExternalString().trim());
                    inh.put("Kommentar", dtaSupportPackage.kommentar.toExternalString());
                    // Flags are stored as true/false strings, and the later steps read them back
                    // from the Properties. A failed copy can therefore switch a flag off, and the
                    // manifest records what was actually packed.
                    inh.put("Konfiguration", String.valueOf(dtaSupportPackage.flagConfig.getContent()));
                    inh.put("Logdateien", String.valueOf(dtaSupportPackage.flagLogfiles.getContent()));
                    inh.put("Stammdaten", String.valueOf(dtaSupportPackage.flagStammdaten.getContent()));
                    inh.put("Inventare", String.valueOf(dtaSupportPackage.flagInventare.getContent()));
                    inh.put("Fotos", String.valueOf(dtaSupportPackage.flagFotos.getContent()));
                    inh.put("Historie", String.valueOf(dtaSupportPackage.flagHistorie.getContent()));
                    inh.put("Inventuren", String.valueOf(dtaSupportPackage.flagInventuren.getContent()));
                    inh.put("Ereignisprotokoll", String.valueOf(dtaSupportPackage.flagEreignisprotokoll.getContent()));
                    inh.put("Benutzer", String.valueOf(dtaSupportPackage.flagBenutzer.getContent()));
                    inh.put("Berechtigungen", String.valueOf(dtaSupportPackage.flagBerechtigungen.getContent()));

                    // Ini-Dateien
                    if (Boolean.parseBoolean(inh.getProperty("Konfiguration")) && iniDir != null && iniDir.length() > 0) {
                        // Copies using one pattern that matches .ini names and one that matches
                        // dot-prefixed names. A false return clears Konfiguration in the manifest
                        // instead of aborting the export.
                        if(!B2Utils.copyFile(iniDir, dumpBaseDir.getAbsolutePath() + "/ini", 
                                new String[]{".*\\.ini$"}, 
                                new String[]{"^\\..*$"})) {
                            inh.setProperty("Konfiguration", "false");
                        }
                    }
                    
                    // Logdateien
                    if (Boolean.parseBoolean(inh.getProperty("Logdateien")) && logDir != null && logDir.length() > 0) {
                        // Runs only when logs are requested and logDir is set. The protocol is
                        // flushed and rotated first, then files matching the .log pattern are
                        // copied; a failed copy clears Logdateien rather than failing the export.
                        B2Protocol.getInstance().flushAndRotate();
                        if(!B2Utils.copyFile(logDir, dumpBaseDir.getAbsolutePath() + "/logs",
                            new String[]{".*\\.log$"},
                            new String[]{"^\\..*$"})) {
                            inh.setProperty("Logdateien", "false");
                        }
                    }
                                
                    // DB-Dump speichern und in ZIP einfügen
                    if (Boolean.parseBoolean(inh.getProperty("Stammdaten")) || 
                        Boolean.parseBoolean(inh.getProperty("Inventare")) || 
                        Boolean.parseBoolean(inh.getProperty("Fotos")) || 
                        Boolean.parseBoolean(inh.getProperty("Historie")) ||
                        Boolean.parseBoolean(inh.getProperty("Inventuren")) ||
                        Boolean.parseBoolean(inh.getProperty("Ereignisprotokoll")) ||
                        Boolean.parseBoolean(inh.getProperty("Benutzer")) ||
                        Boolean.parseBoolean(inh.getProperty("Berechtigungen"))) {
                        
                        // Any database flag triggers the dump. The first, unfiltered list only
                        // supplies table names; each table then gets a filter on column mandant
                        // with the source mandant, and the list is rebuilt with those filters.
                        // Example: with only Benutzer set, the list holds benutzer, filtered to
                        // the package's manHH.mandant.
                        SelectorList slx = SupportPackager.createSelectorList(sourceSQL, dtaSupportPackage, null, null);
                        ColumnFilterValues cfvs = new ColumnFilterValues();
                        for(Selector sel : slx.getAll()) {
                            cfvs.add(sel.getTableName(), "mandant", dtaSupportPackage.manHH.mandant.toString().trim());
                        }
                        SelectorList sl = SupportPackager.createSelectorList(sourceSQL, dtaSupportPackage, cfvs, null);
                        
                        // Exports the filtered tables into the db subdirectory, passing
                        // createSqlScript along.
                        DBDump.executeExport(
                            sourceSQL,
                            commonDir.getAbsolutePath(),
                            sl,
                            createSqlScript,
                            true,
                            true,
                            Level.WARNING            
                        );
                    }
                    
                    // Inhaltsdatei speichern
                    try (FileOutputStream fos = new FileOutputStream(dumpBaseDir.getAbsolutePath() + "/inhalt.properties")) {
                        // Written after the copies, so it records any flags that failed copies
                        // cleared.
                        inh.store(fos, null);
                        fos.flush();
                    }
    
                    // Zips the staging directory into dumpDir under the package's file name; the
                    // manifest path is passed as a separate argument.
                    FileZipper fileZipper = new FileZipper(
                        dumpBaseDir.getAbsolutePath(),
                        dumpDir + "/" + dtaSupportPackage.dateiname.toString().trim(),
                        dumpBaseDir.getAbsolutePath() + "/inhalt.properties"
                    );
                    fileZipper.run();
                } finally {
                    // temporäres Verzeichnis löschen
                    B2Utils.deleteDir(tmpDir);
                }
            } finally {
                // The stop call sits in its own outer finally, so the timer is closed even when
                // deleting the temp directory throws.
                B2Protocol.stopTimer(150, "ExportDBDump - " + basename);
            }
        } catch(RuntimeException re) {
            // Errors are logged here and still propagate; checked exceptions are wrapped so that
            // run(), which cannot throw them, can pass them on.
            B2Protocol.getInstance().printError(re);
            throw re;
        } catch(Exception e) {
            B2Protocol.getInstance().printError(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * DB-Dump einspielen
     * Ein SQL-Script muss in das ZIP integriert sein
     */
    private void importSupportPackage() {
        try {
            String filename = dtaSupportPackage.dateiname.toString().trim();
            // Same four-character extension strip and temp-directory technique as in export.
            String basename = filename.substring(0, filename.length() - 4);
            
            File tmpDir = File.createTempFile(basename + "-", "");
            tmpDir.delete();
            
            if (!tmpDir.mkdirs())
                throw new RuntimeException("Verzeichnis " + tmpDir.getAbsolutePath() + " kann nicht angelegt werden.");

            B2Protocol.startTimer(150, "ImportDBDump - " + basename);
            try {
                File dumpBaseDir = new File(tmpDir.getAbsolutePath() + "/" + basename);
                if (!dumpBaseDir.mkdirs())
                    throw new RuntimeException("Verzeichnis " + dumpBaseDir.getAbsolutePath() + " kann nicht angelegt werden.");
    
                // The package is read from dumpDir; a missing file fails before anything is
                // unpacked.
                File dumpFile = new File(dumpDir + "/" + dtaSupportPackage.dateiname.toString().trim());
                if (!dumpFile.exists())
                    throw new RuntimeException("Datei " + dumpFile.getAbsolutePath() + " existiert nicht.");
    
                // Only .xml, .sql and .dat entries are extracted, flat into dumpBaseDir.
                entpacken(dumpFile, dumpBaseDir);

                // Interrupts are checked between stages. entpacken only leaves its loop on
                // interrupt without an error, so this check turns that early stop into a failure
                // before a partial dump is loaded.
                if (Thread.currentThread().isInterrupted())
                    throw new RuntimeException("Vorgang abgebrochen.");

                einspielen(dumpBaseDir);

                if (Thread.currentThread().isInterrupted())
                    throw new RuntimeException("Vorgang abgebrochen.");

                // Post-import housekeeping for the target mandant; inventory counts and photos are
                // cleaned up only when their flag is false.
                Application.updateAnlTab(sourceSQL, dtaSupportPackage.targetManHH.mandant.toString());
                Application.cleanUpPermissions(sourceSQL);
                if(dtaSupportPackage.flagInventuren.isFalse())
                    Application.cleanUpInventuren(sourceSQL, dtaSupportPackage.targetManHH.mandant.toString());
                if(dtaSupportPackage.flagFotos.isFalse())
                    Application.cleanUpFotos(sourceSQL, dtaSupportPackage.targetManHH.mandant.toString());
            } finally {
                try {
                    // Deletion and stopTimer are nested so the timer is stopped even when deleting
                    // the temp directory throws.
                    B2Utils.deleteDir(tmpDir);
                }
                finally {
                    B2Protocol.stopTimer(150, "ImportDBDump - " + basename);
                }
            }
        } catch(RuntimeException re) {
            // Unlike export, import errors are not logged here; they propagate to the caller, with
            // checked ones wrapped.
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entpacken: zip -> extracted
     * 
     * @param source Quelle (zip)
     * @param target Ziele
     */
    private void entpacken(File source, File target) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(source));
        try {
            byte[] buffer = new byte[65536];
            // One 64 KiB buffer serves every extracted entry.
            ZipEntry entry = in.getNextEntry();
            while (entry != null) {
                if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".sql") || entry.getName().endsWith(".dat")) {
                    // Only the last path element is kept, so entries from any folder land directly
                    // in target, and two entries with the same base name overwrite each other.
                    // This is how the dump's create.sql and .metadata.xml end up where einspielen
                    // looks for them.
                    File file = new File(entry.getName());
                    FileOutputStream out = new FileOutputStream(target.getAbsoluteFile() + "/" + file.getName());
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends the copy for that entry.
                        int count = in.read(buffer);
                        while (count >= 0) {
                            out.write(buffer, 0, count);
                            count = in.read(buffer);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
                // On interrupt the loop stops early without an error; importSupportPackage checks
                // the flag afterwards.
                if (Thread.currentThread().isInterrupted())
                    break;
                else
                    entry = in.getNextEntry();
            }
        } catch (ZipException zex) {
            // A ZipException whose message starts with encrypted becomes a readable error; any
            // other ZipException is rethrown unchanged.
            if (zex.getMessage() != null && zex.getMessage().startsWith("encrypted"))
                throw new RuntimeException("Die Datei ist verschl\u00fcsselt.");
            throw zex;
        } finally {
            in.close();
        }
    }

    /**
     * Reads the schema version from table btfsystem. Returns the dbversion of the first row, 0
     * when the table has no rows, and -1 when the error code or SQL state matches one of those
     * listed below. Any other SQL error propagates. An empty target therefore compares unequal to
     * a positive script version in einspielen.
     */
    private int getDBVersionFromDatabase(AbstractSql sql) throws SQLException {
        int rc = 0;
        
        ResultSet rs = null;
        try {
            rs = sql.executeQuery("select dbversion from btfsystem", null);
            if (rs.next()) {
                rc = rs.getInt("dbversion");
            }
        } catch (SQLException sex) {
            boolean targetDBisEmpty = sex.getErrorCode() == -204; // Table does not exist
            targetDBisEmpty |= sex.getErrorCode() == -206; // Selectfeld is not in any referenced table
            targetDBisEmpty |= sex.getErrorCode() == 942; // Table does not exist: Oracle
            targetDBisEmpty |= sex.getErrorCode() == 17002;
            targetDBisEmpty |= sex.getErrorCode() == 30000;
            // SQL states are compared only when the exception carries one.
            targetDBisEmpty |= sex.getSQLState() != null && (sex.getSQLState().equals("S0002") || sex.getSQLState().equals("42S02") || sex.getSQLState().equals("42P01") || sex.getSQLState().equals("42X05"));
            if (targetDBisEmpty)
                rc = -1;
            else
                throw sex;
        } finally {
            // The result set is closed through the same AbstractSql that opened it.
            if (rs != null) {
                sql.close(rs);
            }
        }
        
        return rc;
    }

    private int getDBVersionFromSqlScript(String filename) throws IOException {
        int rc = 0;
        InputStream in = null;
        
        try {
            in = new FileInputStream(new File(filename));
            BufferedInputStream bis = new BufferedInputStream(in);
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            try {
                String line = br.readLine();
                while(line != null) {
                    if(line.trim().length() > 0 && !line.startsWith("#"))
                        rc = Integer.valueOf(line.substring(0, line.indexOf(":")));
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
        } finally {
            if (in != null)
                in.close();
        }
        
        return rc;
    }

    /**
     * DB einspielen
     * 1. Soll-Version (Script im Dump) und Ist-Version (Datenbank) ermitteln
     * 2. bei abweichender Version: Dump über eine temporäre Derby-DB auf die aktuelle Version bringen
     * 3. Dump in die Datenbank einspielen, ggf. mit geändertem Mandanten
     */
    private void einspielen(File dumpBaseDir) throws Exception {
        // Soll-Version ermitteln
        int dbVersionFromScript = getDBVersionFromSqlScript(dumpBaseDir.getAbsolutePath() + "/create.sql");
        // Ist-Version ermitteln
        int dbVersionFromDatabase = getDBVersionFromDatabase(sourceSQL);

        // tn lists the tables selected by the package's flags, without filters. It limits the
        // converted re-export and drives the mandant rewrite.
        ArrayList<String> tn = new ArrayList<>();
        SelectorList sl = createSelectorList(sourceSQL, dtaSupportPackage, null, null);
        for(Selector s : sl.getAll()) {
            tn.add(s.getTableName());
        }
        
        // Bei abweichenden Versionen den Dump über eine temporäre Derby-DB konvertieren
        if (dbVersionFromScript != dbVersionFromDatabase) {
            // Conversion runs whenever the two numbers differ, in either direction, including a
            // target without btfsystem (-1) or without a row (0). The temporary Derby database is
            // created inside dumpBaseDir.
            String derbyUrl = dumpBaseDir.getAbsolutePath() + "/Kai";
            // Temporäre Derby erzeugen
            AbstractSql derbySql = Derby.getInstance(derbyUrl, null, null, null);
            // The order matters. First build the schema of the dump's own version from its
            // create.sql, then load the dump with the table list from .metadata.xml, then delete
            // the dump files. Next, upgrade the schema with the current create.sql from parameter
            // Kai_dbScriptDir (default /db). Finally, export only the tn tables back into
            // dumpBaseDir for the final import.
            try {
                // DB erzeugen
                derbySql.checkDBVersion(dumpBaseDir.getAbsolutePath() + "/create.sql", "btfsystem", "dbversion", false);
                // Dump einspielen
                DBDump.executeImport(
                    derbySql, 
                    dumpBaseDir.getAbsolutePath(),
                    DBDump.createSelectorList(
                        derbySql, 
                        null, 
                        null, 
                        DBDump.createTablenameListFromMetadata(dumpBaseDir.getAbsoluteFile() + "/.metadata.xml")
                    ), 
                    true, // Tabellenmanagement
                    false, // Indexverwaltung 
                    false, // Sequenzen 
                    Level.INFO
                );
                // Dump-Dateien löschen
                for(File file : dumpBaseDir.listFiles()) {
                    // Only plain files are deleted, so the Derby directory inside dumpBaseDir
                    // stays. A file that cannot be deleted aborts the import.
                    if(file.isFile()) {
                        if(!file.delete()) {
                            throw new IOException("Datei " + file.getAbsolutePath() + " kann nicht gel\u00f6scht werden.");
                        }
                    }
                }
                // mit dem aktuellen Create-Script
                derbySql.checkDBVersion(B2Parameter.getInstance().get("Kai_dbScriptDir", "/db") + "/create.sql", "btfsystem", "dbversion", false);
                // Dump zurückschreiben
                DBDump.executeExport(
                    derbySql, 
                    dumpBaseDir.getAbsolutePath(), 
                    DBDump.createSelectorList(
                        derbySql, 
                        null, 
                        null, 
                        tn
                    ), 
                    null, 
                    true, // Tabellenmanagement
                    true, // Indexverwaltung 
                    Level.WARNING
                );
            } finally {
                // Derby is shut down in finally, so this happens even when conversion fails.
                Derby.shutdown(derbyUrl);
            }
        }

        // Mandanten umschreiben, wenn erforderlich
        ColumnChangeValues changer = null;
        // A rewrite is built only when the target mandant differs from the package's source
        // mandant. Every table in tn then gets a change rule on column mandant from the old value
        // to the new one. Example: a package for mandant 10 loaded into target 20 rewrites 10 to
        // 20 in all selected tables.
        String mandantTo = dtaSupportPackage.targetManHH.mandant.toString().trim();
        String mandantFrom = dtaSupportPackage.manHH.mandant.toString().trim();
        if(mandantTo != null && !mandantFrom.equals(mandantTo)) {
            changer = new ColumnChangeValues();
            for (String tablename : tn) {
                changer.add(tablename, "mandant", mandantFrom, mandantTo);
            }
        }

        // Final load into the target database with the flag-based table list and, if one was
        // built, the mandant changer; no row filter is applied.
        DBDump.executeImport(
            sourceSQL, 
            dumpBaseDir.getAbsolutePath(),
            createSelectorList(
                sourceSQL, 
                dtaSupportPackage, 
                null, 
                changer
            ), 
            true, // Tabellenmanagement
            false, // Indexverwaltung 
            false, // Sequenzen
            Level.INFO
        );

        // When deleteAnlbuVerbindung has content, the connection columns of the target mandant's
        // buchungskreise rows are cleared after the import.
        if(!dtaSupportPackage.deleteAnlbuVerbindung.isContentEmpty()) {
            String sql = "update buchungskreise set conname=?, dialogtab=?, exporttab=?, importtab=? where mandant=?";
            sourceSQL.executeUpdate(sql, new Object[]{null,null,null,null,mandantTo});
        }
    }

    /**
     * Maps legacy package codes to content flags. SS1 and CS1 set configuration and logs only; SS2
     * adds master data; SS3 further adds inventories, history, inventory counts and, if parameter
     * fotos.enabled (default true) is true, photos. Each known code clears events, users and
     * permissions, and any other code leaves the flags untouched.
     */
    private static void setDtaSupportPackageFlagsOldStyle(String ssnumber, DtaSupportPackage dtaSupportPackage) {
        if(ssnumber.equals("SS1")||ssnumber.equals("CS1")) {
            dtaSupportPackage.flagConfig.setContent(true);
            dtaSupportPackage.flagLogfiles.setContent(true);
            dtaSupportPackage.flagStammdaten.setContent(false);
            dtaSupportPackage.flagInventare.setContent(false);
            dtaSupportPackage.flagFotos.setContent(false);
            dtaSupportPackage.flagHistorie.setContent(false);
            dtaSupportPackage.flagInventuren.setContent(false);
            dtaSupportPackage.flagEreignisprotokoll.setContent(false);
            dtaSupportPackage.flagBenutzer.setContent(false);
            dtaSupportPackage.flagBerechtigungen.setContent(false);
            return;
        }
        if(ssnumber.equals("SS2")) {
            dtaSupportPackage.flagConfig.setContent(true);
            dtaSupportPackage.flagLogfiles.setContent(true);
            dtaSupportPackage.flagStammdaten.setContent(true);
            dtaSupportPackage.flagInventare.setContent(false);
            dtaSupportPackage.flagFotos.setContent(false);
            dtaSupportPackage.flagHistorie.setContent(false);
            dtaSupportPackage.flagInventuren.setContent(false);
            dtaSupportPackage.flagEreignisprotokoll.setContent(false);
            dtaSupportPackage.flagBenutzer.setContent(false);
            dtaSupportPackage.flagBerechtigungen.setContent(false);
            return;
        }
        if(ssnumber.equals("SS3")) {
            dtaSupportPackage.flagConfig.setContent(true);
            dtaSupportPackage.flagLogfiles.setContent(true);
            dtaSupportPackage.flagStammdaten.setContent(true);
            dtaSupportPackage.flagInventare.setContent(true);
            dtaSupportPackage.flagFotos.setContent(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
            dtaSupportPackage.flagHistorie.setContent(true);
            dtaSupportPackage.flagInventuren.setContent(true);
            dtaSupportPackage.flagEreignisprotokoll.setContent(false);
            dtaSupportPackage.flagBenutzer.setContent(false);
            dtaSupportPackage.flagBerechtigungen.setContent(false);
            return;
        }
    }
    
    /**
     * Builds package metadata from the inhalt.properties inside a ZIP. Every header ending in
     * inhalt.properties is processed, so when several exist the last one decides the result. The
     * result is null when no manifest entry is read or when the manifest has none of the content
     * keys. The mandant argument becomes the target mandant, and the file name is set from the
     * archive's name.
     */
    public static DtaSupportPackage createDtaSupportPackageFromZip(String mandant, File datei) {
        DtaSupportPackage dtaSupportPackage = null;
        
        try (ZipFile zipFile = new ZipFile(datei)) {
            List zipFileHeader = zipFile.getFileHeaders();
            for (int i = 0; i < zipFileHeader.size(); i++) {
                FileHeader fileHeader = (FileHeader) zipFileHeader.get(i);
                if (fileHeader != null) {
                    if (fileHeader.getFileName().endsWith("inhalt.properties")) {
                        try (InputStream inv = zipFile.getInputStream(fileHeader)) {
                            Properties inh = new Properties();
                            inh.load(inv);
                            dtaSupportPackage = new DtaSupportPackage();
                            // Missing keys fall back to ? or fixed defaults; resourceid is always
                            // reset to empty.
                            dtaSupportPackage.manHH.mandant.fromExternalString(inh.getProperty("Mandant", "?"));
                            dtaSupportPackage.manHH.haushalt.fromExternalString(inh.getProperty("Buchungskreis", ""));
                            dtaSupportPackage.version.fromExternalString(inh.getProperty("Version", "?"));
                            dtaSupportPackage.userPKey.userid.fromExternalString(inh.getProperty("Ersteller", "?"));
                            dtaSupportPackage.resourceid.fromExternalString("");
                            dtaSupportPackage.datum.fromExternalString(inh.getProperty("Datum", "31.12.2099"));
                            dtaSupportPackage.uhrzeit.fromExternalString(inh.getProperty("Uhrzeit", "23:59:59"));
                            dtaSupportPackage.kommentar.fromExternalString(inh.getProperty("Kommentar", ""));
                            dtaSupportPackage.dateiname.fromExternalString(datei.getName());
                            dtaSupportPackage.targetManHH.mandant.fromExternalString(mandant);

                            try {
                                BasicFileAttributes attr = Files.readAttributes(datei.toPath(), BasicFileAttributes.class);
                                // Size in KiB, rounded: 1536 bytes / 1024 = 1.5, which rounds to
                                // 2. The value is -1 when the file attributes cannot be read.
                                dtaSupportPackage.dateigroesse.setContent(Math.round(attr.size() / 1024F));
                            } catch (IOException e) {
                                dtaSupportPackage.dateigroesse.setContent(-1);
                            }

                            // Pakete im alten Format
                            String ssnumber = inh.getProperty("PAKET", datei.getName().substring(datei.getName().length() - 7, datei.getName().length() - 4));
                            if(ssnumber.equals("SS1") || ssnumber.equals("CS1") || ssnumber.equals("SS2") || ssnumber.equals("SS3")) {
                                // Legacy codes set the flags by code rather than from keys.
                                setDtaSupportPackageFlagsOldStyle(ssnumber, dtaSupportPackage);

                                // Legacy manifests use upper-case keys, which override the values
                                // read above. DATUM has the form YYYYMMDD-hhmmss and is split into
                                // DD.MM.YYYY and hh:mm:ss.
                                dtaSupportPackage.manHH.mandant.fromExternalString(inh.getProperty("MANDANT", "?"));
                                dtaSupportPackage.userPKey.userid.fromExternalString(inh.getProperty("USERID", "?"));
                                dtaSupportPackage.version.fromExternalString(inh.getProperty("VERSION", "?"));
                                String datetime = inh.getProperty("DATUM", "20991231-235959");
                                dtaSupportPackage.datum.fromExternalString(datetime.substring(6,8) + "." + datetime.substring(4,6) + "." + datetime.substring(0,4));
                                dtaSupportPackage.uhrzeit.fromExternalString(datetime.substring(9,11) + ":" + datetime.substring(11,13)  + ":" + datetime.substring(13,15));
                            } else {
                                // Wenn keiner der Inhaltsschlüssel vorhanden ist, ist es nicht unser File
                                if (inh.containsKey("Konfiguration") || 
                                    inh.containsKey("Logdateien") || 
                                    inh.containsKey("Inventare") || 
                                    inh.containsKey("Historie") || 
                                    inh.containsKey("Inventuren") || 
                                    inh.containsKey("Fotos") || 
                                    inh.containsKey("Ereignisprotokoll") ||  
                                    inh.containsKey("Journal") ||  
                                    inh.containsKey("Benutzer") ||  
                                    inh.containsKey("Berechtigungen")) {
                                    // A missing key parses as false. Fotos also requires
                                    // fotos.enabled, and Ereignisprotokoll is set when either
                                    // Ereignisprotokoll or Journal is true.
                                    dtaSupportPackage.flagConfig.setContent(Boolean.parseBoolean(inh.getProperty("Konfiguration")));
                                    dtaSupportPackage.flagLogfiles.setContent(Boolean.parseBoolean(inh.getProperty("Logdateien")));
                                    dtaSupportPackage.flagStammdaten.setContent(Boolean.parseBoolean(inh.getProperty("Stammdaten")));
                                    dtaSupportPackage.flagInventare.setContent(Boolean.parseBoolean(inh.getProperty("Inventare")));
                                    dtaSupportPackage.flagFotos.setContent(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true") && Boolean.parseBoolean(inh.getProperty("Fotos")));
                                    dtaSupportPackage.flagHistorie.setContent(Boolean.parseBoolean(inh.getProperty("Historie")));
                                    dtaSupportPackage.flagInventuren.setContent(Boolean.parseBoolean(inh.getProperty("Inventuren")));
                                    dtaSupportPackage.flagEreignisprotokoll.setContent(Boolean.parseBoolean(inh.getProperty("Ereignisprotokoll")) || Boolean.parseBoolean(inh.getProperty("Journal")));
                                    dtaSupportPackage.flagBenutzer.setContent(Boolean.parseBoolean(inh.getProperty("Benutzer")));
                                    dtaSupportPackage.flagBerechtigungen.setContent(Boolean.parseBoolean(inh.getProperty("Berechtigungen")));
                                } else {
                                    // Without any content key the properties are not treated as a
                                    // package manifest.
                                    dtaSupportPackage = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            B2Protocol.getInstance().severe("createDtaSupportPackageFromZip: " + e.getMessage());
            // The severe message is always logged; the stack trace is printed only when the
            // protocol level is WARNING or finer.
            if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
                B2Protocol.getInstance().printError(e);
        }
        
        return dtaSupportPackage;
    }
    
    /**
     * Parses metadata from legacy file names and returns null when the name does not match the
     * pattern. Example: Kai-01.02-b_an_na_12345678-123456_M7_SS2.zip splits on _ into six parts.
     * This gives version 01.02-b from after the first hyphen, user id an_na rejoined from the
     * middle parts, 12345678 as raw datum content, time 12:34:56, mandant M7, and flags from code
     * SS2.
     */
    public static DtaSupportPackage createDtaSupportPackageOldStyle(String mandant, File datei) {
        DtaSupportPackage dtaSupportPackage = null;
        
        if (datei.getName().matches(".*Kai-[0-9]{2}\\.[0-9]{2}-.{0,}_\\w{1,}_[0-9]{8}-[0-9]{6}_.{1,}_SS[1-3]\\.[zZ][iI][pP]")) {
            dtaSupportPackage = new DtaSupportPackage();
            String s = datei.getName().substring(0, datei.getName().length() - 4);
            String[] a = s.split("_");

            dtaSupportPackage.version.fromExternalString(a[0].trim().substring(a[0].indexOf("-") + 1));
            StringBuffer userid = new StringBuffer();
            // Parts between the first and the last three form the user id, rejoined with _ so that
            // underscores inside the id survive the split.
            for(int i = 1; i <= a.length - 4; i++) {
                if(userid.length() == 0)
                    userid.append(a[i]);
                else {
                    userid.append("_");
                    userid.append(a[i]);
                    }
            }
            dtaSupportPackage.userPKey.userid.fromExternalString(userid.toString().trim());
            dtaSupportPackage.resourceid.fromExternalString("");
            
            String[] dt = a[a.length - 3].trim().split("-");
            // The eight-digit date block is stored as raw content rather than parsed from external
            // form.
            dtaSupportPackage.datum.setContent(dt[0]);
            // The six-digit block becomes hh:mm:ss, e.g. 123456 gives 12:34:56.
            dtaSupportPackage.uhrzeit.fromExternalString(dt[1].substring(0, 2) + ":" + dt[1].substring(2, 4) + ":" + dt[1].substring(4));

            dtaSupportPackage.manHH.mandant.fromExternalString(a[a.length - 2]);
            dtaSupportPackage.manHH.haushalt.fromExternalString("");
            dtaSupportPackage.dateiname.fromExternalString(datei.getName());
            dtaSupportPackage.targetManHH.mandant.fromExternalString(mandant);
            try {
                BasicFileAttributes attr = Files.readAttributes(datei.toPath(), BasicFileAttributes.class);
                dtaSupportPackage.dateigroesse.setContent(Math.round(attr.size() / 1024F));
            } catch (IOException e) {
                dtaSupportPackage.dateigroesse.setContent(-1);
            }
            // The code comes from the three characters before the extension; the pattern only
            // admits SS1 to SS3 here.
            setDtaSupportPackageFlagsOldStyle(datei.getName().substring(datei.getName().length() - 7, datei.getName().length() - 4), dtaSupportPackage);
        }
        
        return dtaSupportPackage;
    }

    /**
     * Fallback entry for files not recognised as packages. It is marked invalid with the comment
     * Ungültige Datei and dated by the file's creation time, formatted as dd.MM.yyyy and HH:mm:ss
     * in the default time zone. When attributes cannot be read, fixed placeholder values and size
     * -1 are used instead.
     */
    public static DtaSupportPackage createDtaSupportPackageFromFileAttr(String mandant, File datei) {
        DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
        
        dtaSupportPackage.dateiname.fromExternalString(datei.getName());
        dtaSupportPackage.kommentar.fromExternalString("Ung\u00fcltige Datei");
        dtaSupportPackage.isInvalid.setTrue();
        try {
            BasicFileAttributes attr = Files.readAttributes(datei.toPath(), BasicFileAttributes.class);
            dtaSupportPackage.datum.fromExternalString(new SimpleDateFormat("dd.MM.yyyy").format(new Date(attr.creationTime().toMillis())));
            dtaSupportPackage.uhrzeit.fromExternalString(new SimpleDateFormat("HH:mm:ss").format(new Date(attr.creationTime().toMillis())));
            dtaSupportPackage.dateigroesse.setContent(Math.round(attr.size() / 1024F));
        } catch (IOException e) {
            dtaSupportPackage.datum.fromExternalString("31.12.2099");
            dtaSupportPackage.uhrzeit.fromExternalString("23:59:59");
            dtaSupportPackage.dateigroesse.setContent(-1);
        }
        dtaSupportPackage.targetManHH.mandant.fromExternalString(mandant);

        return dtaSupportPackage;
    }

    /**
     * Erzeugen der SelectorList mit den Instruktionen, welche Tabellen mit welchen Filtern
     * in das ZIP (Export) oder in die DB (Import) geschrieben werden.
     * 
     * @param sourceSQL SQL
     * @param dtaSupportPackage DTA
     * @param cfvs Filter
     * @param ccv An Change values
     * @return SelectorList
     * @throws SQLException
     */
    public static SelectorList createSelectorList(AbstractSql sourceSQL, DtaSupportPackage dtaSupportPackage, 
                                                  ColumnFilterValues cfvs,
                                                  ColumnChangeValues ccv) throws SQLException {
        // Each set flag adds a fixed group of tables, all sharing the same filter and change
        // values; with every flag false the list is empty. The configuration and log flags add no
        // tables. Export uses the list for the dump, and import uses it for table names and for
        // the final load.
        String catalog = sourceSQL.getCatalog();
        String schema = sourceSQL.getSchema();
        SelectorList sl = new SelectorList();
        // line stays null for every selector added below.
        String[] line = null;
        
        if(dtaSupportPackage.flagStammdaten.getContent()) {
            sl.add(catalog, schema, "anltab", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "anltabfields", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "bereich", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "connections", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "documenttemplate", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "documenttemplatedata", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "etagen", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "etilay", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "etipos", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "etityp", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "freeitemsdef", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "gebaeude", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "haupttypen", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "layoutdef", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "mandanten", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "buchungskreise", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "mengeneinheit", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "orgeinheit", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "raeume", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "rubrik", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "tabellen", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "untertypen", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagInventare.getContent()) {
            sl.add(catalog, schema, "bewcolvalue", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "bewegungen", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "inventar", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "inventarfremd", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "stapel", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "suchfelder", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "suchkriterien", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagFotos.getContent()) {
            sl.add(catalog, schema, "inventarfoto", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagHistorie.getContent()) {
            sl.add(catalog, schema, "hisdetail", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "historie", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagInventuren.getContent()) {
            sl.add(catalog, schema, "abibereich", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "abistamm", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "ergebnisliste", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "gangliste", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "inventartmp", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "inventarfototmp", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "raumliste", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "zaehlliste", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagEreignisprotokoll.getContent()) {
            sl.add(catalog, schema, "journal", line, cfvs, ccv, -1);
            sl.add(catalog, schema, "journaldetail", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagBenutzer.getContent()) {
            sl.add(catalog, schema, "benutzer", line, cfvs, ccv, -1);
        }
        if(dtaSupportPackage.flagBerechtigungen.getContent()) {
            sl.add(catalog, schema, "permissions", line, cfvs, ccv, -1);
        }
        
        return sl;
    }
}
