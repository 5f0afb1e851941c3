// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
