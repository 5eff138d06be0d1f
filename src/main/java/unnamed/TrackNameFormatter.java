/*
 * Turns a Format into a display label. It first decides whether the format is video, audio or
 * neither. It then joins the non-empty parts, such as role, resolution, language, channel layout
 * and bitrate, through the exo_item_list string, with a fallback when all are empty. i wraps a
 * non-null resource in a BitmapResource, and j builds a q9 whose second argument depends on kind.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import frontier.sonostube.R;

import java.util.Locale;

/**
 * Builds human readable track labels from a {@link Format}.
 */

public final class TrackNameFormatter implements yo1, sb2, r51 {
   public final Resources resources;
   /**
    * Only j reads kind: 2 selects the asset-descriptor source, and anything else uses te2.b. The
    * one-argument constructor sets 1.
    */
   public final byte kind;

   public TrackNameFormatter(Resources resources, byte kind) {
      this.kind = kind;
      this.resources = resources;
   }

   public TrackNameFormatter(Resources resources) {
      this.kind = 1;
      // getClass serves as a null check and throws NullPointerException on a null Resources.
      resources.getClass();
      this.resources = resources;
   }

   public final String buildLanguageLabel(Format format) {
      String returnString;
      String language = format.language;
      String language1 = format.label;
      // An empty language or "und" produces no language name.
      if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
         Locale locale = Locale.forLanguageTag(language);
         String deviceInfo = ArrayUtils.DEVICE_INFO;
         Locale locale1 = Locale.getDefault(Locale.Category.DISPLAY);
         // The name is rendered in the display locale, and its first code point is upper-cased in
         // that locale. For example, "français" becomes "Français".
         returnString = locale.getDisplayName(locale1);
         if (!TextUtils.isEmpty(returnString)) {

            try {
               int offset = returnString.offsetByCodePoints(0, 1);
               returnString = returnString.substring(0, offset).toUpperCase(locale1) + returnString.substring(offset);
            } catch (IndexOutOfBoundsException ignored) {
            }

         } else {
            returnString = "";
         }
      } else {
         returnString = "";
      }


