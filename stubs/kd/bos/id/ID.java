// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.id;

import kd.bos.stub.MemoryStore;

/** Ids from the store's one counter. */
public class ID {
    public static long genLongId() {
        return MemoryStore.nextId();
    }

    public static String genStringId() {
        return String.valueOf(MemoryStore.nextId());
    }
}
