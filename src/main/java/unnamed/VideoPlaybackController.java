/*
 * Drives video playback for the player screen: the constructor wires the activity's buttons, seek
 * bar and decoder hook to a VideoPlayer and registers this object as its callback. For a YouTube
 * item, data flows from extractYouTube (a blocking Python call) to onYouTubeParsed, then
 * chooseStream and selectStream, and finally to a StreamExtractTask on a worker thread; local
 * tracks go through preloadTrack, awaitAndPlay and buildDidlMetadata instead. The chosen streams,
 * queue neighbours and zone metadata are shared through static AppGlobals fields rather than
 * returned. Counters such as trackSerial, requestGen, extractSeq, switchGeneration, loadSerial and
 * requestCounter are bumped to mark older background work as superseded. UI changes are posted
 * with runOnUiThread or main-looper handlers.
 */
package unnamed;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.chaquo.python.PyObject;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;
import frontier.sonostube.Transformer.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself with player.setCallback in the constructor, so player events arrive through the
 * PlaybackListener methods of this instance.
 */
public final class VideoPlaybackController implements PlaybackListener {

    /**
     * selectStream scans this table top to bottom and takes the first usable entry, so the row
     * order is the preference order: height descending, and within a height the 60 fps rows come
     * before the 30 fps rows. Rows with a null mime type skip the hardware-decoder check.
     */
    public static final VideoFormat[] VIDEO_FORMATS = {
            new VideoFormat(2160, "v2160f", "video/x-vnd.on2.vp9", 3840, 60),
            new VideoFormat(2160, "v2160", "video/x-vnd.on2.vp9", 3840, 30),
            new VideoFormat(1440, "v1440f", "video/x-vnd.on2.vp9", 2560, 60),
            new VideoFormat(1440, "v1440", "video/x-vnd.on2.vp9", 2560, 30),
            new VideoFormat(1080, "v1080f", "video/x-vnd.on2.vp9", 1920, 60),
            new VideoFormat(1080, "p1080f", "video/avc", 1920, 60),
            new VideoFormat(1080, "v1080", "video/x-vnd.on2.vp9", 1920, 30),
            new VideoFormat(1080, "p1080", null, 1920, 30),
            new VideoFormat(720, "v720f", "video/x-vnd.on2.vp9", 1280, 60),
            new VideoFormat(720, "p720f", "video/avc", 1280, 60),
            new VideoFormat(720, "b720", null, 1280, 30),
            new VideoFormat(720, "v720", "video/x-vnd.on2.vp9", 1280, 30),
            new VideoFormat(720, "p720", null, 1280, 30),
            new VideoFormat(480, "v480", "video/x-vnd.on2.vp9", 854, 30),
            new VideoFormat(480, "p480", null, 854, 30),
    };

    /**
     * Most of the view fields below are taken from the activity in the constructor and never
     * reassigned. Several of them point at activity views whose names differ from the field names.
     */
    public final MainActivity activity;
    public final ChapterController chapters;
    public final VideoPlayer player;
    public final PlayerLayout layout;

    public final TextView titleText;
    public final TextView timeText;
    public final TextView totalText;
    public final TextView chapterText;
    public final ImageView thumbView;
    public final ImageView coverView;
    public final ImageView logoView;

    public final ImageButton repeatButton;
    public final ImageButton playButton;
    public final ImageButton nextButton;
    public final ImageButton prevButton;
    public final ImageButton stopButton;
    public final ImageButton shuffleButton;

    public final ProgressBar loadingBar;
    public final SeekBar seekBar;
    public final CircleProgressView circleProgress;
    public final TelephonyManager telephony;
    /**
     * A value of -1 or 0 means no resume point. restorePosition only fills it while it is not
     * positive, playUri seeks to it when it is positive, and extractYouTube treats a positive
     * value as a pending seek.
     */
    public long savedPosition = -1L;
    public int switchCount = 0;
    public long lastSeekTime = 0;
    public int retryCount = 0;
    public static final long[] RETRY_DELAYS_MS = {0L, 8000L, 16000L};
    public int pendingCount;
    /**
     * Holds the latest value handed out by nextRequestId. It is volatile so that worker threads
     * read the current id.
     */
    public volatile int pendingStreamId = -1;
    public boolean mediaLoaded = false;
    public boolean wasPlaying;
    public volatile boolean stopRequested;
    public boolean errorShown;
    public int lastPhoneState = Integer.MIN_VALUE;
    public Object phoneListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean loadingShown = false;
    public int requestGen = 0;
    public String pendingSourceKey = null;
    public long pendingSeek = -1L;
    /**
     * playItem creates a fresh object for each background cache load and clears it when no
     * download is needed. The worker receives the same object, so its identity marks the newest
     * request.
     */
    public volatile Object pendingToken = null;
    /**
     * Guarded by descriptorLock: closeDescriptor and the "fd:" branch of streamSignature both
     * synchronize on that lock before touching it.
     */
    public ParcelFileDescriptor descriptor;
    public final Object descriptorLock = new Object();
    /**
     * Starts with a count of zero, so awaitAndPlay returns at once until preloadTrack installs a
     * latch with a count of one.
     */
    public volatile CountDownLatch loadLatch = new CountDownLatch(0);
    public boolean threadStarted = false;
    public final Handler pendingHandler =
            new Handler(Looper.getMainLooper());
    public int trackSerial = 0;
    /**
     * stopPlayback sets this back to false. isCurrent, onStreamEnded, canSwitchQuality and
     * extractYouTube all refuse to go on while it is true.
     */
    public volatile boolean stopped = false;
    public volatile int extractSeq = 0;
    public String lastStreamKey = null;
    public long lastKnownPosition = 0L;
    /**
     * Incremented once per extractYouTube call. Comparing the value after the blocking extractor
     * returns shows whether a newer extraction started in the meantime.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Label-to-URL map from the last successful parse in onYouTubeParsed. buildSourceSwitch
     * resolves streams against it again when the quality changes.
     */
    public HashMap currentStreams = null;
    public boolean hlsActive = false;
    public boolean needsQualityCheck = false;
    public final Handler switchHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by switchSource, loadAndPlay and bumpRequest. Each SwitchTimeoutTask and the
     * UiActionTask from loadAndPlay receive the value current at posting time.
     */
    public int switchGeneration = 0;
    /**
     * currentLoadKey, cachedStreams, loadStartedAt, loadInFlight, pendingCallback and loadSerial
     * together form prepareThen's one-entry cache and its in-flight bookkeeping.
     */
    public String currentLoadKey = null;
    public HashMap cachedStreams = null;
    public long loadStartedAt = 0;
    public boolean loadInFlight = false;
    /**
     * Only the latest callback is kept. A second prepareThen call for the same in-flight key
     * replaces the earlier callback rather than queueing both.
     */
    public Runnable pendingCallback = null;
    public int loadSerial = 0;
    public final Handler prepareHandler = new Handler(Looper.getMainLooper());
    public int networkRetries = 0;

    /**
     * Runs on the main thread while the activity's views already exist, because every view field
     * is read from the activity here and most of them are final.
     */
    public VideoPlaybackController(MainActivity activity) {
        this.activity = activity;
        this.chapters = new ChapterController(activity);
        this.chapterText = activity.findViewById(R.id.chapter_text);
        this.player = activity.videoPlayer;
        this.layout = activity.playerLayout;
        this.titleText = activity.titleText;
        this.timeText = activity.positionText;
        this.totalText = activity.durationText;
        this.thumbView = activity.hintView;
        this.coverView = activity.blackScreen;
        this.logoView = activity.audioView;
        this.repeatButton = activity.orderButton;
        this.playButton = activity.playButton;
        this.nextButton = activity.backwardButton;
        this.prevButton = activity.forwardButton;
        this.stopButton = activity.resyncButton;
        this.shuffleButton = activity.replayButton;
        this.loadingBar = activity.playerLoadBar;
        this.seekBar = activity.progressBar;
        this.circleProgress = activity.decodeProgress;
        this.telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        this.pendingCount = 0;
        this.wasPlaying = false;
        this.stopRequested = false;
        this.errorShown = false;

        // 1. Initialize Player Listeners
        this.player.setCallback(this);

        // 2. Initialize Button Listeners
        this.playButton.setOnClickListener(new ClickAction2(this, (byte) 3));
        // The previous and next list buttons come from the activity directly. The fields
        // nextButton and prevButton are bound to other activity views below.
        activity.preButton.setOnClickListener(new ClickAction2(this, (byte) 0));
        activity.nextButton.setOnClickListener(new ClickAction2(this, (byte) 1));
        this.nextButton.setOnClickListener(
                new SyncDelayClickListener(this, activity, (byte) 0));
        this.prevButton.setOnClickListener(
                new SyncDelayClickListener(this, activity, (byte) 1));
        this.stopButton.setOnClickListener(new ClickAction2(this, (byte) 2));

        this.shuffleButton.setOnClickListener(
                new SyncDelayClickListener(this, activity, (byte) 2));

        // 3. Initialize UI Controls
        this.seekBar.setMax(10000);
        // The bar's maximum is 10000, set just above, so progressFor expresses a position in
        // ten-thousandths of the duration: 30 s of 120 s is 2500.
        this.seekBar.setOnSeekBarChangeListener(
                new SeekBarHandler(this, activity, (byte) 2));
        // Registers a job with FFmpeg when the controller is built, so the decoder hook exists
        // before any playback starts.
        FFmpeg.setActiveJob(new CodecInitTask(this, activity, (byte) 13));
    }

