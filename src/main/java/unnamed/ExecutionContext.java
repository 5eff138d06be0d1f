package unnamed;

/**
 * An execution context of a kind (TimeCursor.CONTEXT is kind 5).
 */
public final class ExecutionContext {
    public final byte kind;

    public ExecutionContext(byte kind) {
        this.kind = kind;
    }
}
