/*
 * Immutable bundle of a Frame, a HeaderInfo and an int flags value, fixed at construction.
 */
package unnamed;

public final class ResultHolder {
   public final Frame frame;
   public final HeaderInfo header;
   public final int flags;

   public ResultHolder(Frame frame, HeaderInfo header, int flags) {
      this.frame = frame;
      this.header = header;
      this.flags = flags;
   }
}
