// Stand-in for the host platform's API (kd.bos.exception): only the members this library calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
