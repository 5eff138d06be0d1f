/*
 * Caps reads from the wrapped source at the count held in remaining, which a caller sets after
 * construction. read hands out up to 8192 bytes per call and calls complete(true, null) when the
 * last expected byte arrives. If the upstream ends early, it calls complete(false, exception) and
 * throws that exception. close calls CertificateUtils.discard on leftover bytes and reports
 * complete(false, null) when that returns false or throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class LimitedSource extends ForwardingSource {
    public long remaining;

    public LimitedSource(Source source) {
        super(source);
    }

    @Override
    public final long read(long byteCount, Buffer2 buffer) {
        try {
            if (closed) {
                TaskDispatcher.throwIllegalState("closed");
                return 0L;
            }

            // If remaining is left at its default of zero, the first read already reports end of
            // stream.
            if (remaining == 0L) {
                return -1L;
            }

            // Each call asks the upstream for at most 8192 bytes
            byteCount = super.read(Math.min(Math.min(remaining, byteCount), 8192L), buffer);
            if (byteCount == -1L) {
                ProtocolException exception = new ProtocolException("unexpected end of stream");
                this.complete(false, exception);
                throw exception;
            }

            // Example: remaining 10000 and byteCount 65536 ask the upstream for 8192, and a full
            // read leaves 1808 for the next call.
            remaining -= byteCount;
            if (remaining == 0L) {
                this.complete(true, (IOException) null);
                return byteCount;
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }

        return byteCount;
    }

    @Override
    public final void close() {
        if (!closed) {
            if (remaining != 0L) {
                boolean discarded;
                try {
                    // Lets the IOException handler compile even though the call declares none
                    if (false) {
                        throw (IOException) null;
                    }
                    discarded = CertificateUtils.discard(this, 100);
                } catch (IOException e) {
                    discarded = false;
                }

                if (!discarded) {
                    complete(false, (IOException) null);
                }
            }

            // Set last, so a second close does nothing.
            closed = true;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
