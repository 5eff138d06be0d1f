package unnamed;

/**
 * A builder of an array of a given size.
 */
public abstract class ArrayBuilderBase {
    public final int size;

    public ArrayBuilderBase(int size) {
        this.size = size;
    }
}
