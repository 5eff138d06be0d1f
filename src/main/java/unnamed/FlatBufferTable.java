/*
 * Base for FlatBuffers table readers. Subclasses fill in buffer, the vtable offset and
 * vtableLength. getVtableShort then reads 16-bit vtable slots, treating slots past the vtable's
 * end as 0.
 */
package unnamed;

import androidx.emoji2.text.flatbuffer.Utf8;

import java.nio.ByteBuffer;

public abstract class FlatBufferTable {
    public int position;
    public ByteBuffer buffer;
    public int offset;
    public int vtableLength;

    public FlatBufferTable() {
        // Creates the shared UTF-8 codec on first use.
        Utf8.getDefault();
    }

    /**
     * Example: with vtableLength 8, offset 4 reads the short at offset + 4, while offset 10
     * returns 0, meaning the field is absent.
     */
    public final int getVtableShort(int vtableOffset) {
        int length = this.vtableLength;
        return vtableOffset < length ? this.buffer.getShort(this.offset + vtableOffset) : 0;
    }
}
