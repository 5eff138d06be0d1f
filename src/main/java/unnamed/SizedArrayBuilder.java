/*
 * Only forwards the given size to ArrayBuilderBase's constructor.
 */
package unnamed;

public final class SizedArrayBuilder extends ArrayBuilderBase {
    public SizedArrayBuilder(int size) {
        super(size);
    }
}
