/*
 * Predicate over small int codes, with three preset modes.
 */
package unnamed;

public final class FilterMode {
    public static final FilterMode ONLY_2;
    public final byte value;
    public static final FilterMode NONE = new FilterMode((byte) 0);
    public static final FilterMode EXCLUDE_3_AND_5 = new FilterMode((byte) 1);

    static {
        ONLY_2 = new FilterMode((byte) 2);
    }

    public FilterMode(byte b) {
        this.value = b;
    }

    public final boolean accepts(int i) {
        // Value 0 rejects everything, 1 rejects only 3 and 5, and any other value accepts only 2;
        // for example, accepts(4) is true for EXCLUDE_3_AND_5 and false for ONLY_2.
        switch (this.value) {
            case 0:
                return false;
            case 1:
                return (i == 3 || i == 5) ? false : true;
            default:
                return i == 2;
        }
    }
}
