// Stand-in for the host platform's ZipFile: a zip archive on disk that files are added to (java.util.zip).
package kd.bos.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.zip.exception.ZipException;

public class ZipFile {
    private final File file;
    private final List<File> files = new ArrayList<>();

    public ZipFile(String path) {
        this.file = new File(path);
    }

    /** Adds a file under its name (the archive is written again with every file so far). */
    public void addFile(File add) throws ZipException {
        files.add(add);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (File f : files) {
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new ZipException(e.getMessage(), e);
        }
    }

    public File getFile() {
        return file;
    }
}
