// Stand-in for the host platform's API (kd.bos.entity.cache): an app's cache, only the members this library calls.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
