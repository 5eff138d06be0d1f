/*
 * One flag, atLineStart, is shared by all three append methods: each writes two spaces first when
 * it is set, then sets it from whether the text just written ended in '\n'.
 */
package unnamed;

import java.io.IOException;

// Writes through to another Appendable, indenting every line by two spaces.
public final class IndentingAppendable implements Appendable {
   /**
    * True at creation, so the very first character written is indented.
    */
   public boolean atLineStart = true;
   public final Appendable out;

   public IndentingAppendable(Appendable out) {
      this.out = out;
   }

   @Override
   public final Appendable append(char c) throws IOException {
      boolean atLineStart = this.atLineStart;
      boolean newLine = false;
      if (atLineStart) {
         this.atLineStart = false;
         this.out.append("  ");
      }

      if (c == '\n') {
         newLine = true;
      }

      this.atLineStart = newLine;
      this.out.append(c);
      return this;
   }

   @Override
   public final Appendable append(CharSequence sequence) throws IOException {
      CharSequence text = sequence;
      // A null or empty sequence still writes a pending indent and clears the flag.
      if (sequence == null) {
         text = "";
      }

      this.append(text, 0, text.length());
      return this;
   }

   @Override
   public final Appendable append(CharSequence sequence, int start, int end) throws IOException {
      CharSequence text = sequence;
      if (sequence == null) {
         text = "";
      }

      boolean newLine = this.atLineStart;
      if (newLine) {
         this.atLineStart = false;
         this.out.append("  ");
      }

      // Only the range's last character decides the flag; a '\n' inside the range passes through
      // unindented, so "a\nb" gets spaces only before the a.
      if (text.length() > 0 && end > start && text.charAt(end - 1) == '\n') {
         newLine = true;
      } else {
         newLine = false;
      }

      this.atLineStart = newLine;
      this.out.append(text, start, end);
      return this;
   }
}
