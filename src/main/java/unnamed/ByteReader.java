package unnamed;

import java.io.IOException;

/**
 * Source that reads up to {@code length} bytes into {@code bytes} starting at {@code offset}.
 */
public interface ByteReader {
	int read(byte[] bytes, int offset, int length) throws IOException;
}
