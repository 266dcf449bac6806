// The stand-in's local files: temporary files behind temp-cache URLs and the attachment file service's files,
// under one directory per run (java.io.tmpdir/dmw-standin-*).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalFiles {
    public static final String TEMP_URL = "tempfile/download.do?configKey=standin&id=";
    private static final Map<String, File> TEMP = new ConcurrentHashMap<>();
    private static volatile Path root;

    private LocalFiles() {
    }

    /** The run's directory for files. */
    public static synchronized Path root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("dmw-standin-");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root;
    }

    /** Keeps a stream as a temporary file; returns its URL. */
    public static String saveTemp(String name, InputStream in) {
        String id = UUID.randomUUID().toString();
        File file = root().resolve("temp").resolve(id).resolve(new File(name).getName()).toFile();
        write(file, in);
        TEMP.put(id, file);
        return TEMP_URL + id;
    }

    /** The temporary file of a URL, or null. */
    public static File temp(String url) {
        int at = url == null ? -1 : url.indexOf("id=");
        return at < 0 ? null : TEMP.get(url.substring(at + 3).split("&")[0]);
    }

    /** A file of the attachment store by its relative path (no way out of the store). */
    public static File attachment(String path) {
        if (path == null || path.replace('\\', '/').contains("../")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        return root().resolve("attachments").resolve(path.replaceFirst("^[/\\\\]+", "")).toFile();
    }

    public static void write(File file, InputStream in) {
        try {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
