/*
 * Buffered stream over another stream that takes its byte arrays from the shared BUFFER_POOL: fill
 * acquires an array on first need and close releases it. Reads serve bytes from buffer[pos, count)
 * and call fill when that range is empty. fill compacts consumed bytes while keeping everything
 * from markPos on, places a byte pushed back by peekNext first, then reads as much as the source
 * offers. When limited is set, remaining caps the source bytes fill may take. eof stops further
 * fills until resetMark clears it.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PooledInputStream extends FilterInputStream {

   public static final DropboxRemote BUFFER_POOL = new DropboxRemote(new ByteArraySupplier((byte) 6));
   /**
    * When true, remaining counts the source bytes still allowed into the buffer, and a pushed-back
    * byte counts against it too.
    */
   public boolean limited;
   public int remaining;
   public byte[] buffer;
   public int pos;
   public int count;
   /**
    * A byte peekNext already took from the source but fill has not yet buffered, or -1 for none.
    */
   public int pushback = -1;
   /**
    * Buffer index from which fill keeps bytes during compaction, or -1 for none.
    */
   public int markPos = -1;
   /**
    * Set when the source is null or returned -1; fill does nothing while it is set.
    */
   public boolean eof = false;

   @Override
   public final int read() throws IOException {
      // After fill, pos can still be at count when the stream has ended, which yields -1.
      if (this.pos >= this.count) {
         this.fill();
         if (this.pos >= this.count) {
            return -1;
         }
      }

      Checks.notNull(this.buffer);
      return this.buffer[this.pos++] & 255;
   }

   public PooledInputStream(InputStream stream) {
      super(stream);
      if (stream == null) {
         this.eof = true;
      }
   }

   @Override
   public final int available() throws IOException {
      int buffered;
      if (this.buffer != null) {
         buffered = this.count - this.pos;
      } else {
         buffered = 0;
      }

      // A pending pushback byte counts as one more, unless the limit is used up, because fill
      // would not place it then.
      if (this.pushback >= 0 && (!this.limited || this.remaining > 0)) {
         buffered++;
      }

      if (buffered > 0) {
         return buffered;
      }

      // The source is asked only when nothing is buffered or pushed back and the end hasn't been
      // reached.
      if (this.eof) {
         return 0;
      }

      return this.in.available();
   }

   @Override
   public final void close() throws IOException {
      if (this.in != null) {
         super.close();
      }

      byte[] buf = this.buffer;
      if (buf == null) {
         return;
      }

      // The buffer returns to the pool and the field is cleared, so a second close doesn't release
      // it twice.
      BUFFER_POOL.release(buf);
      this.buffer = null;
   }

   public final void fill() throws IOException {
      if (!this.eof) {
         byte[] buf = this.buffer;
         if (buf == null) {
            buf = (byte[]) BUFFER_POOL.acquire();
            this.buffer = buf;
         }

         if (buf != null) {
            // Compaction runs only once bytes have been consumed; with a mark, the shift starts at
            // the mark instead, e.g. pos 10, count 16, mark 4 moves 12 bytes down to 0, giving
            // count 12, pos 6, mark 0.
            int shift = this.pos;
            if (shift != 0) {
               int mark = this.markPos;
               if (mark >= 0) {
                  shift = mark;
               }

               // drop consumed bytes, keeping everything from the mark on
               if (shift > 0) {
                  int kept = this.count - shift;
                  if (kept > 0) {
                     System.arraycopy(buf, shift, buf, 0, kept);
                  }

                  this.count = kept;
                  this.pos -= shift;
                  int currentMark = this.markPos;
                  if (currentMark >= 0) {
                     this.markPos = currentMark - shift;
                  }
               }
            }
         }

         // The read methods call fill only once pos has reached count, so moving count back to pos
         // drops no unread bytes.
         int end = this.pos;
         this.count = end;
         int pending = this.pushback;
         // The pushed-back byte goes into the buffer first and uses one unit of the limit; if the
         // limit is already spent, fill returns without reading.
         if (pending >= 0) {
            boolean isLimited = this.limited;
            if (isLimited && this.remaining <= 0) {
               return;
            }

            byte[] target = this.buffer;
            int next = this.count = end + 1;
            target[end] = (byte) pending;
            this.pushback = -1;
            if (isLimited) {
               this.remaining--;
            }

            end = next;
         }

         boolean isLimited = this.limited;
         byte[] target = this.buffer;
         int toRead;
         if (isLimited) {
            // Reads into the free tail of the buffer, capped by remaining when limited; e.g. 50
            // free bytes with remaining 20 reads at most 20.
            toRead = Math.min(target.length - end, this.remaining);
         } else {
            toRead = target.length - end;
         }

         if (toRead > 0) {
            int read = this.in.read(this.buffer, this.count, toRead);
            if (read > 0) {
               this.count += read;
               if (this.limited) {
                  this.remaining -= read;
               }

               // After a successful read, keeps reading while there is room, the limit allows
               // more, and available() reports bytes; it stops rather than issue a read when
               // available() reports none or throws.
               while (this.buffer.length - this.count > 0 && (!this.limited || this.remaining > 0)) {
                  try {
                     if (this.in.available() < 1) {
                        break;
                     }
                  } catch (IOException e) {
                     break;
                  }

                  boolean limitedNow = this.limited;
                  byte[] current = this.buffer;
                  int more;
                  if (limitedNow) {
                     more = Math.min(current.length - this.count, this.remaining);
                  } else {
                     more = current.length - this.count;
                  }

                  if (more <= 0) {
                     break;
                  }

                  read = this.in.read(this.buffer, this.count, more);
                  if (read <= 0) {
                     break;
                  }

                  this.count += read;
                  if (this.limited) {
                     this.remaining -= read;
                  }
               }
            }

            // read holds the last result, including one from the loop, so a -1 from any read here
            // marks the end of the stream.
            if (read == -1) {
               this.eof = true;
            }
         }
      }
   }

   /**
    * Reports whether another byte can be read without consuming it; when nothing is buffered or
    * pending, it reads one byte into pushback, where the next fill moves it into the buffer.
    */
   public final boolean peekNext() throws IOException {
      if (this.pos >= this.count && this.pushback < 0) {
         if (this.eof) {
            return false;
         }

         int next = this.in.read();
         if (next == -1) {
            this.eof = true;
            return false;
         }

         this.pushback = next;
      }

      return true;
   }

   /**
    * Clears eof so that fill tries the source again; a null source stays at its end.
    */
   public final void resetMark() {
      if (this.in != null) {
         this.eof = false;
      }
   }

   @Override
   public final int read(byte[] target, int offset, int length) throws IOException {
      Checks.notNull(target);
      if (offset < 0 || length < 0 || length > target.length - offset) {
         throw new IndexOutOfBoundsException();
      }

      if (length == 0) {
         return 0;
      }

      // Fills only when the buffer is empty, so one call copies at most one buffer's worth; e.g.
      // 10 buffered and length 4 copies 4 and advances pos by 4.
      int buffered = this.count - this.pos;
      if (buffered <= 0) {
         this.fill();
         buffered = this.count - this.pos;
      }

      int copied = Math.min(buffered, length);
      if (copied <= 0) {
         return -1;
      }

      Checks.notNull(this.buffer);
      System.arraycopy(this.buffer, this.pos, target, offset, copied);
      this.pos += copied;
      return copied;
   }
}
