/*
 * Moves a whole database into a zip file or back again, driven by a mode, a connection string and
 * a file name. The constructor resolves the database and checks the mode against the file, and run
 * chooses the export or import path. Export dumps the database through DBDump into a fresh
 * temporary directory and zips that directory. Import unpacks the zip into such a directory,
 * recreates views and tables from its .metadata.xml and then loads the data. The temporary
 * directory is deleted in both cases, even on failure.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileZipper;
import de.ixnovo.halloServer.dump.DBDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class DatabaseZipper implements Runnable {
    private String modus;
    private AbstractSql sql;
    private File file;

    /**
     * Exactly three arguments are needed. Too few raise an index exception, which is logged like
     * any constructor failure; usage is then printed and the process exits with status 1. Failures
     * inside export or import are caught by run and never reach this handler.
     */
    public static void main(String[] args) {
        try {
            new DatabaseZipper(args[0], args[1], args[2]).run();
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
            printUsage();
            System.exit(1);
        }
    }

    public DatabaseZipper(String modus, String sqlClass, String fileName) throws Exception {
        this.modus = modus;
        this.sql = AbstractSql.getSQLClass(sqlClass);
        if (sql==null)
            throw new Exception(sqlClass+" ist kein gültiger Connection-String.");
        this.file = new File(fileName);

        // The mode is matched ignoring case. Export refuses to overwrite an existing zip, and
        // import needs an existing one to read.
        if (modus.equalsIgnoreCase("EXPORT")) {
            if (this.file.exists())
                throw new Exception(fileName+" bereits vorhanden.");
        }
        else if (modus.equalsIgnoreCase("IMPORT")) {
            if (!this.file.exists())
                throw new Exception(fileName+" nicht vorhanden.");
        }
        else {
            throw new Exception("Modus "+modus+" ungültig.");
        }
    }

    private void doExport() throws Exception {
        File exportPathDir = null;
        
        try {
            /* eindeutigen Namen über eine temporäre Datei erzeugen und als Verzeichnis anlegen */
            exportPathDir = File.createTempFile("BTF", null);
            exportPathDir.delete();
            exportPathDir = new File(exportPathDir.getAbsolutePath());
            exportPathDir.mkdirs();
            String exportPath = exportPathDir.toString();
            
            // The zip is built only after the dump has finished, so a failing dump leaves no zip
            // file behind.
            DBDump.executeExport(sql, exportPath, null, null, true, true, Level.SEVERE);
            
            FileZipper fz = new FileZipper(exportPathDir.getAbsolutePath(), file.getAbsolutePath());
            fz.run();
        }
        finally {
            if (exportPathDir!=null)
                B2Utils.deleteDir(exportPathDir);
        }
    }

    private void doImport() throws Exception {
        File importPathDir = null;
        
        try {
            /* eindeutigen Namen über eine temporäre Datei erzeugen und als Verzeichnis anlegen */
            importPathDir = File.createTempFile("BTF", null);
            importPathDir.delete();
            importPathDir = new File(importPathDir.getAbsolutePath());
            importPathDir.mkdirs();

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
                byte[] buf = new byte[65536];
                ZipEntry entry;
                for (entry=zis.getNextEntry(); entry!=null; entry=zis.getNextEntry()) {
                    // Only .xml, .sql and .dat entries are extracted, which includes the
                    // .metadata.xml read below. Every other entry is skipped unread.
                    if (!entry.getName().endsWith(".xml")
                    &&   !entry.getName().endsWith(".sql")
                    &&   !entry.getName().endsWith(".dat"))
                        continue;
                    
                    // Only the last name element is kept. Entries from subfolders therefore all
                    // land flat in the temporary directory, and a later entry overwrites an
                    // earlier one with the same file name.
                    File f = new File(entry.getName());
                    try (FileOutputStream fos = new FileOutputStream(importPathDir.getAbsoluteFile()+"/"+f.getName())) {
                        int n;
                        for (n=zis.read(buf); n>=0; n=zis.read(buf)) {
                            fos.write(buf, 0, n);
                        }
                        fos.flush();
                    }
                }
            }
            catch (ZipException ze) {
                // An encrypted archive aborts with a readable message. Any other ZipException aborts
                // the import before any table is touched.
                if (ze.getMessage()!=null && ze.getMessage().startsWith("encrypted"))
                    throw new RuntimeException("Die Datei ist verschlüsselt.");
                throw ze;
            }

            // The create statements are built for the target database type from the exported
            // metadata. The map keys serve as the table names for dropping.
            Map<String, String> tableCreateStatements = DBDump.createCreateTableStatementsFromMetadata(sql.getDataBaseType(), importPathDir.getAbsoluteFile().toString()+"/.metadata.xml");
            // Views are dropped before the tables are dropped and recreated.
            DBDump.dropViewsFromMetadata(sql, importPathDir.getAbsoluteFile().toString()+"/.metadata.xml");

            for (String tableInfoName : tableCreateStatements.keySet()) {
                // A failing drop, such as one for a table that does not exist yet, is only logged,
                // so importing into an empty database works. A failing create below aborts the
                // import.
                try {
                    sql.executeUpdate("drop table "+tableInfoName, null);
                }
                catch (Exception e) {
                    B2Protocol.getInstance().severe(e.getMessage());
                }
            }
            for (String tableCreateStatement : tableCreateStatements.values()) {
                sql.executeUpdate(tableCreateStatement, null);
            }
            DBDump.executeImport(sql, importPathDir.getAbsoluteFile().toString(), null, true, false, true, Level.SEVERE);
        }
        finally {
            if (importPathDir!=null)
                B2Utils.deleteDir(importPathDir);
        }
    }

    public void run() {
        B2Protocol.getInstance().startTimer(Level.SEVERE, "DatabaseZipper "+modus+" "+sql.getDataBaseType()+" "+file);
        try {
            if (modus.equalsIgnoreCase("EXPORT"))
                doExport();
            else if (modus.equalsIgnoreCase("IMPORT"))
                doImport();
        }
        catch (Exception e) {
            // Errors are logged and swallowed here, so a caller of run, including main, sees no
            // failure.
            B2Protocol.getInstance().error(e);
        }
        finally {
            B2Protocol.getInstance().stopTimer(Level.SEVERE, "DatabaseZipper "+modus+" "+sql.getDataBaseType()+" "+file);
        }
    }

    public static void printUsage() {
        B2Protocol.getInstance().severe("Usage:");
        B2Protocol.getInstance().severe("DatabaseZipper <IMPORT|EXPORT> <Connection-String> <ZIP-File>");
        B2Protocol.getInstance().severe("");
        B2Protocol.getInstance().severe("Example:");
        B2Protocol.getInstance().severe("DatabaseZipper EXPORT MySql://localhost:3306?user=root&password=secret database.zip");
    }
}
