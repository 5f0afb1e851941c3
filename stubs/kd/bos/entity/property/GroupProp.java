// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity.property;

/** A reference to a group of a grouped entity. */
public class GroupProp extends BasedataProp {
    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
