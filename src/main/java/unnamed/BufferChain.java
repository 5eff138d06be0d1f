package unnamed;

import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * A chain of {@link ByteBuffer}s backed by a deque, with a shared pool for recycling buffers.
 */
public final class BufferChain {
    /**
     * A pool of recycled heap buffers shared by all chains. It is guarded by POOL_LOCK and never
     * touched on the main thread.
     */
    public static final PriorityQueue POOL =
            new PriorityQueue<>(8, new IntKeyComparator((byte) 1));

    public static final int MAX_POOL_BYTES = 1 * 1024 * 1024; // 1 MB

    public static final int MAX_BUFFER_SIZE = 256 * 1024; // 256 KB

    public static int pooledBytes = 0;

    /**
     * This is an upper bound on pooled capacity. It resets only when the pool empties, so it can
     * stay high after large buffers are taken.
     */
    public static int largestPooled = 0;

    public static final Object POOL_LOCK = new Object();

    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    /**
     * Returns a buffer of at least {@code requiredSize} bytes, taken from the pool when possible.
     */
    public static ByteBuffer obtain(int requiredSize) {
        // Fast path without locking: no pooled buffer can be large enough. New buffers are at
        // least 8192 bytes.
        if (requiredSize > largestPooled) return ByteBuffer.allocate(Math.max(8192, requiredSize));

        // The pool is not used on the main thread.
        Looper mainLooper = Looper.getMainLooper();
        PriorityQueue localPool =
                (mainLooper != null && Thread.currentThread() == mainLooper.getThread())
                        ? null
                        : POOL;

        if (localPool != null) {
            synchronized (POOL_LOCK) {
                // Pooled buffers too small for the request are dropped from the pool, not put
                // back.
                while (localPool.size() > 0) {
                    ByteBuffer buffer = (ByteBuffer) localPool.remove();
                    if (localPool.size() == 0) largestPooled = 0;
                    pooledBytes -= buffer.capacity();
                    if (buffer.capacity() >= requiredSize) {
                        return buffer;
                    }
                }
            }
        }

        return ByteBuffer.allocate(Math.max(8192, requiredSize));
    }

    public static void recycle(ByteBuffer buffer) {
        // Only heap buffers between 8 KB and 256 KB are pooled, and only those whose backing array
        // starts at 0 and matches the capacity. obtain's callers rely on this when they write into
        // array() from index 0.
        if (buffer == null
                || buffer.isDirect()
                || buffer.arrayOffset() != 0
                || buffer.array().length != buffer.capacity()
                || buffer.capacity() < 8192 // don't recycle small buffers
                || buffer.capacity() > MAX_BUFFER_SIZE) {
            return;
        }

        Looper mainLooper = Looper.getMainLooper();
        PriorityQueue localPool =
                (mainLooper != null && Thread.currentThread() == mainLooper.getThread())
                        ? null
                        : POOL;

        if (localPool != null) {
            synchronized (POOL_LOCK) {
                // While the pool is over 1 MB, head buffers smaller than the incoming one are
                // evicted. A head that is not smaller stops the eviction.
                while (pooledBytes > MAX_POOL_BYTES && localPool.size() > 0) {
                    if (((ByteBuffer) localPool.peek()).capacity() >= buffer.capacity()) break;
                    int removedSize = ((ByteBuffer) localPool.remove()).capacity();
                    pooledBytes -= removedSize;
                }

                // Position and limit are reset, so a buffer taken from the pool exposes its full
                // capacity.
                if (pooledBytes <= MAX_POOL_BYTES) {
                    ((Buffer) buffer).position(0);
                    ((Buffer) buffer).limit(buffer.capacity());
                    pooledBytes += buffer.capacity();
                    localPool.add(buffer);

                    largestPooled = Math.max(largestPooled, buffer.capacity());
                }
            }
        }
    }

    /**
     * The queued buffers.
     */
    public ArrayDeque2 buffers;

    public ByteOrder byteOrder;

    /**
     * The logical number of buffer bytes available to read.
     */
    public int size;

    public BufferChain() {
        buffers = new ArrayDeque2();
        byteOrder = ByteOrder.BIG_ENDIAN;
        this.size = 0;
    }

