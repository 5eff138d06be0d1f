package unnamed;

import java.nio.ByteBuffer;

public abstract class FlatBufferTable {
    public int position;
    public ByteBuffer buffer;
    public int offset;
    public int vtableLength;

    public FlatBufferTable() {
        if (CodecHolder.instance == null) {
            CodecHolder.instance = new CodecHolder((byte) 22);
        }
    }

    /**
     * Offsets at or past vtableLength belong to fields absent from this table, so 0 is returned
     * without reading.
     */
    public final int getVtableShort(int vtableOffset) {
        int length = this.vtableLength;
        return vtableOffset < length ? this.buffer.getShort(this.offset + vtableOffset) : 0;
    }
}
