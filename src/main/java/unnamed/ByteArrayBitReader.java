/*
 * Reads single bits, fixed-width fields and unsigned or signed Exp-Golomb codes from a byte range
 * of an H.264/H.265-style NAL unit, stepping over emulation prevention bytes so callers see the
 * unescaped payload. position is the current byte, bitOffset the next bit within it counting from
 * the most significant, and limit the exclusive end; reads and skips end with checkPosition, which
 * fails the state assertion once the cursor leaves the range. The same fields serve two other
 * roles: readLong treats data as a long ring buffer, and onApplyWindowInsets treats data as a View
 * and the ints as a base height and paddings.
 */
package unnamed;

import android.view.View;

import java.util.NoSuchElementException;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.util.Assertions;

public final class ByteArrayBitReader implements InsetsListener {
    public Object data;
    public int start;
    public int position;
    public int limit;
    public int bitOffset;

    public ByteArrayBitReader(byte[] bytes, int start, int limit) {
        this.data = bytes;
        this.start = start;
        this.position = start;
        this.limit = limit;
        this.bitOffset = 0;
        checkPosition();
    }

    /**
     * Valid when position is in [0, limit), or equals limit with bitOffset 0, meaning every byte
     * was consumed and no partial byte is open.
     */
    public final void checkPosition() {
        int position = this.position;
        boolean valid;
        if (position >= 0) {
            int limit = this.limit;
            valid = position < limit || (position == limit && this.bitOffset == 0);
        } else {
            valid = false;
        }
        Assertions.checkState(valid);
    }

    /**
     * Works out, without moving the cursor, where numBits would end and whether that stays within
     * limit. Example: position 0, bitOffset 5, numBits 10 gives one whole byte plus 7 bits, so the
     * end is byte 1 at bit 7.
     */
    public final boolean canReadBits(int numBits) {
        int index = this.position;
        int numBytes = numBits / 8;
        int newPosition = index + numBytes;
        int newBitOffset = (numBits - (numBytes << 3)) + this.bitOffset;
        if (newBitOffset > 7) {
            newPosition++;
            newBitOffset -= 8;
        }
        // Each emulation prevention byte met before the end pushes the end one byte further, since
        // reading skips that byte.
        while (true) {
            index++;
            if (index > newPosition || newPosition > this.limit) {
                break;
            }
            if (isEmulationPreventionByte(index)) {
                newPosition++;
                index += 2;
            }
        }
        int limit = this.limit;
        return newPosition < limit || (newPosition == limit && newBitOffset == 0);
    }

    /**
     * Counts leading zero bits by reading them, then restores position and bitOffset, so the call
     * leaves the cursor where it was.
     */
    public final boolean canReadExpGolomb() {
        int oldPosition = this.position;
        int oldBitOffset = this.bitOffset;
        int leadingZeros = 0;
        while (this.position < this.limit && !readBit()) {
            leadingZeros++;
        }
        boolean hitLimit = this.position == this.limit;
        this.position = oldPosition;
        this.bitOffset = oldBitOffset;
        // False if the zeros ran up to limit; otherwise a code with n leading zeros needs 2n+1
        // bits from the start, so two zeros need five bits.
        return !hitLimit && canReadBits((leadingZeros << 1) + 1);
    }

    public final boolean readBit() {
        byte[] bytes = (byte[]) this.data;
        // Tests the current bit, most significant first: bitOffset 0 masks 0x80 and bitOffset 7
        // masks 0x01.
        boolean bit = (bytes[this.position] & (128 >> this.bitOffset)) != 0;
        advanceBit();
        return bit;
    }

    /**
     * Adds numBits to bitOffset up front, then each loop pass takes one full byte while more than
     * 8 bits remain. Example: bitOffset 3 and numBits 10 give 13; one pass shifts that byte left
     * by 5 and moves on, leaving 5 bits to take from the next byte.
     */
    public final int readBits(int numBits) {
        this.bitOffset += numBits;
        int result = 0;
        int bitOffset;
        int step;
        while (true) {
            bitOffset = this.bitOffset;
            step = 2;
            if (bitOffset <= 8) {
                break;
            }
            bitOffset -= 8;
            this.bitOffset = bitOffset;
            byte[] bytes = (byte[]) this.data;
            int position = this.position;
            // The byte is shifted to sit above the bits still to come; a step of 2 jumps over an
            // emulation prevention byte that follows it.
            result |= (bytes[position] & 0xff) << bitOffset;
            if (!isEmulationPreventionByte(position + 1)) {
                step = 1;
            }
            this.position = position + step;
        }
        byte[] bytes = (byte[]) this.data;
        int position = this.position;
        // Takes the top bitOffset bits of the last byte and masks the result down to numBits bits.
        int value = (result | (bytes[position] & 0xff) >> (8 - bitOffset)) & (-1 >>> (32 - numBits));
        // A read that ends exactly on a byte boundary moves to the next byte, again skipping an
        // emulation prevention byte.
        if (bitOffset == 8) {
            this.bitOffset = 0;
            this.position = position + (!isEmulationPreventionByte(position + 1) ? 1 : step);
        }
        checkPosition();
        return value;
    }

