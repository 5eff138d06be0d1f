/*
 * Throwable with a byte tag whose fillInStackTrace returns the instance without recording a stack,
 * so building one skips the stack walk.
 */
package unnamed;

public final class LightweightException extends Throwable {

    public final byte kind;

    public LightweightException(final String message, final byte kind)
    {
        super(message);
        this.kind = kind;
    }

    @Override
    public final Throwable fillInStackTrace()
    {
        // Both branches do the same thing, whatever kind holds.
        switch (kind)
        {
            case 0: {
                synchronized (this)
                {
                    return this;
                }
            }
            
            default: {
                synchronized (this)
                {
                    return this;
                }
            }
        }
    }
}
