// Stand-in for the host platform's CacheFactory: the temp file cache (local files) and shared cache regions
// (in memory, emptied on a stand-in reset).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import standin.LocalFiles;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    static {
        standin.Host.onReset(REGIONS::clear);
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new LocalTempFileCache();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Map<String, String> map = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new DistributeSessionlessCache() {
            public void put(String key, String value) {
                map.put(key, value);
            }

            public String get(String key) {
                return map.get(key);
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }

    private static final class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {
        /**
         * timeoutSeconds is ignored in this stub, so a saved file never expires, unlike the
         * platform's temp file cache, which drops it after that many seconds.
         */
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            return LocalFiles.saveTemp(name, in);
        }

        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            return LocalFiles.saveTemp(name, new ByteArrayInputStream(data));
        }

        public InputStream getInputStream(String url) {
            File file = LocalFiles.temp(url);
            try {
                return file == null ? null : new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        public Content getContentByUrl(String url) {
            File file = LocalFiles.temp(url);
            return file == null ? null : new Content(file.getName(), file.length(), getInputStream(url));
        }
    }
}
