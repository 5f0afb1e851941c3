// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

public class AlgoX {
	public static JobSession createSession(String name) {
		return new JobSession(name);
	}
}
