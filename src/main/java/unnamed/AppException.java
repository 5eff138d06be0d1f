/*
 * Checked exception that carries an optional message and an optional underlying cause.
 */
package unnamed;

public final class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
