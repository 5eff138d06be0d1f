/*
 * Reads one entry of a FlatBuffers-style binary table: the entry is element slot of a table vector
 * held in the owning table's metadata, and its fields are an int id and a vector of int
 * codepoints. locateTable resolves the entry's position and vtable into a cursor shared per
 * thread. codepointAt and toString call it before every read, so a cursor obtained earlier is
 * repositioned by any later call on the same thread.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class PlaylistTableAccessor {
    /**
     * Holds one BufferCursor per thread so lookups allocate nothing after the first; the same
     * object is handed out on every call from that thread.
     */
    public static final ThreadLocal threadCache = new ThreadLocal<>();

    public final ActionModeListener table;
    public final int slot;
    public volatile int hashCache = 0;

    public PlaylistTableAccessor(ActionModeListener playlistTable, int slotIndex) {
        this.table = playlistTable;
        this.slot = slotIndex;
    }

    /**
     * Vtable slot 16 holds the codepoints vector; returns 0 when the field is absent, and index is
     * not checked against the vector length.
     */
    public final int codepointAt(int index) {
        FlatTable cursor = this.locateTable();
        int offset = cursor.getVtableShort(16);
        if (offset != 0) {
            ByteBuffer buffer = cursor.buffer;
            int vectorOffset = offset + cursor.position;
            // Skip the vector length, then read the 4-byte element at index
            return buffer.getInt(buffer.getInt(vectorOffset) + vectorOffset + 4 + (index << 2));
        }
        return 0;
    }

    // Points a per-thread cursor at this entry's table inside the metadata vector.
    public final BufferCursor locateTable() {
        ThreadLocal cache = threadCache;
        BufferCursor cursor = (BufferCursor) cache.get();
        if (cursor == null) {
            cursor = new BufferCursor();
            cache.set(cursor);
        }
        FlatTable layout = (MetadataLayout) this.table.metadata;
        int offset = layout.getVtableShort(6);
        if (offset != 0) {
            int vectorOffset = offset + layout.position;
            // An element's address is the vector field position plus its stored relative offset,
            // plus 4 to skip the length, plus 4 bytes per slot; e.g. slot 2 reads at vector start
            // + 4 + 8, and the int found there is again relative to elementOffset.
            int elementOffset = layout.buffer.getInt(vectorOffset) + vectorOffset + 4 + (this.slot << 2);
            int tablePosition = layout.buffer.getInt(elementOffset) + elementOffset;
            ByteBuffer buffer = layout.buffer;
            cursor.buffer = buffer;
            if (buffer != null) {
                cursor.position = tablePosition;
                // A table begins with a signed offset back to its vtable, whose first short is the
                // vtable size in bytes.
                int vtableStart = cursor.vtableStart = tablePosition - buffer.getInt(tablePosition);
                cursor.vtableSize = cursor.buffer.getShort(vtableStart);
                return cursor;
            }
            cursor.position = 0;
            cursor.vtableStart = 0;
            cursor.vtableSize = 0;
        }
        return cursor;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(", id:");
        FlatTable cursor = locateTable();
        int idOffset = cursor.getVtableShort(4);
        int index = 0;
        // The id sits in vtable slot 4 and is printed in hex, or 0 when absent.
        builder.append(Integer.toHexString(idOffset != 0 ? cursor.buffer.getInt(idOffset + cursor.position) : 0));
        builder.append(", codepoints:");
        FlatTable vectorCursor = locateTable();
        int vectorField = vectorCursor.getVtableShort(16);
        int count;
        if (vectorField != 0) {
            int vectorOffset = vectorField + vectorCursor.position;
            int vectorStart = vectorCursor.buffer.getInt(vectorOffset) + vectorOffset;
            count = vectorCursor.buffer.getInt(vectorStart);
        } else {
            count = 0;
        }
        // Each codepointAt call re-locates the table through the shared cursor, and every
        // codepoint is followed by a space, including the last.
        for (; index < count; index++) {
            builder.append(Integer.toHexString(codepointAt(index)));
            builder.append(" ");
        }
        return builder.toString();
    }
}
