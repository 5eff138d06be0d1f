/*
 * IOException that carries an integer error code next to the usual message and cause, with
 * constructors for cause only, message and cause, or the code alone.
 */
package unnamed;

import java.io.IOException;

public class ErrorCodeIOException extends IOException {
    public final int errorCode;

    public ErrorCodeIOException(Exception cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeIOException(String message, Exception cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeIOException(int errorCode) {
        this.errorCode = errorCode;
    }
}
