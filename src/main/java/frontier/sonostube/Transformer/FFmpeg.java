/*
 * Drives a native FFmpeg library over JNI and runs one native job at a time: audio to MP3, video
 * to MP4, or an audio remux. The shared busy flag makes the three run methods exclusive, so a call
 * made while another runs returns 1 at once. setActiveJob records the job that the progress
 * callbacks read and turns stats on, and each run pushes the stats flag to native code before it
 * starts.
 */
package frontier.sonostube.Transformer;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AudioArgs;
import unnamed.CodecInitTask;
import unnamed.VideoArgs;

public abstract class FFmpeg {

    /**
     * Read by the progress callbacks on each report; volatile so a job set on one thread is seen
     * by callbacks on another.
     */
    public volatile static CodecInitTask activeJob;
    public volatile static boolean statsEnabled = false;

    /**
     * Held from a successful compareAndSet until that run's finally block, so at most one native
     * job runs through this class.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);

    static {
        // A failed load throws UnsatisfiedLinkError during class initialization, so every later
        // use of FFmpeg fails as well.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("ffjni");
    }

    public interface ProgressCallback {
        void onProgress(long processedDurationMs, long totalDurationMs);
    }

    private static native int nativeExtractAudioToMp3(
            String inputPath,
            String outputPath,
            int bitrateKbps,
            ProgressCallback cb
    );

    private static native int nativeConvertVideoToMp4(
            String inputPath,
            String outputPath,
            String preset,
            String tune,
            String pixFmt,
            boolean faststart,
            String audioCodec,
            ProgressCallback cb
    );

    private static native int nativeRemuxAudio(
            String videoPath,
            String mp3AudioPath,
            String outputPath,
            ProgressCallback cb
    );

    private static native void nativeCancel();
    private static native void nativeSetStatsEnabled(boolean enabled);

    public static void cancel() {
        nativeCancel();
    }

    /**
     * Nothing in this class sets statsEnabled back to false, so once this is called, stats stay on
     * for later runs.
     */
    public static void setActiveJob(CodecInitTask codecInitTask) {
        activeJob = codecInitTask;
        statsEnabled = true;
        nativeSetStatsEnabled(statsEnabled);
    }

    // Returns 0 on success, 255 when the native call returns 255, 1 otherwise
    public static int extractAudio(String[] compressCmd) {
        // Checked before busy is taken: an empty array would make the parser index cmd[-1], and
        // returning here needs no release.
        if (compressCmd.length == 0) {
            return 1;
        }
        if (!busy.compareAndSet(false, true)) {
            return 1;
        }

        try {
            AudioArgs args = parseAudioArgs(compressCmd);
            if (args == null) {
                return 1;
            }
            nativeSetStatsEnabled(statsEnabled);
            // run native with progress callback
            int rc = nativeExtractAudioToMp3((String) args.input, (String) args.output, args.bitrate, new ExtractProgressCallback());
            // 255 stays distinct; every other non-zero code collapses to 1.
            if (rc == 255) {
                return 255;
            }
            return rc == 0 ? 0 : 1;
        } finally {
            busy.set(false);
        }
    }

    // Returns 0 on success, 255 when the native call returns 255, 1 otherwise
    public static int convertVideo(String[] compressCmd) {
        if (compressCmd.length == 0) {
            return 1;
        }
        if (!busy.compareAndSet(false, true)) {
            return 1;
        }
        try {
            VideoArgs args = parseVideoArgs(compressCmd);
            if (args == null) {
                return 1;
            }
            nativeSetStatsEnabled(statsEnabled);
            // run native with progress callback
            int rc = nativeConvertVideoToMp4(
                    (String) args.input, (String) args.output,
                    (String) args.preset, (String) args.tune, (String) args.pixFmt,
                    args.faststart, (String) args.audioCodec,
                    new ConvertProgressCallback()
            );
            if (rc == 255) {
                return 255;
            }
            return rc == 0 ? 0 : 1;
        } finally {
            busy.set(false);
        }
    }

