/*
 * Loosely typed session record that toSnapshot turns into an HttpResponse2 and releaseBuffer uses
 * to return a byte array to its pool; both rely on pool holding a BufferPool and the map fields
 * holding HashMaps.
 */
package unnamed;

import java.io.Serializable;
import java.util.HashMap;

public final class SessionState {
    public int count;
    public Cloneable owner;
    public Serializable attributes;
    public Object tags;
    public Object extras;
    public Object extraMap;
    public Object pool;
    public boolean enabled;
    public byte[] buffer;
    public Serializable key;

    /**
     * The fresh HashMaps are replaced at once by the casts below, so the snapshot shares this
     * object's maps and buffer instead of copying them, and a field of another type throws
     * ClassCastException.
     */
    public final HttpResponse2 toSnapshot() {
        HttpResponse2 snapshot = new HttpResponse2();
        snapshot.tags = new HashMap();
        snapshot.pool = new HashMap();
        snapshot.attributes = new HashMap();
        snapshot.extras = new HashMap();
        snapshot.extraMap = new HashMap();
        snapshot.enabled = this.enabled;
        snapshot.count = this.count;
        snapshot.key = (String) this.key;
        snapshot.tags = (HashMap) this.tags;
        snapshot.pool = (HashMap) this.pool;
        snapshot.attributes = (HashMap) this.attributes;
        snapshot.extras = (HashMap) this.extras;
        snapshot.extraMap = (HashMap) this.extraMap;
        snapshot.buffer = this.buffer;
        snapshot.owner = (DownloadTask) this.owner;
        return snapshot;
    }

    public final void releaseBuffer(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        byte[] current = this.buffer;
        // A different array shorter than the held one is refused with a warning; the same array,
        // or any array at least as long, is accepted.
        if (buffer != current && buffer.length < current.length) {
            Platform.warn("Trying to release buffer smaller than original");
            return;
        }
        // The held reference is dropped before the array goes into slot 0 of the pool's buffer
        // list.
        this.buffer = null;
        ((BufferPool)this.pool).buffers.set(0, buffer);
    }
}
