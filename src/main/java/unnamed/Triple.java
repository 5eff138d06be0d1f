/*
 * Immutable holder of an index, a count and flags narrowed to a byte.
 */
package unnamed;

public final class Triple {
    public final int index;
    public final byte flags;
    public final int count;

    public Triple(int index, int flags, int count) {
        this.index = index;
        // Only the low 8 bits are kept. For example, 256 becomes 0 and 255 becomes -1.
        this.flags = (byte) flags;
        this.count = count;
    }
}
