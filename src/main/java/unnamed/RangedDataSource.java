/*
 * Wraps an upstream DataSource. When enabled, it splits large httpMethod 1 requests to hosts
 * ending in .googlevideo.com into consecutive upstream opens of at most 8 MiB each. rangeStart is
 * the next absolute byte, rangeEnd is the absolute end or -1 while unknown, and requestEnd is the
 * end of the chunk now open. read advances rangeStart and calls reopenWithRange when a chunk is
 * used up; all other requests pass straight through. Every read first waits for the shared
 * throttle deadline and adds its bytes to a shared counter.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class RangedDataSource implements DataSource {
    public static final AtomicLong globalBytesRead = new AtomicLong();
    /**
     * Static and volatile, and compared with SystemClock.elapsedRealtime; reads in every instance
     * wait while this deadline lies ahead.
     */
    public static volatile long throttleDeadlineMs = 0L;
    public final DataSource upstream;
    public final boolean isGoogleVideoLimited;
    public long rangeStart;
    public long rangeEnd;
    public long requestEnd;
    public DataSpec openedSpec;
    public Uri redirectedUri;

    public RangedDataSource(DataSource upstream, boolean isGoogleVideoLimited) {
        this.upstream = upstream;
        this.isGoogleVideoLimited = isGoogleVideoLimited;
    }

    // Opens the next chunk of the range, at most 8 MiB long
    public final void reopenWithRange() throws UnsupportedEncodingException, BitstreamException, ErrorCodeIOException {
        DataSpec spec = this.openedSpec;
        long position = this.rangeStart;
        // Chunks are 8 MiB, and with a known end the last one is shorter: rangeStart 16777216 and
        // rangeEnd 20971520 give 4194304.
        long chunkLength = 8388608L;
        if (this.rangeEnd != -1L) {
            chunkLength = Math.min(8388608L, this.rangeEnd - this.rangeStart);
        }

        DataSpecBuilder builder = new DataSpecBuilder();
        builder.uri = spec.uri;
        builder.httpMethod = spec.httpMethod;
        builder.httpBody = spec.httpBody;
        builder.headers = spec.headers;
        builder.position = spec.position;
        builder.length = spec.length;
        builder.flags = spec.flags;
        // The position and length copied from the original spec are overwritten with the current
        // chunk's.
        builder.position = position;
        builder.length = chunkLength;
        // Later chunks go straight to the URI that the first open resolved to.
        if (this.redirectedUri != null) {
            builder.uri = this.redirectedUri;
        }

        Assertions.checkNotNull("The uri must be set.", builder.uri);
        DataSpec newSpec = new DataSpec(builder.uri, builder.httpMethod, builder.httpBody, builder.headers, builder.position, builder.length, builder.flags);
        DataSource source = this.upstream;
        source.open(newSpec);
        this.requestEnd = this.rangeStart + chunkLength;
        if (this.redirectedUri == null) {
            this.redirectedUri = source.getUri();
        }

        // While the end is still unknown, the first Content-Range value is parsed, and the result
        // is kept only if it isn't -1.
        if (this.rangeEnd == -1L) {
            List value = (List) source.getResponseHeaders().get("Content-Range");
            long totalEnd = -1L;
            if (value != null && !value.isEmpty()) {
                totalEnd = ContentRangeParser.parse((String) value.get(0));
            }

            if (totalEnd != -1L) {
                this.rangeEnd = totalEnd;
            }
        }
    }

    @Override
    public final void close() throws SourceClosedException, UnrecognizedFormatException, IllegalStateFailure, EmptyStreamException, ConnectionException {
        // Clearing both fields makes a later open start with no chunking state.
        this.openedSpec = null;
        this.redirectedUri = null;
        this.upstream.close();
    }

    @Override
    public final long open(DataSpec dataSpec) throws UnsupportedEncodingException, BitstreamException, ErrorCodeIOException {
        // Reset first, so a request that isn't chunked reads in pass-through mode.
        this.openedSpec = null;
        this.redirectedUri = null;
        if (this.isGoogleVideoLimited) {
            Uri uri = dataSpec.uri;
            long position = dataSpec.position;
            String host;
            if (uri != null) {
                host = uri.getHost();
            } else {
                host = null;
            }

            if (host != null && host.endsWith(".googlevideo.com") && dataSpec.httpMethod == 1) {
                long length = dataSpec.length;
                // Only lengths that are unknown or above 8 MiB get chunked; for example, position
                // 0 with length 20971520 sets rangeEnd to 20971520 and returns 20971520 after the
                // first 8 MiB open.
                if (length == -1L || length > 8388608L) {
                    this.openedSpec = dataSpec;
                    this.rangeStart = position;
                    length = -1L;
                    if (dataSpec.length != -1L) {
                        length = dataSpec.length + position;
                    }

                    this.rangeEnd = length;
                    this.reopenWithRange();
                    if (this.rangeEnd == -1L) {
                        length = -1L;
                    } else {
                        length = this.rangeEnd - position;
                    }

                    return length;
                }
            }
        }

        return this.upstream.open(dataSpec);
    }

    @Override
    public final Uri getUri() {
        // Prefers the URI resolved by the first chunked open.
        return this.redirectedUri != null ? this.redirectedUri : this.upstream.getUri();
    }

    @Override
    public final Map getResponseHeaders() {
        return this.upstream.getResponseHeaders();
    }

    @Override
    public final void addTransferListener(TransferListener listener) {
        this.upstream.addTransferListener(listener);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        long waitMs;
        // Sleeps in steps of at most 20 ms; on interrupt, the flag is restored before
        // InterruptedIOException is thrown.
        while ((waitMs = throttleDeadlineMs - SystemClock.elapsedRealtime()) > 0L) {
            try {
                Thread.sleep(Math.min(waitMs, 20L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        int result;
        if (this.openedSpec == null) {
            result = this.upstream.read(buffer, offset, length);
            if (result > 0) {
                globalBytesRead.addAndGet((long)result);
            }

            return result;
        } else if (length == 0) {
            return 0;
        } else {
            while (this.rangeEnd == -1L || this.rangeStart < this.rangeEnd) {
                result = this.upstream.read(buffer, offset, length);
                if (result > 0) {
                    globalBytesRead.addAndGet((long)result);
                }

                if (result != -1) {
                    this.rangeStart += (long)result;
                    return result;
                }

                this.upstream.close();
                // A chunk that ended before requestEnd means the resource is shorter than asked,
                // so rangeEnd is pinned there and the whole read ends.
                if (this.rangeStart < this.requestEnd) {
                    this.rangeEnd = this.rangeStart;
                    return -1;
                }

                try {
                    this.reopenWithRange();
                } catch (IOException e) {
                    // With the total length unknown, a failed reopen whose cause chain holds an
                    // ErrorCodeIOException with code 2008 is taken as end of data; any other
                    // failure propagates.
                    if (this.rangeEnd == -1L) {
                        for(Throwable cause = e; cause != null; cause = cause.getCause()) {
                            if (cause instanceof ErrorCodeIOException && ((ErrorCodeIOException)cause).errorCode == 2008) {
                                this.upstream.close();
                                this.rangeEnd = this.rangeStart;
                                return -1;
                            }
                        }
                    }

                    throw e;
                }
            }

            return -1;
        }
    }
}
