// Stand-in for the host platform's API (kd.bos.cache): an in-memory map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** What the services filling this cache call. */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** What the services clearing this cache call. */
    public void remove(String key) {
        values.remove(key);
    }
}
