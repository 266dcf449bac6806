// The stand-in's files on local disk: temporary files (the temp-file cache) and attachment files (the
// file service), under one directory per run.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public final class Files {
    /** Temp-file urls look like the host's, which the code recognizes by this part. */
    public static final String TEMP_URL = "tempfile/download.do?configKey=redis.serversConfig&id=tempfile-";
    private static final Path ROOT;

    static {
        try {
            ROOT = java.nio.file.Files.createTempDirectory("dmw-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Files() {
    }

    /** Saves a temporary file; returns its url. */
    public static String saveTemp(String name, InputStream in) {
        String id = UUID.randomUUID().toString().replace("-", "");
        copy(in, ROOT.resolve("temp").resolve(id).resolve(new File(name).getName()));
        return TEMP_URL + id;
    }

    /** The file behind a temp-file url, or null. */
    public static File temp(String url) {
        int at = url == null ? -1 : url.indexOf(TEMP_URL);
        if (at < 0) {
            return null;
        }
        File[] files = ROOT.resolve("temp").resolve(url.substring(at + TEMP_URL.length())).toFile().listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Saves an attachment file under its relative path; returns the path. */
    public static String saveAttachment(String path, InputStream in) {
        copy(in, attachment(path).toPath());
        return path;
    }

    public static File attachment(String path) {
        String rel = path.replace('\\', '/').replaceAll("^/+", "");
        if (rel.contains("../")) {
            throw new IllegalArgumentException("illegal path " + path);
        }
        return ROOT.resolve("attach").resolve(rel).toFile();
    }

    private static void copy(InputStream in, Path to) {
        try {
            java.nio.file.Files.createDirectories(to.getParent());
            java.nio.file.Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
