package unnamed;

/**
 * The cause a failed future holds when it has no other.
 */
public final class FailureThrowable extends Throwable {
    public final byte kind;

    public FailureThrowable(String message, byte kind) {
        super(message);
        this.kind = kind;
    }
}
