package frontier.sonostube.Transformer;

import android.graphics.Bitmap;

import unnamed.ProbeResult;

/**
 * Loads the same libraries as FFmpeg. A repeat System.loadLibrary of a name already loaded is
 * ignored, so either class may load first.
 */
public abstract class FFprobe {

    static {
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("ffjni");
    }

    // -------------------------
    // Native method declarations
    // -------------------------

    /**
     * Probes metadata of a media file at the given filesystem path.
     * Returns a ';'-separated string that probeMedia(...) parses.
     */
    private static native String nativeProbe(String filePath);

    /**
     * Extracts the embedded cover art from a media file located at filePath.
     * Returns the raw image bytes.
     */
    private static native byte[] nativeCover(String filePath);

    /**
     * Extracts a frame at timeMs and returns it packed into a single int[]:
     *   out[0] = width (pixels)
     *   out[1] = height (pixels)
     *   out[2...2+(w*h)-1] = ARGB_8888 pixels, row by row (length = width*height)
     */
    private static native int[] nativeFrame(String filePath, long timeMs, int maxTextureSize);

    // -------------------------
    // Convenience wrappers
    // -------------------------

    /**
     * Synchronously probe media metadata and parse the native result into a ProbeResult.
     */
    public static ProbeResult probeMedia(String path) {
        String raw = nativeProbe(path);
        if (raw == null) return null;
        // The limit -1 keeps trailing empty fields. "a;b;1;" still gives four parts, and its blank
        // duration parses to 0.
        String[] parts = raw.split(";", -1);
        if (parts.length >= 4) {
            long dur = 0L;
            try {
                dur = Long.parseLong(parts[3]);
            } catch (NumberFormatException ignored) {}
            // Field 2 counts as true only when it is exactly "1". An unparsable duration gives 0.
            return new ProbeResult(parts[0], parts[1], "1".equals(parts[2]), dur);
        }
        return null;
    }

    /**
     * Convenience native wrapper returning raw bytes for cover art.
     */
    public static byte[] getCover(String path) {
        return nativeCover(path);
    }

    /**
     * Convenience: extract a frame and build an ARGB_8888 Bitmap from the packed pixels.
     * Returns null on failure.
     */
    public static Bitmap getFrame(long timeMs, String path) {
        // Passed to native code as the maxTextureSize argument.
        int texSize = 480;

        int[] pack = nativeFrame(path, timeMs, texSize);
        if (pack == null || pack.length < 3) return null;
        int w = pack[0];
        int h = pack[1];
        if (w <= 0 || h <= 0) return null;
        int total = w * h;
        // The length must match exactly. For a 4x3 frame that is 2 + 12 = 14 ints.
        if (pack.length != 2 + total) return null;
        // Offset 2 skips the width and height header, and the stride equals the width.
        return Bitmap.createBitmap(pack, 2, w, w, h, Bitmap.Config.ARGB_8888);
    }
}
