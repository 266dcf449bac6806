// Stand-in for the host platform's FileService: attachment files on local disk (standin.Files), by path.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import standin.Files;

public class FileService {
    /** Stores the file; returns its path, which is its url. */
    public String upload(FileItem item) {
        return Files.saveAttachment(item.getPath(), item.getInputStream());
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(Files.attachment(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(path)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
