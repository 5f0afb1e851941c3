// Stand-in for the host platform's API (kd.bos.entity.cache): one in-memory map per app id and account.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one in-process map per account and app id, created on first use; entries stay until
 * removed.
 */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(CacheKeyUtil.getAcctId() + "/" + appId, k -> new MapCache());
    }

    private static class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
