package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/*
 * Byte buffer whose string form drops a single trailing carriage return
 * and is decoded with the owner's charset.
 */
public final class LineTrimmingOutputStream extends ByteArrayOutputStream {

	public final TextOwner owner;

	public LineTrimmingOutputStream(TextOwner owner, int size) {
		super(size);
		this.owner = owner;
	}

	@Override
	public final String toString() {
		int offset = count;
		// Only one trailing '\r' is removed: bytes ending "\r\r" keep the first one.
		if (offset > 0 && buf[offset - 1] == '\r') {
			--offset;
		}
		try {
			// Decoding uses the owner's Charset by name; the AssertionError covers a name the
			// platform fails to resolve.
			return new String(buf, 0, offset, owner.charset.name());
		}
		catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
