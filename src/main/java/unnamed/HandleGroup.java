package unnamed;

import java.io.Closeable;

/**
 * Closing the group closes only the handles; the connection is left open.
 */
public final class HandleGroup implements Closeable {
    public final HandleOwner connection;
    public final String name;
    public final long offset;
    public final StreamHandle[] handles;

    public HandleGroup(
            HandleOwner connection, String name, long offset, StreamHandle[] handles) {
        this.connection = connection;
        this.name = name;
        this.offset = offset;
        this.handles = handles;
    }

    @Override
    public final void close() {
        // Every handle is passed to closeQuietly in array order, so a null handles array fails
        // here.
        for (StreamHandle element : this.handles) CertificateUtils.closeQuietly(element);
    }
}