    /**
     * Defaults the bitrate to 96 kbps, reads -i and -b:a pairs, and takes the last token as the
     * output; e.g. {-i, in.m4a, -b:a, 128k, out.mp3} gives in.m4a, 128 and out.mp3. Returns null
     * unless an input was found and the output ends in .mp3, in any letter case.
     */
    public static AudioArgs parseAudioArgs(String[] cmd) {
        AudioArgs args = new AudioArgs((byte) 5);
        args.bitrate = 96;

        for (int i = 0; i < cmd.length; i++) {
            String t = cmd[i];
            if ("-i".equals(t)) {
                if (i + 1 < cmd.length) args.input = cmd[++i];
            } else if ("-b:a".equals(t) && i + 1 < cmd.length) {
                // Accepts values such as "128k"; anything unparsable gives 96
                String raw = cmd[++i];
                int kbps = 96;
                try {
                    // E.g. " 192K " trims and lowercases to "192k", loses the k, and parses to
                    // 192.
                    String value = raw.trim().toLowerCase(Locale.ROOT);
                    if (value.endsWith("k")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    kbps = Integer.parseInt(value);
                } catch (Exception ignored) {}
                args.bitrate = kbps;
            }
        }

        args.output = cmd[cmd.length - 1];

        if (args.input == null || args.output == null || !((String) args.output).toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            return null;
        }
        return args;
    }

    /**
     * Starts from fixed defaults and overrides them from -i, -preset, -tune, -pix_fmt, -movflags
     * and -c:a pairs; a flag with no following token is ignored. Returns null unless an input is
     * set and the last token ends in .mp4.
     */
    public static VideoArgs parseVideoArgs(String[] cmd) {
        VideoArgs v = new VideoArgs();
        v.preset = "ultrafast";
        v.tune = "zerolatency";
        v.pixFmt = "yuv420p";
        v.faststart = true;
        v.audioCodec = "auto";

        for (int i = 0; i < cmd.length; i++) {
            String t = cmd[i];
            if ("-i".equals(t)) {
                if (i + 1 < cmd.length) v.input = cmd[++i];
            } else if ("-preset".equals(t) && i + 1 < cmd.length) {
                v.preset = cmd[++i];
            } else if ("-tune".equals(t) && i + 1 < cmd.length) {
                v.tune = cmd[++i];
            } else if ("-pix_fmt".equals(t) && i + 1 < cmd.length) {
                v.pixFmt = cmd[++i];
            } else if ("-movflags".equals(t) && i + 1 < cmd.length) {
                String mf = cmd[++i];
                // Any value containing faststart, such as +faststart, enables it; any other value
                // turns it off.
                v.faststart = mf != null && mf.contains("faststart");
            } else if ("-c:a".equals(t) && i + 1 < cmd.length) {
                // Allow 'auto' (default), 'copy', 'aac', or 'none'.
                String ca = cmd[++i];
                // Values are trimmed and lowercased, so " AAC " becomes aac; an unknown value such
                // as opus resets to auto, even after an earlier valid -c:a.
                if (ca != null) {
                    String l = ca.trim().toLowerCase(Locale.ROOT);
                    if ("auto".equals(l) || "copy".equals(l) || "aac".equals(l) || "none".equals(l)) {
                        v.audioCodec = l;
                    } else {
                        v.audioCodec = "auto";
                    }
                }
            }
        }

        v.output = cmd[cmd.length - 1];

        if (v.input == null || v.output == null || !((String) v.output).toLowerCase(Locale.ROOT).endsWith(".mp4")) {
            return null;
        }
        return v;
    }

    /**
     * Only the MP3 path is null-checked here; the other paths go to native code as given. Busy
     * handling and return codes match the other run methods.
     */
    public static int remuxAudio(String videoPath, String mp3AudioPath, String outputPath) {
        if (mp3AudioPath == null) {
            return 1;
        }
        if (!busy.compareAndSet(false, true)) {
            return 1;
        }
        try {
            nativeSetStatsEnabled(statsEnabled);
            int rc = nativeRemuxAudio(videoPath, mp3AudioPath, outputPath, new RemuxProgressCallback());

            if (rc == 255) {
                return 255;
            }

            return rc == 0 ? 0 : 1;
        } finally {
            busy.set(false);
        }
    }
}
