// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
