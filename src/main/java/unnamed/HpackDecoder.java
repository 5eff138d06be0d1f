/*
 * Decodes HPACK header data read through a SourceReader. readInteger and readString parse prefix
 * integers and literal or Huffman-coded strings, getEntry resolves an index against the static
 * table and then the dynamic table, and insertEntry records each entry in headerList while keeping
 * the dynamic table within maxTableSize. The dynamic table fills from its last slot toward index
 * 0: headIndex is the next free slot, the newest entry sits at headIndex+1 and the oldest at the
 * last slot. entryCount and tableSize track the number of entries and their summed sizes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public final class HpackDecoder {
   public final ArrayList headerList = new ArrayList();
   public HeaderEntry[] dynamicTable;
   public int headIndex;
   public int entryCount;
   public int tableSize;
   public int maxTableSize;
   public final SourceReader source;

   public HpackDecoder(UpstreamSource upstream) {
      this.dynamicTable = new HeaderEntry[8];
      // An empty table has no entries after headIndex, because entries fill from the last slot
      // toward index 0.
      this.headIndex = this.dynamicTable.length - 1;
      this.tableSize = 0;
      this.maxTableSize = 4096;
      Logger logger = LogHolder.LOGGER;
      this.source = new SourceReader(upstream);
   }

   // Drops the oldest entries until enough bytes are freed; returns how many were dropped
   public final int evictEntries(int bytesToRecover) {
      int entriesToEvict = 0;
      if (bytesToRecover > 0) {
         // Walks from the last slot, which holds the oldest entry, toward headIndex, subtracting
         // each size until bytesToRecover is used up. Example: sizes 40 (oldest) then 60 with
         // bytesToRecover 50 leaves 10 after the first, so both are evicted and 100 bytes are
         // freed.
         for (int j = this.dynamicTable.length - 1; j >= this.headIndex && bytesToRecover > 0; --j) {
            bytesToRecover -= this.dynamicTable[j].size;
            this.tableSize -= this.dynamicTable[j].size;
            --this.entryCount;
            ++entriesToEvict;
         }

         HeaderEntry[] table = this.dynamicTable;
         // Moves the surviving entries, the newest ones just after headIndex, toward the end over
         // the evicted slots, so entries stay contiguous up to the last slot.
         System.arraycopy(table, this.headIndex + 1, table, this.headIndex + 1 + entriesToEvict, this.entryCount);
         this.headIndex += entriesToEvict;
      }

      return entriesToEvict;
   }

   public final ByteData getEntry(int index) throws IOException {
      if (index >= 0 && index <= StaticTable.ENTRIES.length - 1) {
         return StaticTable.ENTRIES[index].name;
      }

      // Indexes are 0-based. The index equal to the static count gives the newest dynamic entry at
      // headIndex+1, and each higher index gives an older one. Only the entry's name is returned.
      int dynamicIndex = this.headIndex + 1 + (index - StaticTable.ENTRIES.length);
      if (index >= StaticTable.ENTRIES.length && dynamicIndex >= 0 && dynamicIndex < this.dynamicTable.length) {
         return this.dynamicTable[dynamicIndex].name;
      }
      throw new IOException("Header index too large " + (index + 1));
   }

   public final void insertEntry(HeaderEntry entry) {
      this.headerList.add(entry);
      int entrySize = entry.size;
      int maxSize = this.maxTableSize;
      // An entry larger than the whole budget empties the table and is not stored, although it has
      // already been added to headerList.
      if (entrySize > maxSize) {
         Arrays.fill(this.dynamicTable, null);
         this.headIndex = this.dynamicTable.length - 1;
         this.entryCount = 0;
         this.tableSize = 0;
      } else {
         // Evicts just enough of the oldest entries for the new one to fit; a non-positive
         // argument evicts nothing. Example: max 4096, tableSize 4000 and an entry of 200 need at
         // least 104 bytes recovered.
         this.evictEntries(this.tableSize + entrySize - maxSize);
         // Growth happens only when the table is full and headIndex is -1. The old entries are
         // copied into the upper half of a doubled array, and headIndex moves to the last free
         // slot below them.
         if (this.entryCount + 1 > this.dynamicTable.length) {
            HeaderEntry[] doubled = new HeaderEntry[this.dynamicTable.length * 2];
            System.arraycopy(this.dynamicTable, 0, doubled, this.dynamicTable.length, this.dynamicTable.length);
            this.headIndex = this.dynamicTable.length - 1;
            this.dynamicTable = doubled;
         }

         this.dynamicTable[this.headIndex--] = entry;
         ++this.entryCount;
         this.tableSize += entrySize;
      }

   }

   // Reads an integer with the given prefix mask, continuing in 7-bit groups
   public final int readInteger(int firstByte, int prefixMask) {
      // A prefix below the mask is the whole value. A full prefix continues in bytes whose low 7
      // bits are added at increasing shifts, with the high bit marking that more bytes follow.
      // Example: mask 31, prefix 31, then bytes 0x9A and 0x0A give 31 + 26 + (10 << 7) = 1337.
      int prefix = firstByte & prefixMask;
      if (prefix < prefixMask) {
         return prefix;
      } else {
         long value = prefixMask;
         int shift = 0;

         while (true) {
            byte next = this.source.readByte();
            value += (long) (next & 127) << shift;
            // Keeps the result within int: a sum above Integer.MAX_VALUE throws, and so does a
            // continuation bit on the fifth extra byte.
            if (value > Integer.MAX_VALUE) {
               throw new IllegalArgumentException("HPACK integer overflow");
            }
            if ((next & 128) == 0) {
               return (int) value;
            }

            shift += 7;
            if (shift > 28) {
               throw new IllegalArgumentException("HPACK integer overflow");
            }
         }
      }
   }

   public final ByteData readString() {
      SourceReader reader = this.source;
      byte first = reader.readByte();
      // The high bit of the first byte flags Huffman coding. Masking with 255 makes the byte
      // unsigned, and the 127 mask takes the length from its low 7 bits.
      boolean huffmanEncoded = (first & 128) == 128;

      int length = this.readInteger(first & 255, 127);
      if (huffmanEncoded) {
         HuffmanCodec codec = HuffmanCodec.INSTANCE;
         long byteCount = length;
         reader.require(byteCount);
         byte[] encoded = reader.buffer.readByteArray(byteCount);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         HuffmanNode root = codec.root;
         HuffmanNode node = root;
         int current = 0;
         int bitCount = 0;

         // Walk the Huffman tree one byte at a time
         for (int i = 0; i < encoded.length; i++) {
            // Bits accumulate in current, and each lookup uses the top 8 unread bits to index a
            // 256-entry children table. A leaf consumes only its own bit length, leaving the rest
            // for the next lookup; an inner node consumes all 8 bits and descends.
            current = current << 8 | encoded[i] & 255;
            bitCount += 8;
            while (bitCount >= 8) {
               node = ((HuffmanNode[]) node.children)[current >>> bitCount - 8 & 255];
               if ((HuffmanNode[]) node.children == null) {
                  out.write(node.symbol);
                  bitCount -= node.bits;
                  node = root;
               } else {
                  bitCount -= 8;
               }
            }
         }

         // Decode the remaining bits that fit a complete symbol
         while (bitCount > 0) {
            // Leftover bits are shifted left to fill 8. A symbol is emitted only if it is a leaf
            // whose length fits in the remaining bits; otherwise the rest counts as padding and
            // decoding stops.
            HuffmanNode next = ((HuffmanNode[]) node.children)[current << 8 - bitCount & 255];
            HuffmanNode[] nextChildren = (HuffmanNode[]) next.children;
            int nextBits = next.bits;
            if (nextChildren != null || nextBits > bitCount) {
               break;
            }
            out.write(next.symbol);
            bitCount -= nextBits;
            node = root;
         }

         return ByteData.of(out.toByteArray());
      } else {
         return reader.readByteString(length);
      }
   }
}
