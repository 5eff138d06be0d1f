/*
 * Holds a Throwable as a future's failure; class loading builds one instance with a fixed message.
 */
package unnamed;

public final class FutureFailure {
    public final Throwable cause;

    static {
        new FutureFailure(new FailureThrowable("Failure occurred while trying to finish a future.", (byte) 0));
    }

    public FutureFailure(Throwable cause) {
        this.cause = cause;
    }
}
