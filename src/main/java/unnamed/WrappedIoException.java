/*
 * Lets any Throwable travel as the cause of an IOException.
 */
package unnamed;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(final Throwable t) {
        super(t);
    }
}
