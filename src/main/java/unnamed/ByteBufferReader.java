/*
 * Wraps a ByteBuffer in two roles: a big-endian byte reader whose reads stop at the buffer's
 * remaining bytes, and a digest writer that feeds key bytes and then a Long's 8 bytes into a
 * MessageDigest. The no-argument constructor allocates the 8-byte scratch buffer used by the
 * digest path.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public final class ByteBufferReader implements DigestKeyWriter, ByteReader {
   public final ByteBuffer buffer;

   public ByteBufferReader(ByteBuffer buffer) {
      this.buffer = buffer;
      buffer.order(ByteOrder.BIG_ENDIAN);
   }

   public ByteBufferReader() {
      this.buffer = ByteBuffer.allocate(8);
   }

   @Override
   public final int readUInt16() throws EndOfFileException {
      // Combines the high byte first, e.g. 0x12 then 0x34 gives 0x1234; throws EndOfFileException
      // if either byte is missing.
      return this.readUnsignedByte() << 8 | this.readUnsignedByte();
   }

   @Override
   public final int readBytes(byte[] target, int length) {
      ByteBuffer source = this.buffer;
      int count = Math.min(length, source.remaining());
      // Returns -1 when nothing can be copied, either because the buffer is exhausted or because
      // length is 0.
      if(count == 0) {
         return -1;
      }
      source.get(target, 0, count);
      return count;
   }

   @Override
   public final long skip(long count) {
      ByteBuffer source = this.buffer;
      // Skips no more than what remains; the result fits an int because remaining() is an int.
      int skipped = (int)Math.min(source.remaining(), count);
      ((Buffer) source).position(source.position() + skipped);
      return skipped;
   }

   @Override
   public final short readUnsignedByte() throws EndOfFileException {
      ByteBuffer source = this.buffer;
      if(source.remaining() < 1) {
         throw new EndOfFileException();
      }
      return (short)(source.get() & 255);
   }

   @Override
   public final void updateDigest(byte[] keyBytes, Object value, MessageDigest digest) {
      Long number = (Long)value;
      digest.update(keyBytes);
      // Locking the shared scratch buffer stops concurrent calls from overwriting each other's 8
      // bytes between putLong and array(); the position reset makes putLong write bytes 0 to 7
      // each time.
      synchronized(this.buffer) {
         ((Buffer) this.buffer).position(0);
         digest.update(this.buffer.putLong(number.longValue()).array());
      }
   }

}
