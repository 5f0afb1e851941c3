// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

/** An object an operation works on (the library only uses it as a key). */
public class ExtendedDataEntity {
}
