// Stand-in for the host platform's DistributeSessionlessCache: a shared key-value cache region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
