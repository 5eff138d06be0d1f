/*
 * Thin wrappers over System.arraycopy that copy the half-open range start to end of a source array
 * into a destination, starting at keyIndex.
 */
package unnamed;

public abstract class ArrayCopyUtil extends ArrayUtilBase {
    public static void copyInts(int keyIndex, int start, int end, final int[] from, final int[] to) {
        // Copies end - start elements; for example start 2 and end 5 copy three elements into
        // to[keyIndex..keyIndex+2].
        System.arraycopy(from, start, to, keyIndex, end - start);
    }

    public static void copyObjects(int keyIndex, int start, int end, final Object[] from, final Object[] to) {
        System.arraycopy(from, start, to, keyIndex, end - start);
    }

    // Bit 4 of flags means the start argument was omitted and defaults to 0
    public static void copyObjectsWithOffset(int start, int end, int flags, final Object[] from, final Object[] to) {
        // The destination index is always 0.
        copyObjects(0, (flags & 4) != 0 ? 0 : start, end, from, to);
    }
}
