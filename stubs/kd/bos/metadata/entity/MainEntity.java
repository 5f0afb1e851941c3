// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.entity;

/** The design-time description of an entity's header. */
public class MainEntity {
}
