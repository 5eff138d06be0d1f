/*
 * Checked exception for a failed audio write, keeping the raw write result code and whether the
 * failure can be recovered from.
 */
package unnamed;

public final class AudioWriteException extends Exception {
    public final boolean recoverable;
    public final int writeResult;

    public AudioWriteException(int writeResult, boolean recoverable) {
        super(StringFormat2.join(writeResult, "AudioOutput write failed: "));
        this.recoverable = recoverable;
        this.writeResult = writeResult;
    }
}