    /**
     * Picks the best stream no taller than maxHeight and writes it to AppGlobals.leftPanel, plus
     * an audio stream to rightPanel when one applies. If nothing matches, the globals are left
     * unchanged, so callers clear them first and check for null afterwards. Example with maxHeight
     * 1080 and a map holding p1080f and v1080: rows above 1080 are skipped by height, v1080f is
     * absent, p1080f is dropped if no hardware avc decoder handles 1920x1080 at 60 fps, and v1080
     * is then taken if VP9 passes.
     */
    public static void selectStream(HashMap map, int maxHeight) {
        VideoFormat[] fmts = VIDEO_FORMATS;
        int length = fmts.length;

        for (int i = 0; i < length; i++) {
            VideoFormat fmt = fmts[i];
            String url = (String) map.get(fmt.label);
            short codecHeight = fmt.height;

            // Pre-check: cheap primitive comparisons and null/URL check first
            if (codecHeight <= maxHeight && url != null) {

                // Only check hardware support if a specific mimetype is defined
                String mime = fmt.mimeType;
                if (mime != null) {
                    short width = fmt.width;
                    byte fps = fmt.frameRate;
                    boolean hwOk;
                    // The lookup and the fill happen under one class lock, so two threads asking
                    // about the same key do not both run the codec query.
                    synchronized (CodecCache.class) {
                        // The key holds mime type, height and frame rate but not width. In the
                        // table, each height comes with a single width.
                        String cacheKey = mime + " " + codecHeight + " " + fps;

                        Boolean cached = (Boolean) CodecCache.results.get(cacheKey);
                        hwOk = (cached != null) ? cached : checkCodec(mime, width, codecHeight, fps, cacheKey);
                    }

                    // A row whose codec has no hardware support is skipped, and the scan moves on
                    // to the next lower-preference row.
                    if (!hwOk) continue;
                }

                // Only the first passing row reaches this point, because the method returns right
                // after.
                AppGlobals.leftPanel = new StreamRef(fmt.height, url);

                // Labels starting with "b" are used without attaching the separate "audio" URL;
                // all other labels get it when the map has one. rightPanel is never cleared here,
                // so a stale value survives unless the caller reset it.
                if (!fmt.label.startsWith("b") && map.containsKey("audio")) {
                    AppGlobals.rightPanel = new StreamRef(0, (String) map.get("audio"));
                }

                Logger3.debug("Player_Extract stream ".concat(fmt.label));
                return;
            }
        }
    }

    // Called with the CodecCache lock held; stores the result in the cache
    private static boolean checkCodec(String mime, short width, short height, byte fps, String cacheKey) {
        // The first codec that supports the size and frame rate decides the result, and the result
        // is that codec's hardware flag. If no codec matches, the result stays false.
        boolean result = false;
        try {
            for (CodecInfo ci : CodecList.queryCodecs(mime, false, false)) {
                if (ci.supports(width, height, fps)) {
                    result = ci.hardware;
                    Logger3.debug("VideoCodecs " + cacheKey + ": " + ci.name + " hardware=" + result);
                    break;
                }
            }
        } catch (CodecQueryException | RuntimeException e) {
            Logger3.debug("VideoCodecs " + cacheKey + " query failed: " + e);
        }
        // False is cached as well, including after a failed query, so later calls with the same
        // key return from the cache without querying again.
        CodecCache.results.put(cacheKey, result);
        return result;
    }

    /**
     * Rounds down to the whole second, then adds a lag derived from AppGlobals.volume (only when
     * that value is negative) plus a fixed 150 ms. Example: rawPos 12345 with volume -0.25 gives
     * 12000 + 250 + 150 = 12400. With volume 0.5 the lag clamps to 0 and the result is 12150.
     */
    public static long adjustedPosition(long rawPos) {
        long truncated = rawPos / 1000L * 1000L;
        int volLag = Math.max(0, Math.round(-AppGlobals.volume * 1000.0F));
        return truncated + (long) volLag + 150L;
    }

    public final void showLoadingState() {
        PlayerActionTask2 runnable = new PlayerActionTask2(this, (byte) 23);
        this.activity.runOnUiThread(runnable);
    }

    /**
     * Starts BackgroundTask3 only when a zone device resolves from AppGlobals.lastError, a media
     * URL is set in errorTitle, minItems is 1 and an item is current. Otherwise it falls back to
     * the loading-state UI task.
     */
    public final void loadCover() {
        SonosZone device;

        if (AppGlobals.lastError == null) {
            device = null;
        } else {
            device = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
        }

        String cachedUri = AppGlobals.errorTitle;

        if (device != null && cachedUri != null && AppGlobals.minItems == 1 && AppGlobals.currentItem != null) {
            // threadStarted stops a second worker from starting while the flag stays set. When it
            // is already set, the method returns without showing the loading state either.
            if (this.threadStarted) return;
            this.threadStarted = true;
            Thread worker = new Thread(new BackgroundTask3(this, device, cachedUri, (byte) 12));
            worker.start();
            return;
        }

        this.showLoadingState();
    }

    /**
     * The latch is replaced before the task is posted. That way a thread calling awaitAndPlay
     * right after always waits on this preload's latch, never on an older one.
     */
    public final void preloadTrack(final LocalTrack track, final boolean resetLatch) {
        // Create a new latch and post the preload task to the UI thread
        CountDownLatch latch = this.loadLatch = new CountDownLatch(1);
        activity.runOnUiThread(new PreloadTask(this, track, latch, resetLatch));
    }

