/*
 * Encodes bytes as text with a 64-character table; the constructor passes the name, characters and
 * '=' to the base class and rejects other lengths, and encode turns full three-byte groups into
 * four characters, leaving any tail to encodeTail.
 */
package unnamed;

import java.io.IOException;

public final class Base64Encoder extends BaseEncoder {
   public Base64Encoder(String name, String chars) {
      super(new sf(name, chars.toCharArray()), '=');
      boolean valid;
      if (chars.length() == 64) {
         valid = true;
      } else {
         valid = false;
      }

      Assertions.require(valid);
   }

   @Override
   public final void encode(StringBuilder builder, byte[] bytes, int length) throws IOException {
      int total = bytes.length;
      int index = 0;
      Assertions.checkRange(0, length, total);
      // three bytes become four characters
      for (int remaining = length; remaining >= 3; remaining -= 3) {
         // The & 0xff masks stop sign extension; bytes 01 02 03 give 0x010203, which splits into
         // the 6-bit indices 0, 16, 8 and 3.
         int chunk = (bytes[index] & 0xff) << 16 | (bytes[index + 1] & 0xff) << 8 | bytes[index + 2] & 0xff;
         index += 3;
         sf alphabet = this.alphabet;
         char[] table = alphabet.b;
         builder.append(table[chunk >>> 18]);
         builder.append(table[chunk >>> 12 & 0x3f]);
         builder.append(table[chunk >>> 6 & 0x3f]);
         builder.append(table[chunk & 0x3f]);
      }

      if (index < length) {
         encodeTail(builder, bytes, index, length - index);
      }
   }
}
