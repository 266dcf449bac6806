// Stand-in for the host platform's TempFileCache: files kept for a while behind a download URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    InputStream getInputStream(String url);
}
