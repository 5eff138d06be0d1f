/*
 * Declares byte input with a read position, a separate peek position and a length. Peek methods
 * read ahead from and move the peek position, while read and skip methods consume input. The
 * boolean overloads take an allowEndOfInput flag.
 */
package unnamed;

import java.io.IOException;

public interface PeekableInput extends ByteReader {

  long getPosition();

  long getPeekPosition();

  long getLength();

  void peekFully(byte[] target, int offset, int length) throws IOException;

  boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException;

  void advancePeekPosition(int length) throws IOException;

  void resetPeekPosition();

  void readFully(byte[] target, int offset, int length) throws IOException;

  boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException;

  void skipFully(int length) throws IOException;
}