    /**
     * Waits at most 5 s for the preload latch. It then continues whether the wait succeeded, timed
     * out or was interrupted. After that it records the track, builds its metadata and starts the
     * extract worker.
     */
    public final void awaitAndPlay(final LocalTrack track) {
        // The wait happens only off the main thread. The preload task runs on the main thread, so
        // blocking the main thread here could only end in the 5 s timeout.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                boolean done = loadLatch.await(5, TimeUnit.SECONDS);
                if (!done) {
                    Logger3.debug("Storage: the Stop before the file's track is not answered after 5 s, the track goes on");
                }
            } catch (InterruptedException ignored) {}
        }
        // buildDidlMetadata must run before the worker starts, because it fills errorTitle,
        // statusText and errorBody, which showTrackInfo later sends to the zone.
        AppGlobals.primaryPlayer = track;
        buildDidlMetadata(track);
        Thread worker = new Thread(new ExtractTask(this, track, (byte) 3));
        worker.start();
    }

    /**
     * Chooses what plays after the current item ends, based on the repeat mode, on whether a local
     * queue track is active, and on the column mode. In RepeatOne with neither a local track nor
     * an item, and in the local-queue case with no next item, nothing happens.
     */
    public final void playNext() {
        // RepeatOne mode: replay current track
        if (AppGlobals.sortMode == PlaybackOrder.RepeatOne) {
            if (AppGlobals.primaryPlayer != null) {
                preloadTrack(AppGlobals.primaryPlayer, true);
                return;
            }
            if (AppGlobals.currentItem != null) {
                playItem(AppGlobals.currentItem);
                return;
            }
        }

        // A local track is playing from the queue: play the next item
        else if (AppGlobals.fallbackStream != null && AppGlobals.primaryPlayer != null) {
            if (AppGlobals.backupStream != null) {
                playItem(AppGlobals.backupStream);
                return;
            }
        }

        // Item available
        else if (AppGlobals.currentItem != null) {

            if (AppGlobals.columnCount == 1) {

                if (AppGlobals.isVisible) {

                    // No next item yet: remember the current one until it is known
                    if (AppGlobals.backupStream == null &&
                            YoutubeApi.isPlayingMix) {
                        // onStreamEnded later compares its key with this id and plays the next
                        // item once it is known.
                        pendingSourceKey = AppGlobals.currentItem.id;
                        return;
                    }

                    // Play next item
                    if (AppGlobals.backupStream != null) {
                        playItem(AppGlobals.backupStream);
                    } else {
                        // Reached in single-column mode when no next item exists: playback is
                        // paused and two UI tasks are posted in this order.
                        VideoPlayer.togglePlay(false);
                        activity.runOnUiThread(new PlayerActionTask2(this, (byte) 24));
                        activity.runOnUiThread(new PlayerActionTask2(this, (byte) 25));
                    }
                }
            }

            // Other column modes: play the next item if any
            else if (AppGlobals.backupStream != null) {
                playItem(AppGlobals.backupStream);
            }
        }
    }

    /**
     * Items that need no download go straight to the UI loader; any older background request token
     * is dropped and the held descriptor is closed. Items that do need one are handed to a
     * BackgroundTask4 worker together with their cache entry and a new token.
     */
    public final void playItem(MediaItem item) {
        // A null item reaches the UI task only while AppGlobals.isLoaded is true.
        if (!CacheChecker.needsDownload(item)) {
            pendingToken = null;
            closeDescriptor();

            if (item == null && !AppGlobals.isLoaded) {
                return;
            }

            activity.runOnUiThread(new VideoLoadRunnable(this, item, (byte) 4));
            return;
        }

        // The worker receives a new MediaItem built from item rather than item itself, along with
        // the token just stored in pendingToken.
        CacheEntry entry = CacheChecker.lookup(item.id);
        MediaItem snapshot = new MediaItem(item);
        Object token = pendingToken = new Object();
        Thread worker = new Thread(new BackgroundTask4(this, entry, token, snapshot));
        worker.start();
    }

    /**
     * Acts only for the key that playNext stored in pendingSourceKey. It also needs that key to
     * still be the current item, playback not stopped, single-column mode and a visible list.
     */
    public final void onStreamEnded(String streamKey) {
        if (streamKey == null || !streamKey.equals(pendingSourceKey)) {
            return;
        }
        // The key is cleared before the remaining checks, so a repeated call with the same key
        // returns at the first test.
        pendingSourceKey = null;
        MediaItem current = AppGlobals.currentItem;
        if (current == null || !streamKey.equals(current.id)) {
            return;
        }
        if (stopped || AppGlobals.columnCount != 1 || !AppGlobals.isVisible) {
            return;
        }

        // Proceeds when AppGlobals.paused is set or the trial has not expired. Otherwise it shows
        // the lifetime unlock screen instead of playing or reporting anything.
        if (AppGlobals.paused || !SupportHelper.isTrialExpired()) {
            if (AppGlobals.backupStream != null) {
                playItem(AppGlobals.backupStream);
                return;
            }
            MaterialDialogBuilder dialog = new MaterialDialogBuilder(activity);
            dialog.setTitleFromAppName();
            dialog.setContent(R.string.sonostube_no_related_videos);
            dialog.setPositiveText(R.string.sonostube_close);
            dialog.cancelable = false;
            dialog.canceledOnTouchOutside = false;
            dialog.autoDismiss = false;
            dialog.dismissListener = new Platform((byte) 19);
            dialog.showDialog();
        } else {
            activity.playbackNotifier.showLifetimeUnlock();
        }
    }

    public final void showHint() {
        PlayerActionTask2 runnable = new PlayerActionTask2(this, (byte) 15);
        this.activity.runOnUiThread(runnable);
    }

    /**
     * Posts the watch position to WatchHistory, but only in single-item mode with a current,
     * loaded item. It also skips saving while a stream key is set and the player is not yet
     * prepared.
     */
    public final void saveProgress() {
        if (AppGlobals.minItems != 1 || AppGlobals.currentItem == null) {
            return;
        }
        if (!AppGlobals.isLoaded || (!player.isPrepared() && lastStreamKey != null)) {
            return;
        }

        // Picks the position in this order: the position kept with the stream key; otherwise the
        // start position when the player is unprepared and one is set; otherwise the activity's
        // current position.
        long timestamp;
        if (lastStreamKey != null) {
            // Position kept with the stream key
            timestamp = lastKnownPosition;
        } else if (!player.isPrepared() && savedPosition > 0L) {
            // Player not prepared yet, use the start position
            timestamp = savedPosition;
        } else if (!player.isPrepared()) {
            // Player not prepared yet and no start position, use current position
            timestamp = activity.playbackPosition;
        } else {
            // Player prepared, use current position
            timestamp = activity.playbackPosition;
        }

        WatchHistory.postRefresh(AppGlobals.currentItem, timestamp, true);
    }

    /**
     * Captures a resume point only when none is set. It uses the activity's position rounded down
     * to whole seconds, and only in single-item mode.
     */
    public final void restorePosition() {
        if (savedPosition <= 0L) {
            long lastPos = activity.playbackPosition;
            if (lastPos > 0L && AppGlobals.minItems == 1) {
                // Example: a position of 65432 ms becomes 65000.
                long whole = lastPos / 1000L * 1000L;
                savedPosition = Math.max(0L, whole);
            }
        }
    }

    /**
     * Shifts the target by adjustedPosition and then 60 ms back, floored at zero. Example with
     * volume 0: 12345 becomes 12000 + 150 - 60 = 12090.
     */
    public final void seekTo(long positionMs) {
        long adjusted = adjustedPosition(positionMs);
        long seekPos = Math.max(0L, adjusted - 60L);
        player.seekTo(seekPos);
    }

    /**
     * Restarts playback at the activity's position after a pause or seek. It first gives
     * checkPendingSeek the chance to swap quality in place or hand over to a full reload.
     */
    public final void resumePlayback() {
        // A false result means checkPendingSeek has already posted the reload hint, so nothing
        // below should run.
        if (!checkPendingSeek()) return;

        MainActivity act = activity;
        act.statusUpdater.cancel();
        act.statusUpdater.clear();
        act.statusUpdater.hide();

        playButton.setVisibility(View.INVISIBLE);
        PlaybackManager.updatePlayPauseNotification(false);

        loadingBar.setVisibility(View.VISIBLE);

        if (act.pipSupported) {
            act.updatePipActions(true, false);
        }

        act.userSeeking = true;
        // Positions within the last seconds are pulled back by clampToEnd. The time text and seek
        // bar are redrawn only when the clamp changed the value.
        long clamped = clampToEnd(act.playbackPosition);
        if (clamped != act.playbackPosition) {
            act.playbackPosition = clamped = clampToEnd(act.playbackPosition);
            String timeStr = AppGlobals.formatDuration(clamped, false);
            timeText.setText(timeStr);
            int progress = progressFor(act.playbackPosition);
            seekBar.setProgress(progress);
        }
        act.seekingFlag = true;
        seekTo(act.playbackPosition);
        refreshSeekUi();
    }

    /**
     * When a zone device and a media URL are known, fetches the stream again on a worker thread
     * and passes it the current extractSeq. Otherwise it resumes local playback.
     */
    public final void reloadStream() {
        SonosZone device;
        if (AppGlobals.lastError == null) {
            device = null;
        } else {
            device = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
        }
        String mediaUri = AppGlobals.errorTitle;

        if (device != null && mediaUri != null) {
            int seq = extractSeq;
            new Thread(new YouTubeFetchTask(this, device, mediaUri, seq)).start();
        } else {
            resumePlayback();
        }
    }

    /**
     * Builds DIDL-Lite metadata for a local track and stores the media URL, cover URL and metadata
     * in AppGlobals. The XML is written already entity-escaped (&lt;, &quot;) so it can be placed
     * as text inside another XML body.
     */
    public final void buildDidlMetadata(LocalTrack track) {
        // Reads track.title and the URLs built below; track.id and track.extension are
        // concatenated without any check.
        String rawTitle = track.title;
        String appVer = AppGlobals.appVersion;

        String title;
        if (rawTitle == null) {
            title = "";
        } else {
            // Replaces the characters that would break the escaped XML. Example: "Rock & Roll
            // <Live>" becomes "Rock + Roll [Live]".
            title = rawTitle.replace('&', '+').replace('<', '[').replace('>', ']');
        }

        // Local tracks always get the fixed app logo URL in pendingTitle, unlike onYouTubeParsed,
        // which uses the item thumbnail first.
        AppGlobals.pendingTitle = "https://images.example/app-logo.png";

        String serverUrl = AppGlobals.buildServerUrl(activity);
        String trackId = track.id;
        // Example: id "42" with extension "flac" gives serverUrl + "42.flac" as the media URL and
        // serverUrl + "42.jpeg" as the cover URL.
        String mp3Url = serverUrl + trackId + "." + track.extension;

        AppGlobals.errorTitle = mp3Url;
        AppGlobals.statusText = serverUrl + trackId + ".jpeg";

        // The res element carries the media URL from errorTitle.
        String thumbnail = AppGlobals.errorTitle;

        StringBuilder sb = new StringBuilder();
        sb.append("&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; ")
                .append("xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; ")
                .append("xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; ")
                .append("xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;")
                .append("&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;")
                .append("&lt;res protocolInfo=&quot;http-get:*:").append(track.mimeType).append(":*&quot;&gt;")
                .append(thumbnail)
                .append("&lt;/res&gt;")
                .append("&lt;r:streamContent&gt;&lt;/r:streamContent&gt;")
                .append("&lt;dc:title&gt;").append(title).append("&lt;/dc:title&gt;")
                .append("&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;")
                .append("&lt;dc:creator&gt;&lt;/dc:creator&gt;")
                .append("&lt;upnp:album&gt;&lt;/upnp:album&gt;")
                .append("&lt;upnp:albumArtURI&gt;");
        // StringFormat.build receives the cover URL and the closing tags. The result goes into
        // errorBody, which showTrackInfo sends with errorTitle to the zone device.
        AppGlobals.errorBody = StringFormat.build(sb, AppGlobals.statusText,
                "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;");
    }

    /**
     * Stores a new preferred quality and then posts a UI task. A null value or an unchanged one
     * returns early, with no preference write and no UI task.
     */
    public final void savePreferredType(String newType) {
        if (newType == null) {
            return;
        }

        if (newType.equals(AppGlobals.selectedQuality)) {
            return;
        }

        // The in-memory value changes before the preference write. SharedPreferences.apply writes
        // to disk asynchronously.
        AppGlobals.selectedQuality = newType;

        SharedPreferences.Editor editor =
                AppGlobals.sharedPrefs.edit();

        Context ctx = activity;
        String resolvedKey = ctx.getString(R.string.key_preferred_media_type);

        editor.putString(resolvedKey, newType).apply();

        activity.runOnUiThread(new PlayerActionTask2(this, (byte) 6));
    }

    /**
     * Starts the player on uri at the saved resume point, shifted the same way seekTo shifts its
     * target. Example with volume 0: a savedPosition of 30000 gives 30000 + 150 - 60 = 30090.
     */
    public final void playUri(Uri uri) {
        // Calculate start position (subtract 60ms compensation)
        long startPos = 0L;
        if (savedPosition > 0L) {
            startPos = Math.max(0L, adjustedPosition(savedPosition) - 60L);
        }

        // The start position is set before the source is given to the player.
        player.setStartPosition(startPos);
        player.setSource(uri, false);
    }

    /**
     * Only in queue mode (minItems 2): scrolls the list one row past the queue item's index,
     * recomputes its neighbours, marks it as current and refreshes the list.
     */
    public final void playNextInQueue() {
        MediaItem next = AppGlobals.fallbackStream;
        if (next != null && AppGlobals.minItems == 2) {
            int idx = next.index;

            if (idx >= 0) {
                // A negative index skips the scroll, but the neighbour and marker updates still
                // run.
                activity.playbackNotifier.layoutManager.scrollToPosition(idx + 1);
            }

            updateNeighbors(next);
            activity.playbackNotifier.markCurrent(next);
            activity.playbackNotifier.refresh();
        }
    }

    public final void showError(String message) {
        ShowErrorTask runnable = new ShowErrorTask(this, message, (byte) 3);
        this.activity.runOnUiThread(runnable);
    }

    /**
     * Returns the activity's position and always clears pendingSeek, so the correction below
     * applies at most once per recorded seek.
     */
    public final long takeSeekPosition() {
        long pos = activity.playbackPosition;

        // Compensate when position equals last known seek target
        if (pos == pendingSeek && pos > 0L) {
            float delay = AppGlobals.volume;
            pos = Math.max(0L, pos + Math.round(delay * 1000.0f));
        }

        // Example: a position of 20000 equal to pendingSeek, with volume -0.3, returns 19700. The
        // sign is the opposite of adjustedPosition's lag term.
        pendingSeek = -1L;
        return pos;
    }

    /**
     * Builds a short signature of a local file from its size and modification time in seconds.
     * Each value is written in base 36 and the two are joined with no separator. Example: size
     * 1000000 with mtime 100 gives "lfls" + "2s" = "lfls2s".
     */
    public final String streamSignature(String uri) {
        if (uri == null) return "";
        try {
            long fileSize;
            long modTime;
            // An "fd:<n>" URI is stat-ed through the held descriptor, but only if its number
            // matches. A stale number returns "" instead of reading some other open file.
            if (uri.startsWith("fd:")) {
                synchronized (descriptorLock) {
                    ParcelFileDescriptor fd = descriptor;
                    if (fd == null || !uri.equals("fd:" + fd.getFd())) return "";
                    StructStat st = Os.fstat(fd.getFileDescriptor());
                    fileSize = st.st_size;
                    modTime = st.st_mtime;
                }
            } else {
                File f = new File(uri);
                fileSize = f.length();
                modTime = f.lastModified() / 1000L;
            }
            // A missing file reports length 0. That case, zero-size files and any exception all
            // give "".
            if (fileSize <= 0) return "";
            return Long.toString(fileSize, 36) + Long.toString(Math.max(0L, modTime), 36);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true, after showing the unlock screen, only for the backup item when not paused and
     * with the trial expired. Every other case returns false without any UI.
     */
    public final boolean checkDataLimit(boolean isCurrentBackup) {
        if (isCurrentBackup && !AppGlobals.paused && SupportHelper.isTrialExpired()) {
            activity.playbackNotifier.showLifetimeUnlock();
            return true;
        }
        return false;
    }

    /**
     * Clears the retry count and its pending retries, replaces the spinner with the play button
     * and posts an error message carrying code 30.
     */
    public final void onAudioError() {
        resetState();

        ProgressBar loader = loadingBar;
        loader.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        String errorMsg = activity.getString(R.string.sonostube_error_audio) +
                " [Error Code 30]";
        showError(errorMsg);
    }

    /**
     * Bumping trackSerial, requestGen and extractSeq before stopping the player makes isCurrent
     * and the other counter checks fail for work started earlier.
     */
    public final void onRetry() {
        resetState();
        bumpRequest();
        stopRequested = false;
        ++trackSerial;
        ++requestGen;
        ++extractSeq;
        player.stopPlayback();
    }

    /**
     * Swaps the running stream to result's video and audio without a full reload. It restarts the
     * engine source at the current position and arms a timeout. It returns false and leaves the
     * globals as they were if the result is not adaptive and not forced, or if the engine is not
     * ready.
     */
    public final boolean switchSource(LoadedVideo result, boolean force) {
        boolean isAdaptive = result.changed;
        if (!isAdaptive && !force) {
            return false;
        }

        // Save current state for rollback
        StreamRef prevMain = AppGlobals.leftPanel;
        StreamRef prevBackup = AppGlobals.rightPanel;
        boolean wasHls = hlsActive;

        // Apply new stream selection
        StreamRef newMain = (StreamRef) result.videoStream;
        AppGlobals.leftPanel = newMain;
        AppGlobals.rightPanel = (StreamRef) result.audioStream;
        hlsActive = isAdaptive;

        Uri sourceUri = Uri.parse((String) newMain.url);
        Player engine = VideoPlayer.player;
        VideoPlayer wrapper = this.player;

        // Engine not ready -> rollback
        if (engine == null || wrapper.sourceUri == null || !wrapper.prepared || wrapper.useCustomExtractor) {
            AppGlobals.leftPanel = prevMain;
            AppGlobals.rightPanel = prevBackup;
            hlsActive = wasHls;
            return false;
        }

        // The position is read before the wrapper is reset, so the new source can resume where
        // playback was.
        long currentPos = engine.getPosition();
        String logMsg = NumberText.formatWithPrefix(currentPos, "Player_switchSource at ");
        Logger3.debug(logMsg);

        // The wrapper's retry callbacks are dropped and its adaptive flag cleared, so that nothing
        // from the old source runs against the new one.
        wrapper.resetState();
        wrapper.resetSpeed();
        wrapper.retryHandler.removeCallbacksAndMessages(null);
        wrapper.adaptiveActive = false;
        wrapper.sourceUri = sourceUri;
        // A typeOf result of 2 selects the HLS builder below. The same flag is passed to
        // applyResolutionCap.
        boolean adaptive = ArrayUtils.typeOf(sourceUri) == 2;
        wrapper.adaptiveStream = adaptive;
        VideoPlayer.applyResolutionCap(adaptive);

        MediaSource mediaSrc;
        // Non-HLS video is a progressive source. When rightPanel holds an audio URL, it is paired
        // with a second progressive source inside a composite.
        if (adaptive) {
            mediaSrc = VideoPlayer.buildHlsSource(sourceUri);
        } else {
            DataSourceFactoryHolder dsHolder = wrapper.dataSourceFactory;
            ResultHolder resultHolder = new ResultHolder();
            TaggedCallback callbackWrapper = new TaggedCallback(resultHolder, (byte) 6);
            ByteCodec encoder = new ByteCodec((byte) 17);
            SourceItem item = SourceItem.fromUri(sourceUri);

            ByteCodec errorDecoder = ByteCodec.DEFAULT;
            ProgressiveSource progressive = new ProgressiveSource(
                    item, dsHolder, callbackWrapper, errorDecoder, encoder);
            MediaSource finalSrc;

            // Separate audio track available -> wrap in dual-source container
            if (AppGlobals.rightPanel != null) {
                DataSourceFactoryHolder audioFactory = wrapper.dataSourceFactory;
                ResultHolder audioResultHolder = new ResultHolder();
                TaggedCallback audioCallback = new TaggedCallback(audioResultHolder, (byte) 6);
                ByteCodec audioEncoder = new ByteCodec((byte) 17);
                String audioUrl = (String) AppGlobals.rightPanel.url;
                SourceItem audioItem = SourceItem.fromString(audioUrl);

                ProgressiveSource audioSource =
                        new ProgressiveSource(audioItem, audioFactory, audioCallback,
                                errorDecoder, audioEncoder);
                MediaSource[] sources = {progressive, audioSource};
                finalSrc = new CompositeMediaSource(sources);
            } else {
                finalSrc = progressive;
            }
            mediaSrc = finalSrc;
        }

        // The current position, floored at zero, is passed with the new source.
        VideoPlayer.player.setMediaSource(mediaSrc, Math.max(0L, currentPos));

        // The new generation goes into the timeout task, and removeCallbacksAndMessages drops any
        // older timeout first, so only one switch timeout is pending at a time.
        int gen = ++switchGeneration;
        String srcId = (String) ((StreamRef) result.videoStream).url;
        long timeoutMs;
        // Adaptive switches get 8 s before the timeout task runs; forced progressive switches get
        // 15 s.
        if (result.changed) {
            timeoutMs = 8000L;
        } else {
            timeoutMs = 15000L;
        }

        Handler timeoutHandler = switchHandler;
        timeoutHandler.removeCallbacksAndMessages(null);

        SwitchTimeoutTask task = new SwitchTimeoutTask(this, gen, srcId, timeoutMs);
        timeoutHandler.postDelayed(task, timeoutMs);
        return true;
    }

    /**
     * True only if token still equals trackSerial, item has the current item's id, the player is
     * loaded and playback is not stopped. A token read from trackSerial earlier fails once onRetry
     * or stopPlayback has bumped it.
     */
    public final boolean isCurrent(int token, MediaItem item) {
        if (token == trackSerial) {
            MediaItem current = AppGlobals.currentItem;
            if (current != null && item.id.equals(current.id) &&
                    AppGlobals.isLoaded && !stopped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a fresh load for item: it invalidates pending switch timeouts, shows the spinner, and
     * runs a UiActionTask tagged with the new generation once prepareThen has streams.
     */
    public final void loadAndPlay(MediaItem item) {
        int gen = ++switchGeneration;
        switchHandler.removeCallbacksAndMessages(null);
        // Set so that the next checkPendingSeek, reached through resumePlayback, compares
        // qualities once.
        needsQualityCheck = true;
        playButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        prepareThen(item,
                new UiActionTask(this, gen, item, (byte) 5));
    }

    /**
     * Resets the retry counter and drops every callback pending on pendingHandler.
     */
    public final void resetState() {
        retryCount = 0;
        pendingHandler.removeCallbacksAndMessages(null);
    }

    public final void showPlaying() {
        PlayerActionTask2 runnable = new PlayerActionTask2(this, (byte) 1);
        this.activity.runOnUiThread(runnable);
    }

    /**
     * lastSeekPosition serves as the total length here and in progressFor. A non-positive value
     * means there is no known length and no clamp.
     */
    public final long clampToEnd(long position) {
        long lastPos = activity.lastSeekPosition;
        if (lastPos <= 0L) {
            return position;
        }
        // The same lag term as adjustedPosition, so the boundary accounts for the shift that
        // seekTo will add.
        int volLag = Math.max(0, Math.round(-AppGlobals.volume * 1000.0f));
        // Example: a total of 200500 with volume 0 gives (200500 - 3000) rounded down to 197000,
        // so a request for 199000 returns 197000. Totals under about 3 s give a boundary of 0.
        long boundary = Math.max(0L, (lastPos - 3000L - (long) volLag) / 1000L * 1000L);
        return Math.min(position, boundary);
    }

    /**
     * Advances extractSeq, publishes it in pendingStreamId for other threads and returns it. It
     * also cancels the status updater.
     */
    public final int nextRequestId() {
        ++extractSeq;
        pendingStreamId = extractSeq;
        activity.statusUpdater.cancel();
        return extractSeq;
    }

    /**
     * Sets the target height and fills AppGlobals.leftPanel and rightPanel, either directly with
     * the adaptive "hls" stream or through selectStream.
     */
    public final void chooseStream(HashMap streamMap, MediaItem item) {
        boolean noAutoPlay = !AppGlobals.autoPlay;
        // The display-based height applies only when autoplay is off and the preferred quality is
        // "hd". Every other combination targets 720.
        boolean useDefault = noAutoPlay && AppGlobals.selectedQuality.equals("hd");

        String duration = item.duration;
        if (duration != null) {
            AppGlobals.parseDurationSeconds(duration);
        }

        int targetHeight = 1080;
        if (!useDefault) {
            targetHeight = 720;
            // With an "hls" entry present, the adaptive URL is used at 720 and hlsActive is set.
            // selectStream is not called in that case.
            if (streamMap.containsKey("hls")) {
                AppGlobals.leftPanel = new StreamRef(720, (String) streamMap.get("hls"));
                hlsActive = true;
                Logger3.debug("Player_Extract stream adaptive");
                return;
            }
        } else {
            try {
                int sdkInt = Build.VERSION.SDK_INT;
                Activity activity = this.activity;
                Display display;

                if (sdkInt >= 30) {
                    display = activity.getDisplay();
                } else {
                    display = activity.getWindowManager().getDefaultDisplay();
                }

                Display.Mode m = null;
                if (display != null) {
                    m = display.getMode();
                }
                if (m != null) {
                    int h = m.getPhysicalHeight();
                    int w = m.getPhysicalWidth();

                    int n = Math.min(w, h);
                    int d = Math.max(w, h);

                    // Compares the short side with the 16:9 height of the long side and uses the
                    // smaller. Example: 3200x1440 gives min(1440, 1800) = 1440, so the target is
                    // 1440. 3840x2160 gives 2160, and 2400x1080 stays at 1080.
                    int ratio = d * 9 / 16;

                    int result = Math.min(n, ratio);
                    if (result > 1440) {
                        targetHeight = 2160;
                    } else if (result > 1080) {
                        targetHeight = 1440;
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime failure while reading the display keeps the 1080 target.
                targetHeight = 1080;
            }
        }

        // selectStream leaves the panels as they were when no row fits; callers such as
        // onYouTubeParsed then run their own fallbacks.
        selectStream(streamMap, targetHeight);
    }

    /**
     * Resolves streams again from currentStreams against empty globals, then restores the previous
     * selection. The new choice is returned only as a LoadedVideo. currentStreams must be
     * non-null, as checkPendingSeek ensures, because selectStream reads from it.
     */
    public final LoadedVideo buildSourceSwitch(MediaItem item, boolean force) {
        StreamRef savedLeft = AppGlobals.leftPanel;
        StreamRef savedRight = AppGlobals.rightPanel;
        boolean savedHls = hlsActive;

        // changed ends up holding whether chooseStream took the adaptive path.
        LoadedVideo result = new LoadedVideo((byte) 0x4, false);

        // Clear current selection to force fresh resolve
        AppGlobals.leftPanel = null;
        AppGlobals.rightPanel = null;
        hlsActive = false;

        // Attempt resolve
        chooseStream(currentStreams, item);

        StreamRef newLeft = AppGlobals.leftPanel;
        StreamRef newRight = AppGlobals.rightPanel;

        result.videoStream = newLeft;
        result.audioStream = newRight;
        result.changed = hlsActive;

        // Restore previous state
        AppGlobals.leftPanel = savedLeft;
        AppGlobals.rightPanel = savedRight;
        hlsActive = savedHls;

        // Same URL, no change needed
        if (newLeft != null && savedLeft != null) {
            // Returns the result when both a new and a current video exist and either force is set
            // or the URLs differ. Every other case returns null, meaning no switch is needed.
            boolean noForce = !force;
            String newUrl = (String) newLeft.url;
            String oldUrl = (String) savedLeft.url;

            if (!noForce) return result;

            boolean sameUrl = newUrl.equals(oldUrl);
            if (!sameUrl) return result;
        }

        return null;
    }

    /**
     * Closes and forgets the descriptor under its lock. A close failure is ignored, and the field
     * is still cleared, so streamSignature then returns "" for any "fd:" URI.
     */
    public final void closeDescriptor() {
        synchronized (descriptorLock) {
            ParcelFileDescriptor pfd = descriptor;
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
                descriptor = null;
            }
        }
    }

    /**
     * Does nothing unless loadingShown is set. It clears the flag first, so repeated calls swap
     * the views only once.
     */
    public final void hideLoading() {
        if (!loadingShown) {
            return;
        }
        loadingShown = false;

        ProgressBar loader = loadingBar;
        loader.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Invalidates any pending switch: the generation advances and switchHandler's queued timeout
     * tasks are removed.
     */
    public final void bumpRequest() {
        ++switchGeneration;
        switchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the metadata prepared by buildDidlMetadata to the selected zone device and posts the
     * outcome to the UI. Without a zone id, or when the id no longer resolves, it posts the local
     * path instead.
     */
    public final void showTrackInfo(LocalTrack track) {
        // No Sonos zone selected
        if (AppGlobals.lastError == null) {
            Activity act = activity;
            ExtractTask runnable = new ExtractTask(this, track, (byte) 0);
            act.runOnUiThread(runnable);
            return;
        }

        SonosZone device;
        device = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
        if (device == null) {
            Activity act = activity;
            act.runOnUiThread(new ExtractTask(this, track, (byte) 0));
            return;
        }

        String streamUri = AppGlobals.errorTitle;
        String metadata = AppGlobals.errorBody;

        // The device call runs on the calling thread, and its string result is handed to
        // TrackInfoTask.
        String result = device.setTrackUri(streamUri, metadata);

        Activity act = activity;
        TrackInfoTask runnable = new TrackInfoTask(this, track, result, (byte) 0);
        act.runOnUiThread(runnable);
    }

    /**
     * Turns the extractor's JSON into the video stream, an optional audio stream and a separate
     * zone stream. It then builds the zone metadata and starts StreamExtractTask with requestId. A
     * result for an item that is no longer current is ignored.
     */
    public final void onYouTubeParsed(JSONArray streamData, MediaItem item, int requestId) {
        String id = item.id;
        Logger3.debug("Player_Extract Video Start: " + id);

        MediaItem current = AppGlobals.currentItem;

        if (current == null || !id.equals(current.id)) return;

        Logger3.debug("Player_Extract Video: ".concat(id));

        // A null map leads to error code 23 at the end of the method.
        HashMap urls = YtDlpHelper.buildFormatUrlMap(streamData);

        BackgroundTask3 r = new BackgroundTask3(this, item, streamData, (byte) 13);
        MainActivity p = activity;
        p.runOnUiThread(r);

        // The new map replaces the cached one, and bumpRequest cancels any switch timeout
        // belonging to the previous item.
        currentStreams = urls;
        hlsActive = false;
        needsQualityCheck = false;
        cachedStreams = null;
        bumpRequest();

        if (urls != null) {
            AppGlobals.leftPanel = null;
            AppGlobals.rightPanel = null;
            AppGlobals.sonosStream = null;
            // cacheMap is replaced with a fresh map keyed by height, holding only the "b720" and
            // "b360" URLs when present.
            AppGlobals.cacheMap = new HashMap<>();

            // Keep the "b" streams by height
            if (urls.containsKey("b720"))
                AppGlobals.cacheMap.put(720, (String) urls.get("b720"));
            if (urls.containsKey("b360"))
                AppGlobals.cacheMap.put(360, (String) urls.get("b360"));

            // Choose stream

            chooseStream(urls, item);

            // Fallbacks

            if (AppGlobals.leftPanel == null) {
                // Fallbacks run in order b360, p360, p240, b180, p144, and the first one present
                // wins. The "p" labels also take the "audio" URL, the "b" labels do not.
                if (urls.containsKey("b360"))
                    AppGlobals.leftPanel = new StreamRef(360, (String) urls.get("b360"));
            }

            if (AppGlobals.leftPanel == null) {
                if (urls.containsKey("p360")) {
                    AppGlobals.leftPanel = new StreamRef(360, (String) urls.get("p360"));
                    if (urls.containsKey("audio"))
                        AppGlobals.rightPanel = new StreamRef(0, (String) urls.get("audio"));
                }
            }

            if (AppGlobals.leftPanel == null) {
                if (urls.containsKey("p240")) {
                    AppGlobals.leftPanel = new StreamRef(240, (String) urls.get("p240"));
                    if (urls.containsKey("audio"))
                        AppGlobals.rightPanel = new StreamRef(0, (String) urls.get("audio"));
                }
            }

            if (AppGlobals.leftPanel == null) {
                if (urls.containsKey("b180"))
                    AppGlobals.leftPanel = new StreamRef(180, (String) urls.get("b180"));
            }

            if (AppGlobals.leftPanel == null) {
                if (urls.containsKey("p144")) {
                    AppGlobals.leftPanel = new StreamRef(144, (String) urls.get("p144"));
                    if (urls.containsKey("audio"))
                        AppGlobals.rightPanel = new StreamRef(0, (String) urls.get("audio"));
                }
            }

            // The zone stream is chosen separately, trying b360, b180, b144 and then b720.
            if (urls.containsKey("b360"))
                AppGlobals.sonosStream = new StreamRef(360, (String) urls.get("b360"));

            if (AppGlobals.sonosStream == null) {
                if (urls.containsKey("b180"))
                    AppGlobals.sonosStream = new StreamRef(180, (String) urls.get("b180"));
            }

            if (AppGlobals.sonosStream == null) {
                if (urls.containsKey("b144"))
                    AppGlobals.sonosStream = new StreamRef(180, (String) urls.get("b144"));
            }

            if (AppGlobals.sonosStream == null) {
                if (urls.containsKey("b720"))
                    AppGlobals.sonosStream = new StreamRef(180, (String) urls.get("b720"));
            }

            // Both a video stream and a zone stream are needed; if either is missing, the failure
            // path reports code 24.
            if (AppGlobals.leftPanel != null && AppGlobals.sonosStream != null) {
                Uri uri = Uri.parse((String) AppGlobals.leftPanel.url);
                if (uri == null) {
                    String errStr = activity.getString(R.string.sonostube_error_video) + " [Error Code 22]";
                    showError(errStr);
                    return;
                }

                String rawTitle = item.title;
                String title;
                if (rawTitle == null) {
                    title = "";
                } else {
                    // Same character replacement as buildDidlMetadata: &, < and > become +, [ and
                    // ].
                    title = rawTitle.replace('&', '+').replace('<', '[').replace('>', ']');
                }
                String thumb = item.thumbnailUrl;

                AppGlobals.pendingTitle = thumb;

                // An empty or null thumbnail falls back to the fixed app logo URL.
                if (thumb == null || thumb.isEmpty()) {
                    AppGlobals.pendingTitle = "https://images.example/app-logo.png";
                }

                String serverUrl = AppGlobals.buildServerUrl(activity);
                // YouTube items always get a ".mp4" media URL, and the metadata below declares
                // audio/mp4, whatever the chosen video format.
                AppGlobals.errorTitle = serverUrl + id + ".mp4";
                AppGlobals.statusText = serverUrl + id + ".jpeg";

                StringBuilder sb = new StringBuilder();
                sb.append("&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;")
                        .append("&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;")
                        .append("&lt;res protocolInfo=&quot;http-get:*:audio/mp4:*&quot;&gt;")
                        .append(AppGlobals.errorTitle)
                        .append("&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;")
                        .append(title)
                        .append("&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;");
                AppGlobals.errorBody = StringFormat.build(sb, AppGlobals.statusText,
                        "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;");

                // The requestId from extractYouTube goes along with the worker, which receives the
                // parsed video URI as well.
                Thread t = new Thread(new StreamExtractTask(this, item, requestId, uri, (byte) 1));
                t.start();
            } else {
                // The log names which of the two streams is missing: the video one when leftPanel
                // is null, otherwise the zone one.
                String msg = "Player_extract: no stream for ".concat(
                        AppGlobals.leftPanel == null ? "the video" : "Sonos");
                Logger3.debug(msg);
                String errorMsg = activity.getString(R.string.sonostube_error_video) + " [Error Code 24]";
                onExtractFailed(item, errorMsg);
            }

        } else {
            String errorMsg = activity.getString(R.string.sonostube_error_video) + " [Error Code 23]";
            onExtractFailed(item, errorMsg);
        }
    }

    public final void onExtractFailed(MediaItem item, String message) {
        BackgroundTask3 r = new BackgroundTask3(this, item, message, (byte) 10);
        activity.runOnUiThread(r);
    }

    /**
     * Blocks the calling thread while the Python extractor resolves the watch URL. The result is
     * parsed only if no newer call started, playback was not stopped, and item is still the same
     * object as the current item.
     */
    public final void extractYouTube(MediaItem item) {
        String id = item.id;
        String logMsg = "Player_extractYouTubeVideo: " + id;
        Logger3.debug(logMsg);

        MediaItem current = AppGlobals.currentItem;
        if (current == null || !id.equals(current.id)) {
            return;
        }

        logMsg = "Player_extractYouTubeVideo_in: " + id;
        Logger3.debug(logMsg);

        // Each call takes a new sequence number. A later call bumps the counter, so an older call
        // discards its own result below.
        int seq = requestCounter.incrementAndGet();
        long pos = savedPosition;
        boolean seeking = pos > 0;

        activity.runOnUiThread(new PlaybackRunnable(this, item, seeking, (byte) 1));

        activity.statusUpdater.cancel();
        activity.statusUpdater.clear();
        activity.statusUpdater.hide();

        // The helper is initialised lazily. If it still has no entry point afterwards, the failure
        // is reported with code 25.
        if (YtDlpHelper.downloadRelease == null) {
            YtDlpHelper.initialize(activity);
        }
        if (YtDlpHelper.downloadRelease == null) {
            String errMsg = activity.getString(R.string.sonostube_error_init) +
                    " [Error Code 25]";
            onExtractFailed(item, errMsg);
            return;
        }

        logMsg = "Player_extractYouTubeVideo_urlParser: " + id;
        Logger3.debug(logMsg);

        AtomicBoolean cancelled = new AtomicBoolean(false);
        // The timeout task receives the cancelled flag, the sequence number and the item; it runs
        // 45 s after posting.
        long timeoutMs = 45000L;
        timeoutHandler.postDelayed(new YouTubeFetchTask(this, cancelled, seq, item, (byte) 4), timeoutMs);

        // Extract stream via yt-dlp Python module
        String videoUrl = "https://www.youtube.com/watch?v=" + id;
        // This blocking call is why the method must run off the main thread.
        PyObject result = YtDlpHelper.downloadRelease.call(videoUrl);
        // Set as soon as the call returns, so the pending timeout task can see that the extraction
        // finished.
        cancelled.set(true);

        // The log states whether the result was dropped because of a stop or because a newer
        // extraction began.
        if (seq != requestCounter.get() || stopped) {
            String state = stopped ? " was stopped meanwhile, left" : " is extracted anew, left";
            logMsg = "Player_extractYouTubeVideo: " + id + state;
            Logger3.debug(logMsg);
            return;
        }

        // Identity comparison: an equal but different MediaItem instance does not count, and
        // nothing is reported in that case.
        if (item == AppGlobals.currentItem) {
            try {
                JSONArray streams = new JSONArray(result.toString());
                onYouTubeParsed(streams, item, seq);
            } catch (JSONException | java.lang.OutOfMemoryError e) {
                // Both malformed JSON and running out of memory while parsing are reported through
                // onExtractFailed with the exception's message.
                logMsg = "Player_extractYouTubeVideo_error: " + result;
                Logger3.debug(logMsg);
                String excMsg = e.getLocalizedMessage();
                onExtractFailed(item, excMsg);
            }
        }
    }

    /**
     * Sets AppGlobals.mainStream and backupStream, the previous and next items of the list, from
     * ref's position, and stores each one's index on it. It then passes whether each exists to the
     * activity. An empty list returns at once and leaves both untouched.
     */
    public final void updateNeighbors(MediaItem ref) {
        int count = AppGlobals.hiddenIds.size();
        if (count <= 0) {
            return;
        }

        int index = QueueUtil.indexOf(ref);
        PlaybackOrder mode = AppGlobals.sortMode;
        int target;

        // Cases go by enum ordinal, so reordering PlaybackOrder changes which rule applies.
        switch (mode.ordinal()) {
            case 0:   // No wrap-around: neighbors only inside the list
            case 1:
                if (index > 0) {
                    target = index - 1;
                    AppGlobals.mainStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.mainStream.index = target;
                } else {
                    AppGlobals.mainStream = null;
                }
                if (index < count - 1) {
                    target = index + 1;
                    AppGlobals.backupStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.backupStream.index = target;
                } else {
                    AppGlobals.backupStream = null;
                }
                break;
            case 2:  // Wrap around
                if (index > 0) {
                    target = index - 1;
                    AppGlobals.mainStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.mainStream.index = target;
                } else {
                    // Example of wrap-around with 5 items: at index 0 the previous item is 4 and
                    // the next is 1; at index 4 the next item is 0.
                    target = count - 1;
                    AppGlobals.mainStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.mainStream.index = target;
                }
                if (index < count - 1) {
                    target = index + 1;
                    AppGlobals.backupStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.backupStream.index = target;
                } else {
                    target = 0;
                    AppGlobals.backupStream =
                            (MediaItem) AppGlobals.hiddenIds.get(target);
                    AppGlobals.backupStream.index = target;
                }
                break;
            case 3:  // Shuffled order — recompute via ShuffleCycle
                // Shuffle mode reshuffles for the current count on every call and reads both
                // neighbours from ShuffleCycle.
                ShuffleCycle.reshuffle(count);
                int[] neighbors = ShuffleCycle.getNeighbors(index, count);
                target = neighbors[0];
                AppGlobals.mainStream =
                        (MediaItem) AppGlobals.hiddenIds.get(target);
                AppGlobals.mainStream.index = target;
                target = neighbors[1];
                AppGlobals.backupStream =
                        (MediaItem) AppGlobals.hiddenIds.get(target);
                AppGlobals.backupStream.index = target;
                break;
            default:
                break;
        }

        MediaItem mainRef = AppGlobals.mainStream;
        boolean hasMain = mainRef != null;
        // Whether a previous item exists is passed to setLoadingOnUi, and whether a next item
        // exists is passed to setControlsOnUi.
        activity.setLoadingOnUi(hasMain);

        MediaItem backupRef = AppGlobals.backupStream;
        boolean hasBackup = backupRef != null;
        activity.setControlsOnUi(hasBackup);
    }

    /**
     * Maps a position to the 0..10000 bar range, truncating the fraction. Example: 30000 of 120000
     * gives 2500. A total of 0 returns 0.
     */
    public final int progressFor(long position) {
        long total = activity.lastSeekPosition;
        if (total == 0L) {
            return 0;
        }
        double ratio = (double) position / (double) total;
        return (int) (ratio * 10000.0);
    }

    /**
     * Same as showError except for the task's tag value.
     */
    public final void showErrorLater(String message) {
        ShowErrorTask runnable = new ShowErrorTask(this, message, (byte) 0);
        this.activity.runOnUiThread(runnable);
    }

    public final void refreshSeekUi() {
        activity.seekUpdater.update();
    }

    /**
     * Resets to a clean, empty player: it invalidates all in-flight work, clears every selection
     * global, stops the player and redraws the controls as loading and disabled. It can also make
     * the player layout visible and start PlayerService in the foreground.
     */
    public final void stopPlayback() {
        PlaybackOrder stopTag = PlaybackOrder.RepeatOne;
        PlaybackOrder keepTag = PlaybackOrder.KeepOrder;
        // Both stop flags are cleared, so stopped is false after this method returns.
        stopped = false;
        stopRequested = false;
        // The counter bumps come first, so workers that finish while the rest of the reset runs
        // already fail their checks.
        ++trackSerial;
        ++requestGen;
        ++extractSeq;
        pendingSourceKey = null;

        activity.statusUpdater.cancel();
        activity.statusUpdater.clear();
        activity.statusUpdater.hide();

        AppGlobals.currentItem = null;
        AppGlobals.primaryPlayer = null;
        // The previous item is cleared only in queue mode, while the next item is always cleared.
        if (AppGlobals.minItems == 2) {
            AppGlobals.mainStream = null;
        }
        AppGlobals.backupStream = null;
        AppGlobals.leftPanel = null;
        AppGlobals.rightPanel = null;
        AppGlobals.sonosStream = null;
        AppGlobals.cacheMap = new HashMap<>();

        AppGlobals.pendingTitle = null;
        AppGlobals.errorTitle = null;

        // The player stops after the globals are cleared, so callbacks it raises see no current
        // item.
        player.stopPlayback();

        coverView.setVisibility(View.VISIBLE);

        AppGlobals.showingVideo = false;

        logoView.setVisibility(View.GONE);
        activity.coverView.setVisibility(View.GONE);

        CircleProgressView c = circleProgress;
        c.setVisibility(View.INVISIBLE);
        c.l();
        c.setValue(0.0F);

        loadingBar.setVisibility(View.VISIBLE);

        MainActivity main = activity;
        if (main.pipSupported) {
            main.updatePipActions(true, false);
        }

        // With the position at 0, progressFor returns 0, whatever the total.
        activity.playbackPosition = 0L;
        String timeStr = AppGlobals.formatDuration(0L, false);
        timeText.setText(timeStr);
        int barProgress = progressFor(activity.playbackPosition);
        seekBar.setProgress(barProgress);

        activity.setLoadingOnUi(false);
        activity.setControlsOnUi(false);
        playButton.setVisibility(View.INVISIBLE);

        PlaybackManager.updatePlayPauseNotification(false);

        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        AppGlobals.isDownloading = false;

        TextView titleView = titleText;
        titleView.setText("");

        activity.updateLayoutForFullscreen();

        // A running visibility animation is cancelled and the layout hidden. The next check then
        // sees it as not visible and shows it again.
        PlayerLayout playerLayout = layout;
        Animator anim = playerLayout.visibilityAnimator;
        if (anim != null) {
            playerLayout.visibilityAnimator = null;
            anim.cancel();
            playerLayout.setVisibility(View.INVISIBLE);
            AppGlobals.isLoaded = false;
            playerLayout.playerView.setAlpha(1.0F);
        }

        // Before the layout becomes visible, PlayerService starts as a foreground service and its
        // intent is stored on the playback notifier.
        PlayerLayout pl = layout;
        if (pl.getVisibility() != View.VISIBLE) {
            PlaybackManager pn = activity.playbackNotifier;
            Context serviceContext = pn.activity;
            Intent serviceIntent = new Intent(serviceContext, PlayerService.class);
            pn.pendingIntent = serviceIntent;
            serviceContext.startForegroundService(serviceIntent);

            pl.setVisibility(View.VISIBLE);
            AppGlobals.isLoaded = true;
            pl.expandPlayer(false);
        }

        // The seek bar, replay and resync controls stay disabled at half opacity until other code
        // re-enables them.
        seekBar.setEnabled(false);
        seekBar.setAlpha(0.5F);
        shuffleButton.setEnabled(false);
        shuffleButton.setAlpha(0.5F);
        stopButton.setEnabled(false);
        stopButton.setAlpha(0.5F);

        // In queue mode with an empty list, or in single-column mode, any repeat mode other than
        // KeepOrder or RepeatOne goes back to KeepOrder and its icon.
        int cols = AppGlobals.columnCount;
        if (AppGlobals.minItems == 2 && AppGlobals.hiddenIds.isEmpty()) {
            if (AppGlobals.sortMode != keepTag && AppGlobals.sortMode != stopTag) {
                AppGlobals.sortMode = keepTag;
                repeatButton.setImageResource(R.mipmap.keep_order);
            }
        } else if (cols == 1) {
            if (AppGlobals.sortMode != keepTag && AppGlobals.sortMode != stopTag) {
                AppGlobals.sortMode = keepTag;
                repeatButton.setImageResource(R.mipmap.keep_order);
            }
        }
    }

    /**
     * Registers or unregisters call-state updates. The listener is created once and reused.
     * Turning listening off before a listener exists does nothing.
     */
    public final void listenPhone(boolean active) {
        Object listener = this.phoneListener;
        TelephonyManager tm = this.telephony;

        if (active) {
            if (listener == null) {
                listener = new PhoneStateHandler(this);
                this.phoneListener = listener;
            }
            tm.listen((PhoneStateListener) listener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        } else if (listener != null) {
            // LISTEN_NONE removes all events for this listener.
            tm.listen((PhoneStateListener) listener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Runs nextAction once streams for item are ready. A result cached under the same id and
     * younger than 60 s is reused, and an in-flight load for that id is joined. Otherwise a new
     * load starts on a worker thread with a 20 s timeout.
     */
    public final void prepareThen(MediaItem item, Runnable nextAction) {
        String urlKey = item.id;
        // Example: with loadStartedAt 30 s ago and cachedStreams set, nextAction runs at once on
        // the calling thread. At 70 s the cache is bypassed and a new load starts.
        if (urlKey.equals(currentLoadKey) && cachedStreams != null) {
            if (SystemClock.elapsedRealtime() - loadStartedAt < 60000L) {
                if (nextAction != null) nextAction.run();
                return;
            }
        }
        // Joining an in-flight load replaces the waiting callback; a null nextAction keeps the
        // earlier one.
        if (urlKey.equals(currentLoadKey) && loadInFlight) {
            if (nextAction != null) pendingCallback = nextAction;
            return;
        }
        currentLoadKey = urlKey;
        cachedStreams = null;
        loadInFlight = true;
        pendingCallback = nextAction;
        // The serial goes to both the timeout and the worker, and older timeouts are removed
        // first, so only the newest load has a pending timeout.
        int serial = ++loadSerial;
        prepareHandler.removeCallbacksAndMessages(null);
        prepareHandler.postDelayed(new LoadTimeoutTask(this, serial), 20000L);
        new Thread(new UiActionTask(this, urlKey, serial, (byte) 4)).start();
    }

    /**
     * Returns false when the trial gate applies, without counting the attempt. Otherwise calls 1
     * to 3 return true and every later call returns false, since nothing here resets
     * networkRetries.
     */
    public final boolean allowRetry() {
        if (!AppGlobals.paused && SupportHelper.isTrialExpired()) return false;
        return ++networkRetries <= 3;
    }

    /**
     * The numeric states match TelephonyManager's call states: 0 idle, 1 ringing, 2 off-hook. A
     * ring or a call marks that one occurred and, when muted, posts a UI task.
     */
    public final void onPhoneState(int state) {
        if (state == 1) {
            // Ringing
            wasPlaying = true;
            if (AppGlobals.isMuted) {
                activity.runOnUiThread(new PlayerActionTask2(this, (byte) 28));
            }
        } else if (state == 0) {
            // Idle — act only if a call was seen before
            if (wasPlaying) {
                // Only the first idle after a ring or call acts; wasPlaying is cleared, so further
                // idle reports do nothing.
                wasPlaying = false;
                // The first branch needs both mute and a pending stop request. Otherwise, with a
                // zone id set, the other task is posted instead.
                if (AppGlobals.isMuted && stopRequested) {
                    activity.runOnUiThread(new PlayerActionTask2(this, (byte) 20));
                } else if (AppGlobals.lastError != null) {
                    activity.runOnUiThread(new PlayerActionTask2(this, (byte) 21));
                }
                stopRequested = false;
            }
        } else if (state == 2) {
            // Off-hook (in call) — same handling as ringing
            wasPlaying = true;
            if (AppGlobals.isMuted) {
                activity.runOnUiThread(new PlayerActionTask2(this, (byte) 28));
            }
        }
    }

    /**
     * Begins a stream load: it marks the activity not ready, takes a new request id, clears
     * retries and hides the controls. It then starts LoadRunnable on a new thread and returns the
     * id so later results can be matched.
     */
    public final int startLoad(boolean isRetry, Runnable retryAction,
                          boolean isDelayedRetry) {
        MainActivity act = activity;
        act.ready = false;
        int seq = nextRequestId();
        act.statusUpdater.cancel();
        resetState();
        hideControls(isRetry);
        new Thread(new LoadRunnable(this, isDelayedRetry, retryAction)).start();
        return seq;
    }

    public final void showRetry() {
        PlayerActionTask2 runnable = new PlayerActionTask2(this, (byte) 5);
        this.activity.runOnUiThread(runnable);
    }

    /**
     * isRetry is handed to the UI task that hides the controls.
     */
    public final void hideControls(boolean isRetry) {
        ControlsTask r = new ControlsTask(this, isRetry, (byte) 0);
        activity.runOnUiThread(r);
    }

    /**
     * True only in single-item mode with a current, non-stopped item whose player is prepared and
     * not actively playing. Playback must not have ended and the spinner must be hidden.
     */
    public final boolean canSwitchQuality() {
        if (AppGlobals.minItems != 1 || AppGlobals.currentItem == null || stopped) {
            return false;
        }
        if (!player.isPrepared() || player.isPlaybackActive()) {
            return false;
        }
        if (VideoPlayer.isEnded() || loadingBar.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when a pending quality change cannot be applied in place, after logging
     * it and showing the reload hint. Every other path returns true.
     */
    public final boolean checkPendingSeek() {
        if (needsQualityCheck) {
            // The flag is consumed before the checks, so the comparison happens at most once per
            // loadAndPlay.
            needsQualityCheck = false;
            boolean seedCondition = AppGlobals.minItems == 1 &&
                    AppGlobals.currentItem != null &&
                    currentStreams != null &&
                    player.isPrepared();

            if (seedCondition) {
                LoadedVideo r = buildSourceSwitch(AppGlobals.currentItem, false);

                // A null result means the resolved stream matches the current one or nothing was
                // resolved, so playback continues unchanged.
                if (r != null) {
                    if (!switchSource(r, false)) {
                        // Source switch not possible — fall back to re-extraction
                        StringBuilder sb = new StringBuilder();
                        sb.append("Player_quality ").append(AppGlobals.selectedQuality)
                                .append(": taken at a seek, loading the video again at ");

                        // The position is logged in whole seconds: 93500 ms is logged as 93 s.
                        long posSec = activity.playbackPosition / 1000L;
                        String msg = NumberText.formatWithSuffix(sb, posSec, " s");
                        Logger3.debug(msg);

                        showHint();
                        return false;
                    }

                    // switchSource succeeded, so the new quality is already playing from the same
                    // position.
                    String msg = StringFormat.build(new StringBuilder("Player_quality "),
                            AppGlobals.selectedQuality, ": taken at a seek, in place");
                    Logger3.debug(msg);
                    return true;
                }
            }
        }
        return true;
    }
}
