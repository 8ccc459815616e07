/*
 * Exception that carries a message, or wraps another throwable and exposes it through getCause.
 */
package app.error;

public class WrappedException extends Exception {

    private Throwable cause;

    public WrappedException(String msg) {
        super(msg);
    }

    public WrappedException(Throwable ex) {
        super(ex.getMessage());
        cause = ex;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
