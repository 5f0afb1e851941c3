// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT
}
