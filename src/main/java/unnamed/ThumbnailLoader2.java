/*
 * Makes thumbnails whose longer edge is at most 480 pixels and keeps them as JPEG files in the
 * directory held by head. Bitmaps come from raw image bytes, from the platform's document
 * thumbnail service, or from a video's frames or embedded cover; every path ends in shrinkToLimit.
 * Cache file names come from MediaFileUtil.hashedThumbnailName, so cachedFile, saveThumbnail and
 * deleteUnlisted agree on names only through it. Until head is set, cachedFile returns null,
 * saveThumbnail returns false and deleteUnlisted does nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail loading and disk caching.
 */
public abstract class ThumbnailLoader2 {

    /**
     * Volatile so a directory set on one thread is seen by the loaders on others.
     */
    public static volatile File head;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ConcurrentHashMap.KeySetView keys = ConcurrentHashMap.newKeySet();
    public static final ConcurrentHashMap entries = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Decodes image bytes, subsampled so the longer edge stays near 480 px. */
    public static Bitmap decodeSampled(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options measure = new BitmapFactory.Options();
        measure.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, measure);
        BitmapFactory.Options load = new BitmapFactory.Options();
        // Halves while the halved edge is still at least 480: a 2000x1500 image gives scale 2,
        // then 4 (2000/8 = 250 stops it), decodes near 500x375, and shrinkToLimit brings it to
        // 480x360.
        int scale = 1;
        while (Math.max(measure.outWidth, measure.outHeight) / (scale * 2) >= 480) {
            scale *= 2;
        }
        load.inSampleSize = scale;
        return shrinkToLimit(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, load));
    }

    /** Scales the bitmap down so its longer edge is at most 480 px. */
    public static Bitmap shrinkToLimit(Bitmap source) {
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        int max = Math.max(w, h);
        int[] target;
        // For 1000x300 the ratio is 0.48, giving 480x144; Math.max(1, ...) stops a very thin edge
        // from rounding to 0, as 5000x1 would.
        if (max > 480 && max > 0) {
            double ratio = 480.0 / max;
            target = new int[]{
                    Math.max(1, (int) Math.round(w * ratio)),
                    Math.max(1, (int) Math.round(h * ratio))};
        } else {
            target = new int[]{w, h};
        }
        // Returns the same bitmap rather than a copy when no scaling is needed.
        if (target[0] == source.getWidth() && target[1] == source.getHeight()) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, target[0], target[1], true);
    }

    /** Deletes cached thumbnails whose URI is not in the given set. */
    public static void deleteUnlisted(HashSet uris) {
        File[] files = head == null ? null : head.listFiles();
        if (files == null) return;
        // Keeps names rather than URIs so they can be matched against file names directly; an
        // empty set therefore deletes every cached file, including leftover ".part" files.
        HashSet keep = new HashSet<>();
        for (String uriString : (HashSet<String>) uris) {
            keep.add(MediaFileUtil.hashedThumbnailName(uriString));
        }
        int removed = 0;
        for (File file : files) {
            // Only successful deletions are counted toward the logged total.
            if (!keep.contains(file.getName()) && file.delete()) removed++;
        }
        if (removed > 0) {
            Logger3.debug("Picture: " + removed + " of files no playlist has are deleted");
        }
    }

    /** Returns the cached thumbnail file for the URI, or null if it is missing or empty. */
    public static File cachedFile(String uriString) {
        File file = (head == null || uriString == null) ? null
                : new File(head, MediaFileUtil.hashedThumbnailName(uriString));
        // A zero-length file counts as missing, as does a file that doesn't exist, since
        // File.length returns 0 for it.
        return (file == null || file.length() <= 0) ? null : file;
    }

    public static Bitmap loadDocumentThumbnail(Context ctx, Uri uri) {
        try {
            int edge = 480;
            // API level 29 and above uses ContentResolver.loadThumbnail; older levels use
            // DocumentsContract; any IOException or runtime failure yields null.
            return shrinkToLimit(Build.VERSION.SDK_INT >= 29
                    ? ctx.getContentResolver().loadThumbnail(uri, new Size(edge, edge), null)
                    : DocumentsContract.getDocumentThumbnail(
                            ctx.getContentResolver(), uri, new Point(edge, edge), null));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Pulls one frame or cover art out of a video.
     */
    public static Bitmap loadVideoFrame(Context context, Uri uri, boolean preferVideo, long seekMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            if (!preferVideo) {
                // Without preferVideo only the embedded picture is tried, never a frame.
                return decodeSampled(retriever.getEmbeddedPicture());
            }
            // A non-positive seek is replaced by the media's duration; if the duration is absent
            // it becomes 0, and if it can't be parsed the original value stays.
            if (seekMs <= 0) {
                try {
                    String durationString = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    seekMs = durationString != null ? Long.parseLong(durationString) : 0L;
                } catch (NumberFormatException ignored) {}
            }
            Bitmap frame = null;
            ArrayList positions = MediaFileUtil.thumbnailPositions(seekMs);
            for (Object position : positions) {
                // Positions are in milliseconds and multiplied by 1000 because the retriever takes
                // microseconds.
                long seek = (Long) position;
                Bitmap read;
                try {
                    read = Build.VERSION.SDK_INT >= 27
                            ? retriever.getScaledFrameAtTime(seek * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480)
                            : shrinkToLimit(retriever.getFrameAtTime(
                                    seek * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
                } catch (RuntimeException unsupported) {
                    read = null;
                }
                if (read == null) continue;
                // A flagged frame is only kept as a fallback while later positions are tried.
                Bitmap sample = Bitmap.createScaledBitmap(read, 16, 16, true);
                int[] pixels = new int[16 * 16];
                sample.getPixels(pixels, 0, 16, 0, 0, 16, 16);
                // A mostly dark 16x16 sample keeps the frame only as a fallback; any other frame
                // ends the search at once.
                if (MediaFileUtil.isMostlyDark(pixels)) {
                    frame = read;
                    continue;
                }
                frame = read;
                break;
            }
            // Cover art is the last resort when no position produced a frame at all.
            if (frame == null) {
                frame = decodeSampled(retriever.getEmbeddedPicture());
            }
            return frame;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including early returns, so the retriever is always
                // released.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {}
        }
    }

    /** Saves the thumbnail as JPEG, returns true on success. */
    public static boolean saveThumbnail(String uriStr, Bitmap bmp) {
        File file = (head == null || uriStr == null) ? null
                : new File(head, MediaFileUtil.hashedThumbnailName(uriStr));
        if (file == null) return false;
        File parent = file.getParentFile();
        // A missing directory is created; failure to create it makes the save fail.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Write to a temporary file and rename on success, so a crash is unlikely to leave a
        // half-written image that won't decode.
        File tmp = new File(file.getPath() + ".part");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
                return false;
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        // The result reports whether the finished file took the final name.
        return tmp.renameTo(file);
    }
}
