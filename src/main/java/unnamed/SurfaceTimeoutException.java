/*
 * Checked exception with a fixed message for a surface wait timeout.
 */
package unnamed;

public final class SurfaceTimeoutException extends Exception {
    public SurfaceTimeoutException() {
        super("decoder=<not-created> Surface not ready after 5000ms");
    }
}
