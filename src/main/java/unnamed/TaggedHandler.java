package unnamed;

/**
 * A handler of a kind (LabelHolder.DEFAULT_INSTANCE is kind 4).
 */
public final class TaggedHandler {
    public final byte kind;

    public TaggedHandler(byte kind) {
        this.kind = kind;
    }
}
