/*
 * Streams inflated bytes from a buffered source into a sink: read hands the source's head segment
 * to the Inflater, writes decompressed output into the sink's writable segment, and skips source
 * bytes only once the inflater has consumed them. pendingBytes holds how many bytes were last
 * handed over, so the consumed count is pendingBytes minus getRemaining. close ends the inflater
 * and closes the source once.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflatingSource implements Source {
	public final BufferedSource source;

	public final Inflater inflater;

	public boolean closed;

	public int pendingBytes;

	public InflatingSource(BufferedSource source, Inflater inflater) {
		super();
		this.source = source;
		this.inflater = inflater;
	}

	@Override
	public final Timeout timeout() {
		return this.source.upstream.timeout();
	}

	@Override
	public final long read(long byteCount, Buffer2 sink) {
		try {
			if (!this.closed) {
				if (byteCount == 0L) {
					return 0L;
				}
				while (true) {
					Inflater inflater = this.inflater;

					boolean needsInput = inflater.needsInput();

					boolean exhaustedInput = false;

					BufferedSource source = this.source;
					if (needsInput) {
						// Releases consumed input: after handing over 100 bytes with 30 still
						// unread, 70 are skipped and pendingBytes drops to 30.
						int pendingBytes = this.pendingBytes;
						if (pendingBytes != 0) {
							int remaining = pendingBytes - inflater.getRemaining();

							this.pendingBytes -= remaining;

							source.skip(remaining);
						}

						if (inflater.getRemaining() != 0) {
							TaskDispatcher.throwIllegalState("?");

							return 0L;
						}

						// Exhaustion is only noted here; it becomes an EOFException later if the
						// inflater still wants more input.
						if (source.exhausted()) {
							exhaustedInput = true;
						} else {
							Segment head = source.buffer.head;

							int pos = head.pos;
							int length = this.pendingBytes = head.limit - pos;

							inflater.setInput((byte[]) head.data, pos, length);
						}
					}

					try {
						Segment segment = sink.writableSegment(1);

						// Output is limited to byteCount and to the room left in the 8192-byte
						// segment; a limit of 8000 leaves 192 bytes.
						int available = (int) Math.min(byteCount, (long) (8192 - segment.limit));

						int inflated = inflater.inflate((byte[]) segment.data, segment.limit, available);

						if (inflated > 0) {
							segment.limit += inflated;

							long size = sink.size;

							sink.size = size + (long) inflated;

							return (long) inflated;
						}

						// No output yet and not finished: loop to feed more input, unless the
						// source was already empty.
						if (!inflater.finished() && !inflater.needsDictionary()) {
							if (exhaustedInput) {
								throw new EOFException("source exhausted prematurely");
							}

							continue;
						}

						// Finished or waiting for a dictionary: release consumed input, drop an
						// empty output segment and report end of stream with -1.
						int remaining = this.pendingBytes;
						if (remaining != 0) {
							int leftToRead = remaining - inflater.getRemaining();

							this.pendingBytes -= leftToRead;

							source.skip(leftToRead);
						}
						if (segment.pos == segment.limit) {
							sink.head = segment.pop();

							CacheEvictor.recycle(segment);
						}

						return -1L;
					} catch (DataFormatException e) {
						throw new IOException(e);
					}
				}
			} else {
				TaskDispatcher.throwIllegalState("closed");
				return 0L;
			}
		} catch (Throwable e) {
			// Rethrows any Throwable, checked ones included, without wrapping it.
			throw rethrowUnchecked(e);
		} 
	}

	@Override
	public final void close() throws IOException {
		if (this.closed) {
			return;
		}

		this.inflater.end();

		this.closed = true;

		this.source.close();
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
