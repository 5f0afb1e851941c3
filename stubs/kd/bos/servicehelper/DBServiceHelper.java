// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper;

import kd.bos.stub.MemoryStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }
}