      // The role text follows the language. When both are empty, the format's own label is used,
      // or an empty string if there is none.
      returnString = joinNonEmpty(returnString, buildRoleLabel(format));
      return TextUtils.isEmpty(returnString) ? TextUtils.isEmpty(language1) ? "" : language1 : returnString;
   }

   public final String buildRoleLabel(Format format) {
      String returnString = "";
      int roleFlags = format.roleFlags;
      Resources resources = this.resources;
      String s;
      // Each set bit adds one role string in a fixed order: 2 alternate, 4 supplementary, 8
      // commentary. Closed captions are added last when bit 64 or 1024, together mask 1088, is
      // set.
      if ((roleFlags & 2) != 0) {
         s = resources.getString(R.string.exo_track_role_alternate);
         returnString = joinNonEmpty(returnString, s);
      }

      if ((roleFlags & 4) != 0) {
         s = resources.getString(R.string.exo_track_role_supplementary);
         returnString = joinNonEmpty(returnString, s);
      }

      if ((roleFlags & 8) != 0) {
         s = resources.getString(R.string.exo_track_role_commentary);
         returnString = joinNonEmpty(returnString, s);
      }

      if ((roleFlags & 1088) != 0) {
         returnString = joinNonEmpty(returnString, resources.getString(R.string.exo_track_role_closed_captions));
      }

      return returnString;
   }

   public final String buildTrackLabel(Format format) {
      // When the sample MIME type gives -1, the codecs string decides. A video codec sets 2, and
      // otherwise an audio codec sets 1. Failing both, set dimensions mean 2 and a set channel
      // count or sample rate means 1. The branches below treat 2 as video and 1 as audio.
      int trackType = MimeTypes2.getTrackType(format.sampleMimeType);
      String trackLabel;
      if (trackType == -1) {
         String s = null;
         if (format.codecs != null) {
            String[] splitCodecs = ArrayUtils.splitCodecs(format.codecs);
            int length = splitCodecs.length;

            for(int i = 0; i < length; ++i) {
               String mediaMimeType = MimeTypes2.getMediaMimeType(splitCodecs[i]);
               if (mediaMimeType != null && MimeTypes2.isVideo(mediaMimeType)) {
                  s = mediaMimeType;
                  break;
               }
            }
         }

         if (s != null) {
            trackType = 2;
         } else {
            s = null;
            if (format.codecs != null) {
               String[] splitCodecs = ArrayUtils.splitCodecs(format.codecs);
               int length = splitCodecs.length;

               for(int i = 0; i < length; ++i) {
                  String mediaMimeType = MimeTypes2.getMediaMimeType(splitCodecs[i]);
                  if (mediaMimeType != null && MimeTypes2.isAudio(mediaMimeType)) {
                     s = mediaMimeType;
                     break;
                  }
               }
            }

            if (s != null) {
               trackType = 1;
            } else if (!(format.width == -1 && format.height == -1)) {
               trackType = 2;
            } else {
               trackType = !(format.channelCount == -1 && format.sampleRate == -1) ? 1 : -1;
            }
         }
      }

      String ret = "";
      Resources resources = this.resources;
      if (trackType == 2) {
         String resolution = "";
         int bitrate = format.bitrate;
         int width = format.width;
         int height = format.height;
         String roleLabel = buildRoleLabel(format);
         // Resolution appears only when both width and height are set. The bitrate is divided by
         // 1,000,000 before formatting, so 2500000 becomes 2.5.
         if (!(width == -1 || height == -1)) {
            Object[] obj = new Object[] {width, height};
            resolution = resources.getString(R.string.exo_track_resolution, obj);
         }

         if (bitrate != -1) {
            Object[] obj = new Object[] {bitrate / 1000000.0F};
            ret = resources.getString(R.string.exo_track_bitrate, obj);
         }

         // Video labels join role, resolution and bitrate in that order.
         trackLabel = joinNonEmpty(roleLabel, resolution, ret);
      } else {
         String returnString;
         if (trackType == 1) {
            int bitrate = format.bitrate;
            int channelCount = format.channelCount;
            returnString = buildLanguageLabel(format);
            String returnString1;
            // Channel counts map to names: 1 mono, 2 stereo, 6 or 7 the 5.1 string, 8 the 7.1
            // string, and any other positive count the generic surround string. Unset or zero adds
            // nothing.
            if (channelCount != -1 && channelCount >= 1) {
               if (channelCount != 1) {
                  if (channelCount != 2) {
                     if (channelCount != 6 && channelCount != 7) {
                        if (channelCount != 8) {
                           returnString1 = resources.getString(R.string.exo_track_surround);
                        } else {
                           returnString1 = resources.getString(R.string.exo_track_surround_7_point_1);
                        }
                     } else {
                        returnString1 = resources.getString(R.string.exo_track_surround_5_point_1);
                     }
                  } else {
                     returnString1 = resources.getString(R.string.exo_track_stereo);
                  }
               } else {
                  returnString1 = resources.getString(R.string.exo_track_mono);
               }
            } else {
               returnString1 = "";
            }

            if (bitrate != -1 ) {
               Object[] obj = new Object[] {bitrate / 1000000.0F};
               ret = resources.getString(R.string.exo_track_bitrate, obj);
            }

            trackLabel = joinNonEmpty(returnString, returnString1, ret);
         } else {
            // A format that is neither video nor audio falls back to the language and role label.
            trackLabel = buildLanguageLabel(format);
         }
      }

      // With nothing else to show, a non-blank language goes into exo_track_unknown_name;
      // otherwise exo_track_unknown is used.
      if (!trackLabel.isEmpty()) {
         return trackLabel;
      } else {
         String language = format.language;
         return language != null && !language.trim().isEmpty() ? resources.getString(R.string.exo_track_unknown_name, language) : resources.getString(R.string.exo_track_unknown);
      }
   }

   /**
    * Empty parts are dropped and the rest are nested pairwise through exo_item_list, so a, b and c
    * become format(format(a, b), c). Parts must be non-null for isEmpty.
    */
   public final String joinNonEmpty(String... texts) {
      String s = "";
      int length = texts.length;
      for(int i = 0; i < length; ++i) {
         String text = texts[i];
         if (!text.isEmpty()) {
            if (TextUtils.isEmpty(s)) {
               s = text;
            } else {
               Resources resources = this.resources;
               Object[] obj = new Object[] {s, text};
               s = resources.getString(R.string.exo_item_list, obj);
            }
         }
      }

      return s;
   }

   @Override
   public final oo1 i(oo1 resource, hb1 options) {
      // A null resource yields null; otherwise it is wrapped with this object's Resources in a new
      // BitmapResource.
      if (resource == null) {
         return null;
      } else {
         Resources resources = this.resources;
         BitmapResource bitmapResource = new BitmapResource(resources, resource);
         return bitmapResource;
      }
   }

   @Override
   public final q51 j(o8 factory) {
      byte kind = this.kind;
      Resources resources = this.resources;
      q9 loader;
      // Kind 2 passes the value of factory.p(Uri.class, AssetFileDescriptor.class) to q9; every
      // other kind passes te2.b.
      switch (kind) {
         case 2:
            loader = new q9(resources, factory.p(Uri.class, AssetFileDescriptor.class));
            break;
         default:
            loader = new q9(resources, te2.b);
         }

      return loader;
   }

}
