package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Reader that decodes an input stream, replacing malformed or unmappable
 * input, using a byte buffer obtained from a shared buffer pool.
 *
 * <p>Must be {@link #close()}-ed to release held buffers.
 *
 */
public final class CharsetStreamReader extends Reader {

	public ByteBuffer byteBuffer;
    public final CharsetDecoder decoder;
	public final InputStream input;

	/**
     * Creates a new reader backed by the given {@code input} stream.
     */
	public CharsetStreamReader(InputStream input, Charset charset) {
		this.input = input;
		this.decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
		byteBuffer = ByteBuffer.wrap((byte[]) PooledInputStream.BUFFER_POOL.acquire());
		((Buffer) byteBuffer).flip();
    }

	@Override
    public final void close() throws IOException {
        if (byteBuffer == null) { return; }
        PooledInputStream.BUFFER_POOL.release(byteBuffer.array());
        byteBuffer = null;
        input.close();
    }

	@Override
    public final int read(char[] cbuf, int off, int len) throws IOException {
        Checks.checkNotNull(byteBuffer);
        CharBuffer charBuffer = CharBuffer.wrap(cbuf, off, len);
        if (charBuffer.position() != 0) {
            charBuffer = charBuffer.slice();
        }
        boolean exhausted = false;
		CoderResult result;
        // the byte buffer might already contain byte data from a previous
        // read, so decoding is attempted before reading from the stream
        for (;;) {
            result = decoder.decode(byteBuffer, charBuffer, exhausted);
            if (result.isUnderflow()) {
                if (exhausted || !charBuffer.hasRemaining()) {
                    // no more characters can currently be obtained from byte buffer
                    break;
                }
            } else if (result.isOverflow()) {
                break;
            } else {
                result.throwException();
                continue;
            }

            final int position = charBuffer.position();
            // once characters have been decoded, only refill the byte buffer
            // if the input stream has more data available
            if (position > 0) {
                try {
                    if (input.available() <= 0) {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }
            // compact the byte buffer in preparation for the read operation
            byteBuffer.compact();
            final int read;
            try {
                // the offset of the buffer where to write to, is its position
                final int offset = byteBuffer.position();
				// the space left
				final int space = byteBuffer.limit() - offset;
				// read data from input stream directly into the bytes
				// array of the byte buffer
				read = input.read(byteBuffer.array(),
						byteBuffer.arrayOffset() + offset, space);
				if (read >= 0) {
					if (read == 0) {
						// safe-guard against looping indefinitely
						throw new IOException(
								"Underlying input stream returned zero bytes");
					}
                    // store the number of bytes just written into the byte
                    // buffer for decode()
					((Buffer) byteBuffer).position(offset + read);
				}
            } finally {
				// flip the byte buffer in preparation for decode() (since
				// the byte buffer might actually not have been written into)
				((Buffer) byteBuffer).flip();
            }
            if (read < 0) {
                // end of stream: decode what is left in the byte buffer, if anything
                exhausted = true;
                if (charBuffer.position() == 0 && !byteBuffer.hasRemaining()) {
                    break;
                }
            }
        }
        if (exhausted) {
            decoder.reset();
        }
        // return the actual number of characters that are now in cbuf
        return (charBuffer.position() == 0)
				? (exhausted ? -1 : 0)
				: charBuffer.position();
    }
}
