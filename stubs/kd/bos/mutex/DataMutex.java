// Stand-in for the host platform's API (kd.bos.mutex): in-process data locks, held by the current request's user.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {

    /** entity|data id|group -> holding user id; shared with the form layer's MutexHelper. */
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String entityKey, Object dataObjId, String groupId) {
        return entityKey + "|" + dataObjId + "|" + groupId;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public static synchronized boolean require(String entityKey, Object dataObjId, String groupId) {
        String me = RequestContext.get().getUserId();
        String holder = HOLDERS.putIfAbsent(key(entityKey, dataObjId, groupId), me);
        return holder == null || holder.equals(me);
    }

    /** True when the lock is free or already held by the current user. */
    public static boolean isFreeForMe(String entityKey, Object dataObjId, String groupId) {
        String holder = HOLDERS.get(key(entityKey, dataObjId, groupId));
        return holder == null || holder.equals(RequestContext.get().getUserId());
    }

    /** Releases a lock the current user holds; false when it is not held by them. */
    public static boolean free(String entityKey, Object dataObjId, String groupId) {
        return HOLDERS.remove(key(entityKey, dataObjId, groupId), RequestContext.get().getUserId());
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        String holder = HOLDERS.get(key(entityKey, dataObjId, groupId));
        if (holder == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", holder);
        info.put("entitykey", entityKey);
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        return info;
    }
}
