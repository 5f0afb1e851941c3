// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity.property;

/** The reference of a tree entity to its parent record (same entity); long numbers join by the delimiter. */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
