// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

public interface Collector {
	void collect(RowX row);
}
