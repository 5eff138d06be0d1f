/*
 * Bundles a DiskLruCache with a name, an offset and an array of okio sources; closing the group
 * closes every source in that array.
 */
package unnamed;

import java.io.Closeable;

import okhttp3.internal.Util;
import okhttp3.internal.cache.DiskLruCache;
import okio.Source;

public final class HandleGroup implements Closeable {
    public final DiskLruCache connection;
    public final String name;
    public final long offset;
    public final Source[] handles;

    public HandleGroup(
            DiskLruCache connection, String name, long offset, Source[] handles) {
        this.connection = connection;
        this.name = name;
        this.offset = offset;
        this.handles = handles;
    }

    @Override
    public final void close() {
        // closeQuietly swallows any exception, so one failing source does not stop the rest from
        // being closed.
        for (Source element : this.handles) Util.closeQuietly(element);
    }
}
