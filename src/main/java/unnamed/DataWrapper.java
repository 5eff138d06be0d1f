/*
 * Holds the WrapperSource given at construction; the final field never changes afterwards.
 */
package unnamed;

/**
 * Wraps a WrapperSource.
 */
public abstract class DataWrapper {
    public final WrapperSource source;

    public DataWrapper(WrapperSource source) {
        this.source = source;
    }
}
