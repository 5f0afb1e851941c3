// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
