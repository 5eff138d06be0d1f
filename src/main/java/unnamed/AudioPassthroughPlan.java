/*
 * Holds one of two shapes, chosen by the constructor and recorded in kind. Kind 0 keeps a new
 * array of the given size in detail. Kind 1 keeps a mode number, a text detail, a payload and
 * whether the phone is audible. Only kind 1 gets a custom toString, which names the mode and then
 * appends the detail and a silence note.
 */
package unnamed;

import java.io.Serializable;

/**
 * How the audio stream is handled, with an optional detail and whether the phone plays silence.
 */

public final class AudioPassthroughPlan {
   public Object payload;
   public final Serializable detail;
   public int mode;
   public boolean phoneAudible;
   /**
    * Selects the toString branch; it is final, so only the constructors set it.
    */
   public final byte kind;


   public AudioPassthroughPlan(int size) {
      this.kind = 0;
      this.detail = new ob2[size];
      this.phoneAudible = false;
   }

   public AudioPassthroughPlan(int mode, String detail, String payload, boolean phoneAudible) {
      this.kind = 1;
      this.mode = mode;
      this.detail = detail;
      this.payload = payload;
      this.phoneAudible = phoneAudible;
   }

   @Override
   public final String toString() {
      switch (kind) {
         case 1:
            String modeName;
            // Modes 1 to 5 map to names, and any other value prints the literal text null.
            // Example: mode 3 with phoneAudible false yields COPY_MP3, then the wrapped detail if
            // there is one, then ", the phone plays silence".
            if (mode != 1) {
               if (mode != 2) {
                  if (mode != 3) {
                     if (mode != 4) {
                        if (mode != 5) {
                           modeName = "null";
                        } else {
                           modeName = "NO_SOUND";
                        }
                     } else {
                        modeName = "CONVERT_MP3";
                     }
                  } else {
                     modeName = "COPY_MP3";
                  }
               } else {
                  modeName = "COPY_M4A";
               }
            } else {
               modeName = "AS_IT_IS";
            }

            StringBuilder builder = new StringBuilder(modeName);
            // The cast holds because kind 1 stores a String here; a null detail adds nothing.
            String detail = (String)this.detail;
            String detailText;
            if (detail != null) {
               detailText = StringFormat.wrap(" (", detail, ")");
            } else {
               detailText = "";
            }

            builder = builder.append(detailText);
            String silenceNote;
            if (!phoneAudible) {
               silenceNote = ", the phone plays silence";
            } else {
               silenceNote = "";
            }

            builder.append(silenceNote);
            return builder.toString();
         default:
            return super.toString();
      }
   }
}
