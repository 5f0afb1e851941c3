// Stand-in for the host platform's API (kd.bos.context): only passed around by this library.
package kd.bos.context;

public class OperationContext {
}