    /**
     * Adds {@code bb} to the end of the chain, merging it into the last buffer when that has room.
     */
    public final void prepend(ByteBuffer bb) {
        ArrayDeque2 queue = buffers;

        if (bb.remaining() <= 0) {
            recycle(bb);
            return;
        }

        // A negative size is left unchanged.
        if (size >= 0) {
            size += bb.remaining();
        }

        // Try to add to the lastBlock.
        if (queue.size() > 0) {
            Object[] elements = queue.elements;
            // The deque's array length is a power of two, so the mask wraps a tail of 0 to the
            // last slot.
            Object last = elements[queue.tail - 1 & elements.length - 1];
            if (last == null) {
                throw new NoSuchElementException();
            }
            final ByteBuffer lastBlock = (ByteBuffer) last;
            // bb is copied into the spare capacity after the last block's limit, and the limit is
            // then extended. For example, capacity 8192, limit 5000 and 1000 new bytes give limit
            // 6000. The position is restored so unread bytes stay readable.
            if (lastBlock.capacity() - lastBlock.limit() >= bb.remaining()) {
                ((Buffer) lastBlock).mark();
                ((Buffer) lastBlock).position(lastBlock.limit());
                ((Buffer) lastBlock).limit(lastBlock.capacity());
                lastBlock.put(bb);
                ((Buffer) lastBlock).limit(lastBlock.position());
                ((Buffer) lastBlock).reset();

                recycle(bb);
                // With count 0, readBuffer only drops empty buffers at the head.
                readBuffer(0); // drop exhausted buffers at the head
                return;
            }
        }
        queue.addLast(bb);
        readBuffer(0);
    }

    /**
     * Adds {@code bb} to the front of the chain, merging it into the first buffer when that has room
     * before its position.
     */
    public final void append(ByteBuffer bb) {
        ArrayDeque2 queue = buffers;

        if (bb.remaining() <= 0) {
            recycle(bb);
            return;
        }

        if (size >= 0) {
            size += bb.remaining();
        }

        // Try to prepend to the firstBlock.
        if (queue.size() > 0) {
            Object first = queue.elements[queue.head];
            if (first == null) {
                throw new NoSuchElementException();
            }
            ByteBuffer firstBlock = (ByteBuffer) first;
            // The room before the first block's position takes bb, and the position moves back
            // over it so these bytes are read first. For example, position 100 with 40 bytes gives
            // position 60.
            if (firstBlock.position() >= bb.remaining()) {
                ((Buffer) firstBlock).position(firstBlock.position() - bb.remaining());

                ((Buffer) firstBlock).mark();
                firstBlock.put(bb);
                ((Buffer) firstBlock).reset();

                recycle(bb);
                return;
            }
        }
        queue.addFirst(bb);
    }

    /**
     * Writes the entirety of this buffer chain to the target, consuming bytes from `this`.
     */
    public final void writeTo(BufferChain target) {
        transferTo(target, this.size);
    }

    /**
     * Removes the specified number of bytes from this and appends them to the target chain.
     */
    public final void transferTo(BufferChain target, int length) {
        ArrayDeque2 queue = buffers;

        // If fewer than length bytes are held, an invalid argument is reported and nothing moves.
        if (!(this.size >= length)) {
            Platform.reportInvalidArgument("length");
            return;
        }

        int moved = 0;
        while (moved < length) {
            final ByteBuffer b = (ByteBuffer) queue.remove();
            final int remaining = b.remaining();
            if (remaining == 0) {
                recycle(b);
                continue;
            }
            // Whole buffers are moved without copying. Only the bytes needed from the last buffer
            // are copied, and that buffer goes back to the front with its position advanced.
            if (moved + remaining <= length) {
                target.prepend(b);
                moved += remaining;
            } else {
                int bytesNeeded = length - moved;
                // Copy the bytes still needed into a pooled buffer
                ByteBuffer copyBuf = BufferChain.obtain(bytesNeeded);
                ((Buffer) copyBuf).limit(bytesNeeded);

                b.get(copyBuf.array(), 0, bytesNeeded);

                target.prepend(copyBuf);
                queue.addFirst(b); // Re-insert unconsumed portion back to queue front
                break;
            }
        }
        size -= length;
    }

