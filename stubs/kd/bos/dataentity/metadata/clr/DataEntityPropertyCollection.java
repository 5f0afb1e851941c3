// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type (safe to read while another thread adds one). */
public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
