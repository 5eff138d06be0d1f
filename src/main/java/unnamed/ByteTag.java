package unnamed;

/**
 * A tag of a type, built from a byte value.
 */
public abstract class ByteTag {
    public final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    public abstract int getType();
}
