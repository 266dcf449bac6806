// Stand-in for the host platform's AppCache: one in-memory cache per app (emptied on a stand-in reset).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> APPS = new ConcurrentHashMap<>();

    static {
        standin.Host.onReset(APPS::clear);
    }

    public static IAppCache get(String appId) {
        Map<String, Object> map = APPS.computeIfAbsent(String.valueOf(appId), k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            public void put(String key, Object value) {
                map.put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}
