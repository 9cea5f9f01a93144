/*
 * Unpacks a zip stream into a directory, made absolute up front, entry by entry, and refuses any
 * entry whose canonical path falls outside it. Any IOException, including that refusal, ends the
 * run as a RuntimeException, and files written before it stay.
 */
package de.ixnovo.Basics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip stream below a directory, keeping the paths of the entries.
 * The stream is closed at the end.
 */
public class FileUnzipper implements Runnable {

    private final InputStream in;
    private final String destDir;

    public FileUnzipper(InputStream in, String destDir) {
        this.in = in;
        this.destDir = destDir;
    }

    @Override
    public void run() {
        File dest = new File(destDir).getAbsoluteFile();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(dest, entry.getName());
                // An entry name such as "../x" resolves above dest and stops the whole extraction.
                if (!f.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath())) {
                    throw new IOException("Eintrag liegt außerhalb des Zielverzeichnisses: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // A file entry may arrive with no entry for its directory, so the parents are
                // created here.
                f.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(f)) {
                    // Copies only the current entry, because the zip stream reports end at the
                    // entry boundary.
                    zis.transferTo(os);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Zip-Datei kann nicht entpackt werden: " + e.getMessage(), e);
        }
    }
}
