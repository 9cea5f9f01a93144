package de.ixnovo.Basics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory. Each file becomes the entry &lt;name of srcDir&gt;/&lt;path below srcDir&gt;,
 * e.g. the zip of ".../DB" holds "DB/database.db". An extra file, if given, is written first
 * (so a reader finds it at once) and not a second time by the directory walk.
 */
public class FileZipper implements Runnable {

    private final String srcDir;
    private final String zipFile;
    private final String firstFile;
    private final OutputStream out;

    public FileZipper(String srcDir, String zipFile) {
        this(srcDir, zipFile, null);
    }

    public FileZipper(String srcDir, String zipFile, String firstFile) {
        this.srcDir = srcDir;
        this.zipFile = zipFile;
        this.firstFile = firstFile;
        this.out = null;
    }

    /** zips into the stream, which is closed at the end */
    public FileZipper(String srcDir, OutputStream out) {
        this.srcDir = srcDir;
        this.zipFile = null;
        this.firstFile = null;
        this.out = out;
    }

    @Override
    public void run() {
        File src = new File(srcDir).getAbsoluteFile();
        File first = firstFile != null ? new File(firstFile).getAbsoluteFile() : null;
        try (ZipOutputStream zos = new ZipOutputStream(out != null ? out : new FileOutputStream(zipFile))) {
            if (first != null)
                addFile(zos, first, entryName(src, first));
            addDir(zos, src, src, first);
        } catch (IOException e) {
            throw new RuntimeException("Zip-Datei kann nicht geschrieben werden: " + e.getMessage(), e);
        }
    }

    private String entryName(File root, File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        if (rel.startsWith(".."))
            rel = f.getName();
        return root.getName() + "/" + rel;
    }

    private void addDir(ZipOutputStream zos, File root, File dir, File skip) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("Verzeichnis " + dir + " kann nicht gelesen werden.");
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory())
                addDir(zos, root, f, skip);
            else if (!f.equals(skip))
                addFile(zos, f, entryName(root, f));
        }
    }

    private void addFile(ZipOutputStream zos, File f, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(f.lastModified());
        zos.putNextEntry(entry);
        Files.copy(f.toPath(), zos);
        zos.closeEntry();
    }
}
