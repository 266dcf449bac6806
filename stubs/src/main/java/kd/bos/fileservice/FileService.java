// Stand-in for the host platform's FileService: files by relative path in the stand-in's local file store.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.LocalFiles;

public class FileService {
    /** Stores the file under its path; returns the path. */
    public String upload(FileItem item) {
        LocalFiles.write(LocalFiles.attachment(item.getPath()), item.getInputStream());
        return item.getPath();
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(LocalFiles.attachment(path).toPath(), out);
        } catch (IOException e) {
            throw new IllegalStateException("file not found: " + path, e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(LocalFiles.attachment(path));
        } catch (IOException e) {
            throw new IllegalStateException("file not found: " + path, e);
        }
    }
}
