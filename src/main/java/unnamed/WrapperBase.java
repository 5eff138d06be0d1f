package unnamed;

/**
 * A binder-side wrapper known by its interface descriptor and kind.
 */
public abstract class WrapperBase {
    public final String descriptor;
    public final byte kind;

    public WrapperBase(String descriptor, byte kind) {
        this.descriptor = descriptor;
        this.kind = kind;
    }
}