    public final void readBytes(byte[] sibi) {
        final int length = sibi.length;
        ArrayDeque2 queue = buffers;

        if (!(this.size >= length)) {
            Platform.reportInvalidArgument("length");
            return;
        }

        int offset = 0;
        int remaining = length;
        // Relies on size: the head is assumed non-null while bytes remain.
        while (remaining > 0) {
            final ByteBuffer b = (ByteBuffer) queue.peek();
            final int count = Math.min(b.remaining(), remaining);

            b.get(sibi, offset, count);
            remaining -= count;
            offset += count;

            if (b.remaining() == 0) {
                queue.remove();
                recycle(b);
            }
        }
        size -= length;
    }

    public final char readChar() {
        char value = (char) readBuffer(1).get();
        size -= 1;
        return value;
    }

    /**
     * Decodes all queued bytes with {@code charset} without removing the buffers from the chain.
     */
    public final String readString(Charset charset) {
        if (charset == null) charset = Charsets.DEFAULT;

        StringBuilder sb = new StringBuilder();
        byte data[];
        int offset;
        int size;

        ArrayDeque2 queue = buffers;
        int head = queue.head;
        final int tail = queue.tail;
        // Walks the deque's array in place without removing buffers. A change to tail during the
        // walk throws.
        while (head != tail) {
            final Object[] elements = queue.elements;
            final Object item = elements[head];
            if (queue.tail != tail || item == null) throw new ConcurrentModificationException();
            head++;
            head &= elements.length - 1;

            final ByteBuffer buffer = (ByteBuffer) item;
            if (buffer.isDirect()) {
                data = new byte[buffer.remaining()];
                offset = 0;
                size = buffer.remaining();
                buffer.duplicate().get(data);
            } else {
                data = buffer.array();
                offset = buffer.arrayOffset() + buffer.position();
                size = buffer.remaining();
            }

            sb.append(new String(data, offset, size, charset));
        }
        return sb.toString();
    }

    /**
     * Returns the next available readable contiguous buffer with at least {@code count} bytes
     * remaining, or a zero length buffer if no such buffer exists.
     *
     * @param count The count, in bytes, of data needed from the next contiguous buffer.
     * @return A buffer with the needed data, or a zero length buffer.
     */
    public final ByteBuffer readBuffer(int count) {
        final ArrayDeque2 queue = buffers;

        // Throws when more bytes are requested than the chain holds.
        if (!(size >= count)) {
            throw new IllegalArgumentException("count : " + size + '/' + count);
        }

        ByteBuffer buffer = (ByteBuffer) queue.peek();
        while (buffer != null) {
            if (!buffer.hasRemaining()) {
                recycle((ByteBuffer) queue.remove());
                buffer = (ByteBuffer) queue.peek();
                continue;
            }

            // Guaranteed contiguous
            if (buffer.remaining() >= count) {
                return buffer.order(byteOrder);
            }

            // Coalesce multiple buffers into a contiguous buffer.
            final ByteBuffer contiguous = obtain(count);
            ((Buffer) contiguous).limit(count);

            byte[] contigArray = contiguous.array();

            int offset = 0;
            while (offset < count) {
                final ByteBuffer next = (ByteBuffer) queue.remove();

                final int bytesToWrite = Math.min(count - offset, next.remaining());
                next.get(contigArray, offset, bytesToWrite);
                offset += bytesToWrite;

                if (next.remaining() == 0) {
                    recycle(next);
                } else {
                    queue.addFirst(next);
                }
            }
            queue.addFirst(contiguous);

            return contiguous.order(byteOrder);
        }

        // No matching block
        return EMPTY_BUFFER;
    }

    /**
     * Clear the buffer, removing all bytes.
     */
    public final void clear() {
        final ArrayDeque2 queue = buffers;
        while (queue.size() > 0) {
            recycle((ByteBuffer) queue.remove());
        }
        this.size = 0;
    }

    /**
     * Removes first buffer from chain.
     *
     * @return The first ByteBuffer.
     */
    public final ByteBuffer removeFirst() {
        final ByteBuffer b = (ByteBuffer) buffers.remove();
        size -= b.remaining();
        return b;
    }

    public BufferChain(int i) {}
}
