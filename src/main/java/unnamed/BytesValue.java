/*
 * Serializable holder for a byte array whose equality ignores the bytes it holds.
 */
package unnamed;

import java.io.Serializable;

public final class BytesValue implements Serializable {
    public byte[] data;

    public static final SharedValue DEFAULT_VALUE = SharedValue.DEFAULT;

    @Override
    public final String toString() {
        return " ";
    }

    @Override
    public final int hashCode() {
        return 32;
    }

    /**
     * Any two BytesValue objects are equal whatever data contains, so hashCode returns one
     * constant for all of them to stay consistent.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null) {
            return false;
        } else {
            if (other.getClass() == BytesValue.class) {
                BytesValue that = ((BytesValue) other);
                return true;
            } else {
                return false;
            }
        }
    }
}
