/*
 * An exception that carries a cause and a retryable flag fixed at construction.
 */
package unnamed;

public final class ProbeException extends Exception {
    public final boolean retryable;

    public ProbeException(String message, boolean retryable, Exception cause) {
        super(message, cause);
        this.retryable = retryable;
    }
}
