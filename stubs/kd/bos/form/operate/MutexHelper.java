// Stand-in for the host platform's API (kd.bos.form.operate): operation locks kept by DataMutex, one holder (user) per key.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {

    public static boolean require(String entityKey, Object id, String operationKey, boolean isStrict,
            StringBuilder errMsg) {
        if (DataMutex.require(entityKey, String.valueOf(id), operationKey)) {
            return true;
        }
        errMsg.append(entityKey).append(' ').append(id).append(' ').append(operationKey).append(" is locked");
        return false;
    }

    public static boolean enableReentrant(String entityKey, Object id, String operationKey) {
        return DataMutex.isFreeForMe(entityKey, String.valueOf(id), operationKey);
    }

    public static boolean release(String entityKey, String operationKey, String id) {
        return DataMutex.free(entityKey, id, operationKey);
    }
}
