/*
 * Prepares a track for phone and Sonos playback on a worker thread. It turns the track's stream
 * into an H.264 MP4 in the cache directory, or reuses an MP4 cached earlier under the track id and
 * stream signature. It then either adopts a sound file made earlier for the same track or extracts
 * a 160k MP3 from the new video, and reports the outcome to the activity's service. Output goes to
 * ".part" files first and is renamed only on success. AppGlobals.currentTrack is checked again
 * after each slow step, so a track that is no longer current gets no callbacks or error messages.
 * Exit code 255 counts as cancelled, 0 as success, and any other value as failure.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import frontier.sonostube.R;
import frontier.sonostube.Transformer.FFmpeg;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class SonosVideoTask implements Runnable {
    public final MediaLoader host;
    public final File partVideoFile;
    public final File partAudioFile;
    public final MediaItem2 track;
    public final File videoFile;
    public final File cacheDir;
    public final MediaItem2 fallbackTrack;
    public final File audioFile;

    public SonosVideoTask(MediaLoader host, File partVideoFile, File partAudioFile, MediaItem2 track, File videoFile, File cacheDir, MediaItem2 fallbackTrack, File audioFile) {
        this.host = host;
        this.partVideoFile = partVideoFile;
        this.partAudioFile = partAudioFile;
        this.track = track;
        this.videoFile = videoFile;
        this.cacheDir = cacheDir;
        this.fallbackTrack = fallbackTrack;
        this.audioFile = audioFile;
    }

    @Override
    public final void run() {
        MediaLoader host = this.host;
        File partVideoFile = this.partVideoFile;
        File partAudioFile = this.partAudioFile;
        MediaItem2 track = this.track;
        File videoFile = this.videoFile;
        File cacheDir = this.cacheDir;
        MediaItem2 fallbackTrack = this.fallbackTrack;
        File audioFile = this.audioFile;
        // Leftover partial files from an earlier attempt are removed before any encoder writes to
        // these paths.
        partVideoFile.delete();
        partAudioFile.delete();
        host.activity.runOnUiThread(new ExtractTask(host, track, (byte) 2));
        String streamUrl = track.streamUrl;
        // A "fd:" URL names a file descriptor number, so it can be used only while it matches the
        // descriptor the host holds, checked under descriptorLock.
        if (streamUrl != null && streamUrl.startsWith("fd:")) {
            synchronized (host.descriptorLock) {
                // a descriptor URL is only usable while it is still the one held open
                if (host.descriptor == null || !streamUrl.equals("fd:" + host.descriptor.getFd())) {
                    streamUrl = null;
                }
            }
        }
        if (streamUrl != null) {
            // wait up to about a minute for a running conversion to finish
            int rounds = 0;
            while (true) {
                // Each round polls up to 50 times with 20 ms sleeps, so one round lasts about 1 s
                // and 60 rounds make the one-minute limit. The loop ends early when FFmpeg goes
                // idle or the track stops being current.
                long ticks = 0L;
                if (rounds >= 60 || !FFmpeg.busy.get() || !track.equals(AppGlobals.currentTrack)) {
                    break;
                }
                for (; ticks < 50L && FFmpeg.busy.get(); ticks += 1L) {
                    SystemClock.sleep(20L);
                }
                rounds++;
            }
            String streamSignature = host.streamSignature(streamUrl);
            if (!streamSignature.isEmpty()) {
                // For example, id "abc" and signature "x1" give "abc-x1.mp4" here and
                // "abc-x1.part.mp4" for the partial file.
                videoFile = new File(cacheDir, new StringBuilder(track.id).append("-").append(streamSignature).append(".mp4").toString());
            }
            if (!streamSignature.isEmpty()) {
                partVideoFile = new File(cacheDir, new StringBuilder(track.id).append("-").append(streamSignature).append(".part.mp4").toString());
            }
            track.uri = Uri.fromFile(videoFile);
            int videoResult;
            if (!streamSignature.isEmpty() && videoFile.length() > 0L) {
                String log = "Storage: its video for the phone from the last time (" + videoFile.getName() + ")";
                ConcurrentHashMap entries = LogRegistry.entries;
                Logger3.log(log);
                // The reused file's modification time is set to now, marking it as just used.
                videoFile.setLastModified(System.currentTimeMillis());
                videoResult = 0;
            } else {
                partVideoFile.delete();
                long startTime = SystemClock.elapsedRealtime();
                host.errorShown = true;
                // The "?" on the audio map lets sources without audio encode without error.
                // "+faststart" moves the MP4 index to the front so playback can start before the
                // whole file is read.
                videoResult = FFmpeg.convertVideo(new String[]{"-y", "-i", streamUrl, "-map", "0:v:0", "-map", "0:a:0?", "-c:v", "libx264",
                        "-preset", "ultrafast", "-tune", "zerolatency", "-pix_fmt", "yuv420p", "-movflags",
                        "+faststart", "-c:a", "auto", partVideoFile.getAbsolutePath()});
                if (videoResult == 0) {
                    videoFile.delete();
                    // A failed rename is turned into code 1, so it takes the failure path and the
                    // partial file is deleted.
                    if (!partVideoFile.renameTo(videoFile)) {
                        videoResult = 1;
                    }
                }
                if (videoResult != 0) {
                    partVideoFile.delete();
                }
                // For example, code 0 logs "is encoded, 2048 KB after 5300 ms", code 255 logs "was
                // cancelled", and any other code logs "FAILED".
                String log = new StringBuilder("Storage: its video for the phone ")
                        .append(videoResult == 0 ? "is encoded, " + videoFile.length() / 1024L + " KB"
                        : videoResult == 255 ? "was cancelled" : "FAILED").append(" after ")
                        .append(SystemClock.elapsedRealtime() - startTime).append(" ms").toString();
                ConcurrentHashMap entries = LogRegistry.entries;
                Logger3.log(log);
            }
            MediaItem2 current = AppGlobals.currentTrack;
            // The current track's own sound file, when it has one, takes precedence over the
            // fallback track's.
            if (track.equals(current) && current.soundFile != null) {
                fallbackTrack = current;
            }
            File soundFile = fallbackTrack.soundFile;
            // Reuse needs a successful video, a non-empty sound file with a key, and the track
            // still current. The sound fields are then copied and extraction is skipped.
            if (videoResult == 0 && soundFile != null && soundFile.length() > 0L && fallbackTrack.soundKey != null && track.equals(AppGlobals.currentTrack)) {
                Logger3.log("Storage: its sound for Sonos is the one made before (" + soundFile.getName() + ")");
                track.soundFile = soundFile;
                track.soundKey = fallbackTrack.soundKey;
                track.soundInfo = fallbackTrack.soundInfo;
                host.activity.runOnUiThread(new PlayerActionTask2(host, (byte) 29));
                host.activity.service.onTrackPrepared(track, true);
                return;
            }
            if (track.equals(AppGlobals.currentTrack)) {
                if (videoResult == 0) {
                    host.activity.runOnUiThread(new PlayerStartTask(host, (byte) 0));
                    host.activity.service.onTrackPrepared(track, false);
                    host.errorShown = false;
                    // Audio is taken from the freshly encoded MP4, not the original stream, so the
                    // stream is read only once. "-vn" drops the video track.
                    int audioResult = FFmpeg.extractAudio(new String[]{"-i", videoFile.getAbsolutePath(), "-vn", "-map", "0:a:0?", "-b:a", "160k",
                            "-f", "mp3", partAudioFile.getAbsolutePath()});
                    if (audioResult == 0 && !partAudioFile.renameTo(audioFile)) {
                        audioResult = 1;
                    }
                    if (audioResult != 0) {
                        partAudioFile.delete();
                    }
                    // Extraction can take a while, so only a track that is still current is
                    // reported ready or failed. A cancelled extraction (255) ends silently.
                    if (track.equals(AppGlobals.currentTrack)) {
                        if (audioResult == 0) {
                            host.activity.service.onTrackReady(track);
                            return;
                        }
                        if (audioResult != 255) {
                            host.showErrorCode(host.activity.getString(R.string.sonostube_error_video) + " [Error Code 24]");
                            return;
                        }
                    }
                    return;
                }
                // A cancelled video encode (255) shows no error. Any other failure shows error
                // code 25.
                if (videoResult != 255) {
                    host.showErrorCode(host.activity.getString(R.string.sonostube_error_video) + " [Error Code 25]");
                    return;
                }
            }
            return;
        }
        // The stream URL was missing or named a descriptor that is no longer held, so no encoding
        // was attempted.
        if (track.equals(AppGlobals.currentTrack)) {
            host.showErrorCode(host.activity.getString(R.string.sonostube_error_video) + " [Error Code 25]");
            return;
        }
    }
}
