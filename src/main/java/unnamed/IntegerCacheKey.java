/*
 * Feeds a key prefix and a four-byte integer into a MessageDigest, and hands out its buffer
 * rewound to position zero.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Hashes an optional {@link Integer} value into a cache key and rewinds a {@link ByteBuffer}.
 */

public final class IntegerCacheKey implements au, db1 {
   public final ByteBuffer buffer;

   @Override
   public final void c(byte[] keyBytes, Object value, MessageDigest messageDigest) {
      Integer integer = (Integer)value;
      // A null value adds nothing to the digest, not even the key bytes.
      if (integer == null) {
         return;
      }
      messageDigest.update(keyBytes);
      // The buffer is locked so that the position reset, the putInt at position 0 and the array
      // read happen as one step for callers sharing it.
      synchronized (buffer) {
         ((Buffer) buffer).position(0);
         messageDigest.update(buffer.putInt(integer.intValue()).array());
      }
   }

   @Override
   public final void b() {
   }

   @Override
   public final Object i() {
      ByteBuffer buffer = this.buffer;
      ((Buffer) buffer).position(0);
      return buffer;
   }

   public IntegerCacheKey(ByteBuffer buffer) {
      this.buffer = buffer;
   }

   public IntegerCacheKey() {
      this.buffer = ByteBuffer.allocate(4);
   }
}
