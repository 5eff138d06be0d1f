/*
 * Helpers for media thumbnails and type checks. They build a thumbnail file name from a key, pick
 * sample positions for thumbnails, decide from a MIME type or file extension whether something is
 * video, and judge from packed RGB pixels whether an image is nearly black.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class MediaFileUtil {
    public static String hashedThumbnailName(final String key) {
        try {
            // Only the first 12 of the 20 SHA-1 bytes are used, so the name is 24 lowercase hex
            // characters plus ".jpg".
            final var digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            final var sb = new StringBuilder();
            for (var j = 0; j < 12; ++j) {
                sb.append(String.format(Locale.ROOT, "%02x", digest[j]));
            }
            return sb + ".jpg";
        } catch (final NoSuchAlgorithmException ignored) {
            // Fallback name if SHA-1 is unavailable: the hex of String.hashCode, so names are
            // shorter and collide more easily.
            return Integer.toHexString(key.hashCode()) + ".jpg";
        }
    }

    /**
     * Returns distinct positions: a tenth of n capped at 10000, three tenths capped at 30000, then
     * 0. For n = 50000 this gives [5000, 15000, 0]. For n = 5 it gives [0, 1] and adds no second
     * 0. For n <= 0 it gives [0].
     */
    public static ArrayList<Long> thumbnailPositions(final long n) {
        final var list = new ArrayList<Long>();
        if (n > 0L) {
            list.add(Math.min(n / 10L, 10000L));
            final long min = Math.min(n * 3L / 10L, 30000L);
            if (!list.contains(min)) {
                list.add(min);
            }
        }
        if (!list.contains(0L)) {
            list.add(0L);
        }
        return list;
    }

    public static boolean isVideoFile(final String s, final String str) {
        // A usable MIME type decides on its own; a generic octet-stream type falls through to the
        // extension check.
        if (s != null && !s.isEmpty() && !s.equals("application/octet-stream")) {
            return s.startsWith("video/");
        }
        final String s2 = "";
        String substring = s2;
        if (str != null) {
            final int lastIndex = str.lastIndexOf('.');
            substring = s2;
            if (lastIndex >= 0) {
                // Takes the text after the last dot, lowercased, so "Clip.MKV" matches "mkv"; a
                // null name or no dot leaves an empty string, which matches nothing.
                substring = str.substring(lastIndex + 1).toLowerCase(Locale.ROOT);
            }
        }
        return videoExtensions.contains(substring);
    }

    // Average luma of the pixels, normalized to 0..1
    public static boolean isMostlyDark(final int[] array) {
        double n = 0.0;
        if (array.length != 0) {
            int i = 0;
            while (i < array.length) {
                final var n2 = array[i];
                ++i;
                // Weights blue, green and red with 0.114, 0.587 and 0.299, reading red from bits
                // 16 to 23.
                n += (n2 & 0xFF) * 0.114 + ((n2 >> 8 & 0xFF) * 0.587 + (n2 >> 16 & 0xFF) * 0.299);
            }
            n = n / array.length / 255.0;
        }
        // An empty array keeps n at 0 and so counts as dark.
        return n < 0.06;
    }

    public static final HashSet mediaDocumentAuthorities;
    static {
        mediaDocumentAuthorities = new HashSet(
                Arrays.asList("com.android.providers.downloads.documents", "com.android.providers.media.documents",
                        "com.android.externalstorage.documents", "media", "downloads"));
    }
    public static final HashSet videoExtensions;
    static {
        videoExtensions = new HashSet(Arrays.asList("mp4", "m4v", "mov", "mkv", "webm", "avi", "wmv", "asf", "ts", "m2ts", "mts",
                "3gp", "3g2", "flv", "mpg", "mpeg", "ogv"));
    }

}