    public final int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        // n leading zeros, a one, then n suffix bits give 2^n - 1 plus the suffix: bits 00101 give
        // 3 + 1 = 4.
        return ((1 << leadingZeros) - 1) + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    public final int readSignedExpGolomb() {
        int codeNum = readUnsignedExpGolomb();
        // Odd code numbers map to positive values and even ones to negative: 0 to 0, 1 to 1, 2 to
        // -1, 3 to 2, 4 to -2.
        return ((codeNum % 2 == 0 ? -1 : 1) * ((codeNum + 1) / 2));
    }

    // Removes and returns the head of a long ring buffer; bitOffset serves as the index mask.
    public final long readLong() {
        // position holds the element count and limit the head index; an empty buffer throws
        // NoSuchElementException.
        int size = this.position;
        if (size == 0) {
            throw new NoSuchElementException();
        }
        long[] values = (long[]) this.data;
        int head = this.limit;
        long value = values[head];
        // The head wraps through the mask: with mask 7 a head of 7 becomes 0.
        this.limit = (head + 1) & this.bitOffset;
        this.position = size - 1;
        return value;
    }

    // True for the 0x03 byte of a 0x00 0x00 0x03 emulation prevention sequence.
    public final boolean isEmulationPreventionByte(int index) {
        // Needs two earlier bytes at or after start and an index below limit; outside that range
        // it answers false without reading.
        if (this.start <= index - 2 && index < this.limit) {
            byte[] bytes = (byte[]) this.data;
            return bytes[index] == 3 && bytes[index - 2] == 0 && bytes[index - 1] == 0;
        }
        return false;
    }

    /**
     * Moves one bit; at the end of a byte it steps to the next byte, or two ahead when the next
     * one is an emulation prevention byte.
     */
    public final void advanceBit() {
        int bitOffset = this.bitOffset + 1;
        this.bitOffset = bitOffset;
        if (bitOffset == 8) {
            this.bitOffset = 0;
            int position = this.position;
            this.position = position + (isEmulationPreventionByte(position + 1) ? 2 : 1);
        }
        checkPosition();
    }

    /**
     * Moves the cursor the same way canReadBits predicts, but commits the move and then checks the
     * range.
     */
    public final void skipBits(int numBits) {
        int index = this.position;
        int numBytes = numBits / 8;
        int newPosition = index + numBytes;
        this.position = newPosition;
        int newBitOffset = (numBits - (numBytes << 3)) + this.bitOffset;
        this.bitOffset = newBitOffset;
        if (newBitOffset > 7) {
            this.position = newPosition + 1;
            this.bitOffset = newBitOffset - 8;
        }
        while (true) {
            index++;
            if (index > this.position) {
                break;
            }
            if (isEmulationPreventionByte(index)) {
                this.position++;
                index += 2;
            }
        }
        checkPosition();
    }

    /**
     * Insets role: data is the target view, limit a base height (a negative one leaves the height
     * alone), and start, position and bitOffset the base left, top and right padding.
     */
    @Override // unnamed.InsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        View targetView = (View) this.data;
        Insets insets = windowInsetsCompat.getInsets(519);
        int height = this.limit;
        // The top inset is added to the height as well as to the top padding, so the extra padding
        // is matched by extra height.
        if (height >= 0) {
            targetView.getLayoutParams().height = height + insets.top;
            targetView.setLayoutParams(targetView.getLayoutParams());
        }
        // Bottom padding keeps its current value, and the insets are passed on unchanged.
        targetView.setPadding(this.start + insets.left, this.position + insets.top, this.bitOffset + insets.right, targetView.getPaddingBottom());
        return windowInsetsCompat;
    }

    /**
     * Leaves every field at its default; the role-specific fields must be set before use.
     */
    public ByteArrayBitReader() {}
}
