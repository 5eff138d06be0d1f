/*
 * Holds a chunk's fixed index and default flag, plus a sequence number that stays writable after
 * construction.
 */
package unnamed;

public final class ChunkInfo {
    public final boolean isDefault;
    public final int index;
    public int sequence;

    public ChunkInfo(int index, int sequence, boolean isDefault) {
        this.index = index;
        this.isDefault = isDefault;
        this.sequence = sequence;
    }
}
