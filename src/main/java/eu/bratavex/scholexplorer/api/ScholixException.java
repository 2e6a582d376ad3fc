/*
 * Unchecked, so callers need no throws clause; the pool wraps its borrow and return errors in it,
 * keeping the cause.
 */
package eu.bratavex.scholexplorer.api;

public class ScholixException extends RuntimeException {

    public ScholixException(String message) {
        super(message);
    }

    public ScholixException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScholixException(Throwable cause) {
        super(cause);
    }
}
