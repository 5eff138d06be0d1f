/*
 * Wraps an InputStream in a DataInputStream and keeps a running byte count in position.
 * Fixed-width integers are decoded in the selectable byteOrder, which is big-endian by default,
 * and float and double reuse those integer readers. Several methods rethrow checked IOExceptions
 * without declaring them, through sneakyThrow. mark, reset and skipBytes always throw, and
 * readLine logs and returns null. skipFully falls back to reading into a scratch buffer when skip
 * makes no progress.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ExifDataInput extends InputStream implements DataInput {
    public static final ByteOrder BYTE_ORDER_LITTLE = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder BYTE_ORDER_BIG = ByteOrder.BIG_ENDIAN;
    public final DataInputStream dataStream;
    /**
     * Read by readShort, readUnsignedShort, readInt and readLong. Any value other than the two
     * constants makes those readers throw IOException.
     */
    public ByteOrder byteOrder;
    /**
     * Most readers add the requested width before reading, so after an EOFException the count
     * already includes the bytes that were asked for.
     */
    public int position;
    /**
     * Created on the first skip that cannot advance, then reused. It is never larger than 8192
     * bytes.
     */
    public byte[] skipBuffer;

    public ExifDataInput(InputStream inputStream) {
        this(inputStream, 0);
    }

    public ExifDataInput(byte[] b) {
        this(new ByteArrayInputStream(b));
    }

    /**
     * Starts big-endian with position 0. The size argument is not stored.
     */
    public ExifDataInput(InputStream inputStream, int size) {
        byteOrder = BYTE_ORDER_BIG;
        dataStream = new DataInputStream(inputStream);
        dataStream.mark(0);
        position = 0;
        this.byteOrder = BYTE_ORDER_BIG;
    }

    @Override
    public final int available() throws IOException {
        return dataStream.available();
    }

    /**
     * Loops until exactly i bytes are consumed. For example, if skip returns 0 while 100 bytes
     * remain, min(8192, 100) = 100 bytes are read into skipBuffer instead. position is updated
     * only after the whole skip succeeds.
     */
    public final void skipFully(int i) {
        try {
            int skipped = 0;
            while (skipped < i) {
                int remaining = i - skipped;
                int count = (int) dataStream.skip(((long) remaining));
                // skip may return 0 without being at the end. A read is used to tell real EOF (-1)
                // apart from no progress.
                if (count <= 0) {
                    if (skipBuffer == null) {
                        skipBuffer = new byte[8192];
                    }
                    int chunk = Math.min(8192, remaining);
                    count = dataStream.read(skipBuffer, 0, chunk);
                    if (count == -1) {
                        throw new EOFException("Reached EOF while skipping " + i + " bytes.");
                    }
                }
                skipped += count;
            }
            position += skipped;
        } catch (Throwable th) {
            // skipFully declares no checked exceptions, so EOFException and IOException leave here
            // unchecked.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void mark(int i) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override
    public final int read() throws IOException {
        position++;
        return dataStream.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count = dataStream.read(buffer, offset, length);
        position += count;
        return count;
    }

    @Override
    public final boolean readBoolean() throws IOException {
        position++;
        return dataStream.readBoolean();
    }

    /**
     * A raw read returns -1 at end, which becomes an EOFException. position has already been
     * incremented by then.
     */
    @Override
    public final byte readByte() throws IOException {
        position++;
        int value = dataStream.read();
        if (value >= 0) {
            return (byte) value;
        }
        throw new EOFException();
    }

    @Override
    public final char readChar() throws IOException {
        position += 2;
        return dataStream.readChar();
    }

    /**
     * Reinterprets the bits from readLong, so the byte order applies to doubles as well. readFloat
     * does the same with readInt.
     */
    @Override
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer) {
        try {
            position += buffer.length;
            dataStream.readFully(buffer);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        position += length;
        dataStream.readFully(buffer, offset, length);
    }

    @Override
    public final int readInt() {
        try {
            position += 4;
            InputStream inputStream = dataStream;
            int b0 = inputStream.read();
            int b1 = inputStream.read();
            int b2 = inputStream.read();
            int b3 = inputStream.read();
            // Valid bytes are 0..255, so the OR of the values is negative only if one of the reads
            // returned -1.
            if ((b0 | b1 | b2 | b3) < 0) {
                throw new EOFException();
            }
            if (byteOrder == BYTE_ORDER_LITTLE) {
                // Example: the bytes 01 02 03 04 give 0x04030201 in little-endian and 0x01020304
                // in big-endian.
                return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
            }
            if (byteOrder == BYTE_ORDER_BIG) {
                return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
            }
            throw new IOException("Invalid byte order: " + byteOrder);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final String readLine() {
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override
    public final long readLong() throws IOException {
        position += 8;
        InputStream inputStream = dataStream;
        int b0 = inputStream.read();
        int b1 = inputStream.read();
        int b2 = inputStream.read();
        int b3 = inputStream.read();
        int b4 = inputStream.read();
        int b5 = inputStream.read();
        int b6 = inputStream.read();
        int b7 = inputStream.read();
        if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0) {
            throw new EOFException();
        }
        if (byteOrder == BYTE_ORDER_LITTLE) {
            // Each byte is widened to long before shifting. Java masks int shift distances to 5
            // bits, so shifting an int by 32 or more would wrap instead of moving the bits into
            // the high word.
            return (((long) b7) << 56) + (((long) b6) << 48) + (((long) b5) << 40) + (((long) b4) << 32) + (((long) b3) << 24) + (((long) b2) << 16) + (((long) b1) << 8) + ((long) b0);
        }
        if (byteOrder == BYTE_ORDER_BIG) {
            return (((long) b0) << 56) + (((long) b1) << 48) + (((long) b2) << 40) + (((long) b3) << 32) + (((long) b4) << 24) + (((long) b5) << 16) + (((long) b6) << 8) + ((long) b7);
        }
        throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public final short readShort() {
        try {
            position += 2;
            InputStream inputStream = dataStream;
            int b0 = inputStream.read();
            int b1 = inputStream.read();
            if ((b0 | b1) < 0) {
                throw new EOFException();
            }
            if (byteOrder == BYTE_ORDER_LITTLE) {
                // The cast to short makes values of 0x8000 and above negative. For example, FF FF
                // gives -1 here, while readUnsignedShort returns 65535 for the same bytes.
                return (short) ((b1 << 8) + b0);
            }
            if (byteOrder == BYTE_ORDER_BIG) {
                return (short) ((b0 << 8) + b1);
            }
            throw new IOException("Invalid byte order: " + byteOrder);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final String readUTF() throws IOException {
        // Only the two-byte length prefix is added to position, not the string bytes that follow
        // it.
        position += 2;
        return dataStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        position++;
        return dataStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() {
        try {
            position += 2;
            InputStream inputStream = dataStream;
            int b0 = inputStream.read();
            int b1 = inputStream.read();
            if ((b0 | b1) < 0) {
                throw new EOFException();
            }
            if (byteOrder == BYTE_ORDER_LITTLE) {
                return (b1 << 8) + b0;
            }
            if (byteOrder == BYTE_ORDER_BIG) {
                return (b0 << 8) + b1;
            }
            throw new IOException("Invalid byte order: " + byteOrder);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }

    @Override
    public final int skipBytes(int i) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged. The method
        // never returns, and its RuntimeException return type lets callers write throw
        // sneakyThrow(th) to end a branch.
        throw (T) thrown;
    }
}
