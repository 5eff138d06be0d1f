/*
 * Reads bit fields out of a byte array in two layouts chosen by the final mode byte. In INPUT mode
 * bits come most significant first. bytePos and bitPos form the cursor, and limit is the byte
 * bound that checkBounds enforces after each move. In any other mode the fields change roles:
 * bitPos is the byte index, limit is the bit offset inside that byte, bytePos is the byte bound,
 * and bits come least significant first. readBoolean, readBits and skipBits switch on the mode,
 * while the other reads and seeks use the INPUT layout, and the byte-level ones need bitPos to be
 * zero first.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

public final class BitStream {

    /**
     * Fixed at construction; readBoolean, readBits and skipBits handle INPUT separately and send
     * every other value, BLOCK or OUTPUT, through the same low-bit-first branch.
     */
    public final byte mode;
    public byte[] buffer;
    /**
     * Meaning depends on mode: in INPUT, bytePos and bitPos (0 to 7) are the read cursor and limit
     * is the number of readable bytes; the other layout is set up by the BLOCK and OUTPUT
     * constructors.
     */
    public int bitPos, bytePos, limit;
    static final byte INPUT = 1;
    static final byte BLOCK = 0;
    static final byte OUTPUT = 2;

    /**
     * bytePos becomes the array length and bitPos and limit stay zero, so the low-bit-first branch
     * starts at byte 0, bit 0, bounded by the whole array.
     */
    public BitStream(byte[] bytes){ //OUTPUT
        this.mode = BitStream.OUTPUT;
        this.buffer = bytes;
        this.bytePos = bytes.length;
    }

    /**
     * Reading starts at byte 0; limit counts the readable bytes and may be smaller than the array.
     */
    public BitStream(byte[] bytes, int limit){ //INPUT
        this.mode = BitStream.INPUT;
        this.buffer = bytes;
        this.limit = limit;
    }

    /**
     * Starts on an empty array with limit zero, so reads of one or more bits fail until setBuffer
     * or resetFrom supplies data.
     */
    public BitStream(){ //INPUT
        mode = BitStream.INPUT;
        this.buffer = Util.EMPTY_BYTE_ARRAY;
    }

    /**
     * Puts the byte bound in bytePos and the starting byte index in bitPos, with a new buffer of 2
     * * outputBitCount - 1 bytes; e.g. outputBitCount 4 gives 7 bytes and a start at byte 4.
     */
    public BitStream(int limitByteCount, int outputBitCount){ //BLOCK
        mode = BitStream.BLOCK;
        this.bytePos = limitByteCount;
        this.bitPos = outputBitCount;
        this.buffer = new byte[(outputBitCount<<1)-1];
        this.limit = 0;
    }

    // The read position must lie inside the limit, or exactly on it with no pending bits.
    public final void checkBounds() {
        Assertions.checkState(this.bytePos >= 0 && (this.bytePos < this.limit || this.bytePos == this.limit && this.bitPos == 0));
    }

    /**
     * Subtraction binds before the shift, so this is (limit - bytePos) * 8 - bitPos; e.g. limit 4,
     * bytePos 1, bitPos 3 gives 24 - 3 = 21.
     */
    public final int bitsRemaining() {
        return (this.limit-this.bytePos<<3)-this.bitPos;
    }

    /**
     * Skips the rest of a partly read byte; at a byte boundary nothing moves, so a second call has
     * no effect.
     */
    public final void alignToByte(){
        if (this.bitPos != 0){
            this.bitPos = 0;
            this.bytePos++;
            this.checkBounds();
        }
    }

    public final int getBytePos(){
        Assertions.checkState(this.bitPos == 0);
        return this.bytePos;
    }

    /**
     * Absolute bit index, e.g. bytePos 2, bitPos 3 gives 19, the same form seekToBit accepts.
     */
    public final int getBitPos() {
        return (this.bytePos<<3) + this.bitPos;
    }

    public final boolean readBoolean() {
        switch (mode){
            case INPUT: {
                // 128 >> bitPos walks from the top of the byte down, so bitPos 0 is the most
                // significant bit.
                boolean value = (this.buffer[this.bytePos] & 128>>this.bitPos) != 0;
                this.advanceBit();
                return value;
            }
            default: {
                // Takes bit number limit, counted from the least significant end, of the byte at
                // index bitPos.
                boolean value = ((this.buffer[this.bitPos]&255) >> this.limit & 1) == 1;
                this.skipBits(1);
                return value;
            }
        }
    }

    public final int readBits(int bitCount) {
        switch (mode) {
            case INPUT: {
                int result = 0;
                if (bitCount != 0) {
                    // bitPos first becomes the end of the field measured from the current byte;
                    // each loop pass consumes one full byte, and the bits still left are also that
                    // byte's shift.
                    this.bitPos += bitCount;
                    int offset;

                    for (offset = this.bitPos; offset > 8; offset = this.bitPos) {
                        this.bitPos = offset - 8;
                        result |= (this.buffer[this.bytePos++] & 255) << this.bitPos;
                    }
                    // The last byte adds its top offset bits and the mask keeps bitCount bits;
                    // e.g. bitPos 5, bitCount 6: the low 3 bits of the first byte land in bits
                    // 5..3, then the top 3 bits of the next byte fill bits 2..0.
                    result = (result | (this.buffer[this.bytePos] & 255) >> 8 - offset) & -1 >>> 32 - bitCount;
                    // A field ending exactly on a byte boundary moves on to the next byte, so
                    // bitPos stays within 0 to 7.
                    if (offset == 8) {
                        this.bitPos = 0;
                        ++this.bytePos;
                    }

                    this.checkBounds();
                    return result;
                }
                // bitCount 0 must return here, because the mask -1 >>> 32 would keep all 32 bits,
                // as Java masks the shift count.
                return result;
            }
            default: {
                // In this mode bitPos is the byte index and limit the bit offset inside that byte.
                int index = this.bitPos;
                int readCount = Math.min(bitCount, 8 - this.limit);
                int next = index + 1;
                // The shift binds before &, so this is (byte >> limit) masked to readCount bits;
                // e.g. limit 3, bitCount 10 takes 5 bits here, then the next byte shifted left by
                // 5, and the final mask trims the result to 10 bits.
                int result = (this.buffer[index] & 255) >> this.limit & 255 >> 8 - readCount;

                while (readCount < bitCount) {
                    result |= (this.buffer[next] & 255) << readCount;
                    readCount += 8;
                    next++;
                }

                // Moves the byte index and bit offset only after the value is built, and asserts
                // the new position against the byte bound in bytePos.
                this.skipBits(bitCount);
                return result & -1 >>> 32 - bitCount;
            }
        }
    }

    /**
     * Copies bitCount bits into output from the top of output[0]: whole bytes first, then the last
     * bitCount % 8 bits into the high end of output[maxByte], whose lower bits are kept.
     */
    public final void readBitsInto(byte[] output, int bitCount) {
        int maxByte = bitCount>>3;

        for(int i = 0; i < maxByte; ++i) {
            // Each output byte joins the low 8 - bitPos bits of the current byte with the top
            // bitPos bits of the next; with bitPos 0 the shift by 8 adds nothing.
            output[i] = (byte)(this.buffer[this.bytePos++] << this.bitPos);
            output[i] = (byte)(output[i] | (this.buffer[this.bytePos] & 255) >> 8 - this.bitPos);
        }

        int value = bitCount & 7;
        if (value == 0) {
            return;
        }

        // Clear the bits that are about to be overwritten.
        output[maxByte] &= 255 >> value;
        int offset = this.bitPos;
        // The tail straddles two bytes: the rest of the current byte goes in first, and bitPos
        // turns negative so that adding value below gives the bits taken from the next byte; e.g.
        // bitPos 6, value 4 takes 2 bits here and 2 below.
        if (offset + value > 8) {
            output[maxByte] = (byte)(output[maxByte] | (this.buffer[this.bytePos++] & 255) << offset);
            offset -= 8;
            this.bitPos = offset;
        }

        offset += value;
        this.bitPos = offset;
        // Bits of trailing that land above bit 7 after the shift were already consumed, and the
        // byte cast drops them.
        int trailing = (this.buffer[this.bytePos] & 255) >> 8 - offset;
        output[maxByte] |= (byte)(trailing << 8 - value);
        if (offset == 8) {
            this.bitPos = 0;
            ++this.bytePos;
        }
        this.checkBounds();
    }

    /**
     * Values over 32 bits read the high part first, matching the most-significant-first order;
     * e.g. 40 bits reads 8 then 32, and each part is widened without sign extension.
     */
    public final long readLongBits(int bitCount) {
        if (bitCount <= 32) {
            int value = this.readBits(bitCount);
            return (long)value & 4294967295L;
        } else {
            int high = this.readBits(bitCount - 32);
            int low = this.readBits(32);
            return ((long)high & 4294967295L) << 32 | (long)low & 4294967295L;
        }
    }

    /**
     * Needs byte alignment; copies byteCount bytes to the start of output, then checks the new
     * position.
     */
    public final void readBytes(byte[] output, int byteCount) {
        Assertions.checkState(this.bitPos == 0);
        System.arraycopy(this.buffer, this.bytePos, output, 0, byteCount);
        this.bytePos += byteCount;
        this.checkBounds();
    }

    /**
     * Takes over the reader's backing array and limit and starts at the reader's current byte
     * position.
     */
    public final void resetFrom(ParsableByteArray reader){
        this.setBuffer(reader.getData(), reader.limit());
        this.seekToBit(reader.getPosition()<<3);
    }

    public final void setBuffer(byte[] bytes, int limit) {
        this.buffer = bytes;
        this.bytePos = 0;
        this.bitPos = 0;
        this.limit = limit;
    }

    /**
     * Splits an absolute bit index, e.g. 13 gives byte 1, bit 5.
     */
    public final void seekToBit(final int pos) {
        this.bytePos = pos / 8;
        this.bitPos = pos - (this.bytePos<<3);
        checkBounds();
    }

    public final void advanceBit(){
        this.bitPos++;
        if (this.bitPos == 8) {
            this.bitPos = 0;
            this.bytePos++;
        }
        this.checkBounds();
    }

    /**
     * Both branches split bitCount into whole bytes and leftover bits, and carry into the next
     * byte once the bit offset passes 7; e.g. offset 6 plus 5 bits moves one byte forward to bit
     * 3.
     */
    public final void skipBits(int bitCount) {
        switch (mode) {
            case INPUT: {
                int byteCount = bitCount/8;

                this.bytePos += byteCount;
                this.bitPos = bitCount - (byteCount<<3) + this.bitPos;
                if (this.bitPos > 7) {
                    ++this.bytePos;
                    this.bitPos -= 8;
                }
                checkBounds();
                return;
            }
            default: {
                int byteCount = bitCount/8;
                this.bitPos += byteCount;
                this.limit = bitCount - (byteCount<<3) + this.limit;
                if (this.limit > 7) {
                    this.bitPos++;
                    this.limit -= 8;
                }
                // Same rule as checkBounds, with bitPos as the index and bytePos as the bound.
                Assertions.checkState(this.bitPos >= 0 && (this.bitPos < this.bytePos || this.bitPos == this.bytePos && this.limit == 0));
            }
        }
    }

    public final void skipBytes(int byteCount) {
        Assertions.checkState(this.bitPos == 0);
        this.bytePos += byteCount;
        this.checkBounds();
    }
}
