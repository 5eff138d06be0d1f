package frontier.sonostube.Player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.PlayerLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import unnamed.ActionModeCallback;
import unnamed.ActionModeCloseHandler;
import unnamed.AnalyticsReleaseTask;
import unnamed.AppGlobals;
import unnamed.AppRegistry;
import unnamed.ArrayUtils;
import unnamed.Assertions;
import unnamed.AudioInitializer;
import unnamed.BitmapConsumer;
import unnamed.BitrateLimiter;
import unnamed.BufferControl;
import unnamed.BufferedSource;
import unnamed.ByteCodec;
import unnamed.ChapterController;
import unnamed.ChunkWriter2;
import unnamed.CompletionTask;
import unnamed.ConstDiagnostic;
import unnamed.ConstantSupplier;
import unnamed.DefaultExtractors;
import unnamed.DefaultFactory;
import unnamed.DelegatingHandler;
import unnamed.DeviceIdListener;
import unnamed.DeviceIdWatcher;
import unnamed.DownloadMergeTask;
import unnamed.DriftAligner;
import unnamed.ErrorReportTask;
import unnamed.Event;
import unnamed.EventCollector;
import unnamed.ExtractorFactory;
import unnamed.FilteringParserFactory;
import unnamed.Format;
import unnamed.HandlerPoster;
import unnamed.HlsSource;
import unnamed.ImmutableListFactory;
import unnamed.IndexedListIterator;
import unnamed.LoaderUiTask;
import unnamed.Logger3;
import unnamed.MapUtils;
import unnamed.Markers;
import unnamed.MediaItem;
import unnamed.MediaItem2;
import unnamed.MediaLoader;
import unnamed.MediaSource;
import unnamed.MergedSource;
import unnamed.ModuleRegistry;
import unnamed.ObjectPoolSet;
import unnamed.PeriodInfo;
import unnamed.PlaybackError;
import unnamed.PlaybackListener;
import unnamed.PlaybackManager;
import unnamed.PlaybackSpeed;
import unnamed.Player;
import unnamed.PlayerActionTask;
import unnamed.PlayerBuilder;
import unnamed.PlayerIdentity;
import unnamed.PlayerInternal;
import unnamed.PlayerListener;
import unnamed.PlayerPollTask;
import unnamed.PlaylistParserFactory;
import unnamed.PlaylistTracker;
import unnamed.PositionInfo;
import unnamed.ProgressiveSource;
import unnamed.RangedDataSource;
import unnamed.RenderersProvider;
import unnamed.RequestBuilder2;
import unnamed.Segment;
import unnamed.SilenceMediaSource;
import unnamed.SonosZone;
import unnamed.SourceFactory;
import unnamed.StreamPair;
import unnamed.StringFormat;
import unnamed.StringFormat2;
import unnamed.SupportHelper;
import unnamed.SurfaceSize;
import unnamed.TimeoutSetting;
import unnamed.TrackGroupEntry;
import unnamed.TrackList;
import unnamed.TrackSelectionSettings;
import unnamed.TransferListener;
import unnamed.UiTask2;
import unnamed.VideoItem;
import unnamed.VideoSize;
import unnamed.VolumeEvent;
import unnamed.VolumeWatcher;

/**
 * Video surface for the shared player. The TextureView renders frames, playback events reach the
 * MediaLoader callback, and the layout, the source and the teardown of that player are handled
 * here.
 */
public final class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, PlayerListener {
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler bufferHandler = new Handler(Looper.getMainLooper());
    public final Handler startHandler = new Handler(Looper.getMainLooper());
    public final Handler seekHandler = new Handler(Looper.getMainLooper());
    public final Handler resetHandler = new Handler(Looper.getMainLooper());
    public final Handler speedHandler = new Handler(Looper.getMainLooper());
    public final PlayerActionTask speedResetTask = new PlayerActionTask(this, (byte) 1);
    public boolean speedOverridden = false;
    public int counter = 0;
    public final BitmapConsumer playerView;
    public final TextureView textureView;
    public boolean surfaceReady;
    public boolean prepared;
    public int surfaceWidth;
    public int surfaceHeight;
    public int videoWidth;
    public int videoHeight;
    /**
     * Static, so there is one player per process. A new VideoPlayer replaces it, and detaching any
     * instance releases it and sets it to null for all.
     */
    public static Player player;
    public boolean playWhenReady = false;
    public boolean buffering = false;
    public boolean playingFlag = false;
    public int generation = 0;
    public final Handler stateHandler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public Uri sourceUri;
    public boolean adaptiveStream;
    public PlaybackListener callback;
    public boolean preparing = false;
    public boolean sourceChanged = false;
    public long startPosition = 0L;
    public SourceFactory dataSourceFactory;
    public MediaItem2 downloadItem;
    public final TransferListener bandwidthMeter;
    public final Context context;
    public boolean useCustomExtractor = false;
    public boolean downloadStarted = false;
    /**
     * These static idle flags say whether the matching poll task may run. Reset methods set them
     * true and remove the task.
     */
    public static volatile boolean positionUpdateIdle = true;
    public final PlayerPollTask positionTask = new PlayerPollTask(this, (byte) 0);
    public static volatile boolean bufferCheckIdle = true;
    public final PlayerPollTask bufferingTask = new PlayerPollTask(this, (byte) 1);
    public static volatile boolean startRetryIdle = true;
    public volatile boolean videoEnded = false;
    public final PlayerPollTask catchPlayTask = new PlayerPollTask(this, (byte) 2);
    public long loadStartTime;
    public long bytesAtStart;
    public boolean adaptiveActive;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        this.context = context;
        dataSourceFactory = new BufferedSource(new DelegatingHandler((byte) 20), true);
        RenderersProvider renderers = new RenderersProvider(context, new TimeoutSetting(10000));
        SharedPreferences prefs = AppGlobals.sharedPrefs;
        // The saved estimate is clamped to 300,000–20,000,000 bit/s, with 4,000,000 when unset or
        // without prefs. A saved 50,000,000 starts at 20,000,000.
        long estimate = Math.max(300000L,
                Math.min(20000000L, prefs != null ? prefs.getLong("SonosTube.VideoBitrateEstimate", 4000000L) : 4000000L));
        Logger3.d(StringFormat2.prefixed(estimate, "Player_bitrateEstimate start "));
        Context applicationContext = context.getApplicationContext();
        // Long.MIN_VALUE + 1. The loop below overwrites every value, so only the keys matter.
        Long unset = -9223372036854775807L;
        Context appContext = applicationContext == null ? null : applicationContext.getApplicationContext();
        HashMap<Integer, Long> initialEstimates = new HashMap<>(8);
        initialEstimates.put(0, 1000000L);
        initialEstimates.put(2, unset);
        initialEstimates.put(3, unset);
        initialEstimates.put(4, unset);
        initialEstimates.put(5, unset);
        initialEstimates.put(10, unset);
        initialEstimates.put(9, unset);
        initialEstimates.put(7, unset);
        // Every network type starts from the last saved estimate.
        for (Integer type : initialEstimates.keySet()) {
            initialEstimates.put(type, estimate);
        }
        this.bandwidthMeter = new TransferListener(appContext, initialEstimates);
        HashMap bufferSizes = new HashMap<>();
        bufferSizes.put(PlayerIdentity.UNSET.name, 144179200);
        BufferControl.checkAtLeast(1000, 0, "bufferForPlaybackMs", "0");
        BufferControl.checkAtLeast(3000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        BufferControl.checkAtLeast(50000, 1000, "minBufferMs", "bufferForPlaybackMs");
        BufferControl.checkAtLeast(50000, 3000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        BufferControl.checkAtLeast(50000, 50000, "maxBufferMs", "minBufferMs");
        BufferControl.checkAtLeast(5000, 0, "backBufferDurationMs", "0");
        ObjectPoolSet allocator = new ObjectPoolSet();
        BufferControl loadControl = new BufferControl(allocator, 50000, 3000, 3000, false, 5000, true, bufferSizes);
        PlayerBuilder builder = new PlayerBuilder(context);
        // Each setter requires an unbuilt builder. built is set only after all three suppliers are
        // in place.
        Assertions.checkState(!builder.built);
        builder.renderersSupplier = new ConstantSupplier(renderers, (byte) 16);
        TransferListener meter = this.bandwidthMeter;
        Assertions.checkState(!builder.built);
        Assertions.checkArgument(meter != Markers.NONE);
        builder.bandwidthSupplier = new ConstantSupplier(meter, (byte) 15);
        Assertions.checkState(!builder.built);
        builder.loadControlSupplier = new ConstantSupplier(loadControl, (byte) 14);
        Assertions.checkState(!builder.built);
        builder.built = true;
        player = new Player(builder);
        playerView = new BitmapConsumer(context, attrs);
        playerView.setPlayer(player);
        player.listeners.add(this);
        player.setRepeatMode(0);
        player.setShuffleModeEnabled(false);
        Player player1 = player;
        ChunkWriter2 wifiLock = player1.wifiLock;
        ChunkWriter2 wakeLock = player1.wakeLock;
        player1.verifyApplicationThread();
        // The wake lock is turned on and the wifi lock off, each only when its state differs.
        if (!wakeLock.enabled) {
            wakeLock.enabled = true;
            wakeLock.update(true, wakeLock.stayAwake);
        }
        if (wifiLock.enabled) {
            wifiLock.enabled = false;
            wifiLock.refresh(false, wifiLock.stayAwake);
        }
        playerView.setResizeMode(0);
        Player player2 = player;
        player2.verifyApplicationThread();
        player2.scalingModeSet = true;
        player2.sendRendererMessage(2, 4, 1);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        textureView = new TextureView(getContext());
        addView(textureView, lp);
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Whether playback is under way: not in state 4 (ended) and either set to play or flagged as
     * playing. False when there is no player.
     */
    public final boolean isPlaybackActive() {
        Player player1 = player;
        if (player1 != null) {
            Looper looper = Looper.myLooper();
            Looper looper1 = player1.applicationLooper;
            // Off the player's looper, the same check runs there and waits at most 1 s. A timeout,
            // an interruption or an exception cancels it and answers false.
            if (looper != looper1) {
                // Ask again on the player's own thread and wait briefly for the answer.
                FutureTask<Boolean> task = new FutureTask<>(this::isPlaybackActive);
                new Handler(looper1).post(task);
                try {
                    return task.get(1L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    task.cancel(false);
                    return false;
                }
            }
            if (player1.getPlaybackState() != 4 && (player1.getPlayWhenReady() || playingFlag)) {
                return true;
            }
        }
        return false;
    }

    public void setSpeed(float tempo) {
        if (player == null) {
            return;
        } else {
            PlaybackSpeed params = new PlaybackSpeed(tempo);
            player.setPlaybackParameters(params);
            return;
        }
    }

    public final void resetSpeed() {
        speedHandler.removeCallbacks(speedResetTask);
        if (speedOverridden) {
            speedOverridden = false;
            setSpeed(1.0F);
        }
    }

    public static void togglePlay(boolean flag) {
        if (player == null) {
            return;
        } else {
            Logger3.d("Player_togglePlay: " + flag);
            player.setPlayWhenReady(flag);
            return;
        }
    }

    /**
     * Guarded by preparing, so a second call before READY is ignored. startPosition is used once
     * and reset to 0.
     */
    public final void prepareAsync(MediaSource mediaSource) {
        if (preparing) {
            return;
        }
        Logger3.d("Player_prepareAsync");
        preparing = true;
        long pos = startPosition;
        startPosition = 0L;
        Player player1 = player;
        if (player1 != null) {
            // A positive start position seeks into the source. Otherwise the source starts at its
            // default position.
            if (pos > 0L) {
                player1.setMediaSource(mediaSource, pos);
            } else {
                player1.verifyApplicationThread();
                List list = Collections.singletonList(mediaSource);
                player1.verifyApplicationThread();
                player1.verifyApplicationThread();
                player1.setMediaSourcesInternal(list, -1, -9223372036854775807L, true);
            }
        }
        player.prepare();
    }

    /**
     * Stops playback and forgets the source. The bitrate estimate is saved before stopping, and
     * sourceUri is cleared so prepareIfReady will not prepare again.
     */
    public final void stopPlayback() {
        if (player == null) {
            return;
        }
        Logger3.d("Player_stop");
        resetBitrateCounters();
        saveBitrateEstimate();
        retryHandler.removeCallbacksAndMessages(null);
        resetSpeed();
        resetState();
        playWhenReady = false;
        player.stop();
        sourceUri = null;
        preparing = false;
        prepared = false;
        player.setPlayWhenReady(false);
        resetPositionUpdate();
        resetBufferCheck();
        startRetryIdle = true;
        startHandler.removeCallbacks(catchPlayTask);
        seekHandler.removeCallbacksAndMessages(null);
    }

    public long getCurrentPosition() {
        Player player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getCurrentPosition();
        }
    }

    public long getBufferedPosition() {
        Player player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getBufferedPosition();
        }
    }

    /**
     * Swaps in a new URI at seekMs without the prepare handshake. It refuses when there is no
     * player or no current source, or when the custom extractor is in use.
     */
    public final boolean resumeFrom(Uri uri, long seekMs, boolean play) {
        ByteCodec none = ByteCodec.NONE;
        if (player == null || sourceUri == null || useCustomExtractor) {
            return false;
        }
        Logger3.d((new StringBuilder("Player_resumeFrom ")).append(seekMs).append(play ? "" : " (paused)").toString());
        resetState();
        resetSpeed();
        retryHandler.removeCallbacksAndMessages(null);
        adaptiveActive = false;
        sourceUri = uri;
        boolean hls = ArrayUtils.inferContentType(uri) == 2;
        adaptiveStream = hls;
        applyResolutionCap(hls);
        MediaSource mediaSource;
        if (hls) {
            mediaSource = buildHlsSource(uri);
        } else {
            SourceFactory factory = dataSourceFactory;
            ExtractorFactory extractors = new ExtractorFactory(new DefaultExtractors(), (byte) 6);
            ByteCodec errorPolicy = new ByteCodec((byte) 17);
            MediaItem item = MediaItem.fromUri(uri);
            ProgressiveSource mediaSource1 = new ProgressiveSource(item, factory, extractors, none, errorPolicy);
            // With a right-panel URL the video is merged with a separate audio stream.
            if (AppGlobals.rightPanel != null) {
                SourceFactory factory1 = dataSourceFactory;
                ExtractorFactory extractors1 = new ExtractorFactory(new DefaultExtractors(), (byte) 6);
                ByteCodec errorPolicy1 = new ByteCodec((byte) 17);
                MediaItem audioItem = MediaItem.fromString((String) AppGlobals.rightPanel.url);
                MediaSource[] sources = {
                    mediaSource1, new ProgressiveSource(audioItem, factory1, extractors1, none, errorPolicy1)
                };
                mediaSource = new MergedSource(sources);
            } else {
                mediaSource = mediaSource1;
            }
        }
        // Marked prepared now, with preparing false, so onEvents treats the next READY as ordinary
        // playback.
        preparing = false;
        prepared = true;
        playWhenReady = play;
        buffering = play;
        // A negative seek becomes 0.
        player.setMediaSource(mediaSource, Math.max(0L, seekMs));
        player.prepare();
        player.setPlayWhenReady(play);
        if (play) {
            resetPositionUpdate();
            positionUpdateIdle = false;
            uiHandler.post(positionTask);
        }
        return true;
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    /**
     * HLS limits video to 1280x1280, prefers video/avc and disables track type 1. Other sources
     * drop these limits. All other selection settings carry over from the current ones.
     */
    public static void applyResolutionCap(boolean isHls) {
        Player player1 = player;
        if (player1 == null) {
            return;
        }
        TrackSelectionSettings settings = (TrackSelectionSettings) player1.getTrackSelectionParameters();
        RequestBuilder2 builder = new RequestBuilder2(settings);
        if (isHls) {
            builder.maxVideoWidth = 1280;
            builder.maxVideoHeight = 1280;
            builder.setPreferredMimeType("video/avc");
            builder.setTrackTypeDisabled(1, true);
        } else {
            builder.clearVideoSizeLimits();
            builder.setPreferredMimeType(null);
            builder.setTrackTypeDisabled(1, false);
        }
        player.setTrackSelectionParameters(new TrackSelectionSettings(builder));
    }

    /**
     * With flag true, playback is started and a catch-play task is posted, and the UI start
     * handling is not run. With flag false, position polling starts and the callback's controls
     * are set to the playing state.
     */
    public final void startPlayback(boolean flag) {
        if (player == null) {
            return;
        }
        Bitmap bitmap = null;
        retryHandler.removeCallbacksAndMessages(null);
        // The first start after an adaptive load checks the chosen format against the measured
        // network rate once. adaptiveActive is cleared so the check never repeats for this load.
        if (adaptiveActive) {
            Player player1 = player;
            if (player1 != null) {
                adaptiveActive = false;
                player1.verifyApplicationThread();
                Format format = player1.videoFormat;
                long netBps = estimateNetworkBitrate();
                if (format != null) {
                    int bitrate = format.bitrate;
                    // The cap applies when 70% of the measured rate is below the chosen format. At
                    // 4,000,000 bit/s measured, 2,800,000 is usable, so a 3,000,000 bit/s format
                    // caps later loads at 4,000,000 for 30 s. A bitrate of -1 (unknown) or no
                    // measurement skips this.
                    if (bitrate != -1 && netBps > 0L && netBps * 0.7F < bitrate) {
                        Logger3.d((new StringBuilder()).append("Adaptive_limit: started with ").append(bitrate).append(" bit/s, network ").append(netBps).append(" bit/s").toString());
                        BitrateLimiter.maxBitrate = Math.max(netBps, 1L);
                        BitrateLimiter.expiresAt = SystemClock.elapsedRealtime() + 30000L;
                    }
                }
            }
        }
        resetBitrateCounters();
        resetState();
        playWhenReady = false;
        togglePlay(true);
        if (!flag) {
            // Without catch-play, playWhenReady reflects whether the player is already READY
            // (state 3).
            playWhenReady = player.getPlaybackState() == 3;
        }
        if (flag) {
            Logger3.d("Player_start_catch_play");
            startRetryIdle = false;
            startHandler.post(catchPlayTask);
            return;
        }
        Logger3.d("Player_video_started");
        resetBufferCheck();
        positionUpdateIdle = false;
        uiHandler.post(positionTask);
        PlaybackListener listener = callback;
        if (listener != null) {
            MediaLoader ml = (MediaLoader) listener;
            Logger3.d("Player_onStarted");
            ml.stallCount = 0;
            ml.bumpRequest();
            ml.updateControls();
            ml.retrying = false;
            ml.activity.statusUpdater.stopResync();
            ml.activity.videoStarted = true;
            View loading = ml.loadingBar;
            int gone = 8;
            loading.setVisibility(8);
            StreamPair source = AppGlobals.currentSource;
            String url;
            boolean silent;
            // A "silence:" source shows the audio overlay and hides the skip buttons and the
            // keep-screen-on flag.
            if (source != null && (url = (String) source.url) != null && url.startsWith("silence:")) {
                silent = true;
            } else {
                silent = false;
            }
            if (silent) {
                ml.audioOverlay.setVisibility(0);
                ml.artworkView.setVisibility(8);
            } else {
                boolean audioOnly = AppGlobals.searchOpen;
                ImageView overlay = ml.audioOverlay;
                // With an audio-only track list, the item's thumbnail is shown when available,
                // else the default audio artwork.
                if (audioOnly) {
                    overlay.setVisibility(0);
                    PlayerLayout layout = ml.playerLayout;
                    ImageView artwork = ml.artworkView;
                    if (AppGlobals.minItems == 2) {
                        MediaItem2 item = AppGlobals.currentItem;
                        if (item != null) {
                            bitmap = item.thumbnail;
                        }
                    }
                    if (bitmap != null) {
                        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        artwork.setImageBitmap(bitmap);
                        layout.showArtwork(true);
                    } else {
                        artwork.setScaleType(ImageView.ScaleType.FIT_XY);
                        artwork.setImageResource(frontier.sonostube.R.mipmap.audio);
                        layout.showArtwork(false);
                    }
                    ml.artworkView.setVisibility(0);
                } else {
                    overlay.setVisibility(8);
                    ml.artworkView.setVisibility(8);
                }
            }
            ml.activity.silenceLabel.setVisibility(silent ? 0 : gone);
            ml.player.setKeepScreenOn(!silent);
            ml.activity.updatePlayPauseIcons(true);
            AppGlobals.showThumbnails = true;
            ml.playButton.setVisibility(0);
            PlaybackManager.setActive(true);
            ml.seekBar.setEnabled(true);
            ml.seekBar.setAlpha(1.0F);
            ml.stopButton.setEnabled(true);
            ml.stopButton.setAlpha(1.0F);
            if (!silent) {
                ml.nextButton.setVisibility(0);
                ml.prevButton.setVisibility(0);
            }
            MainActivity a = ml.activity;
            if (a.pipSupported) {
                a.updatePipActions(false, true);
            }
            DriftAligner aligner = ml.activity.statusUpdater;
            DriftAligner.suspended = false;
            aligner.retryCount = 0;
            aligner.alignHandler.postDelayed(aligner.alignTask, 10000L);
            aligner.scheduleResync();
            aligner.resyncPending = true;
            aligner.resyncHandler.postDelayed(aligner.resyncTask, 3000L);
            VideoPlayer target = ml.player;
            // The video size may already be known, so the transform is applied again for the
            // current view size.
            target.applyVideoTransform(target.getWidth(), target.getHeight(), target.videoWidth, target.videoHeight);
        }
    }

    /**
     * resetState drops pending state callbacks, so none act on the pre-seek position.
     */
    public final void seekTo(long positionMs) {
        if (player == null) {
            return;
        } else {
            resetBitrateCounters();
            Logger3.d((new StringBuilder()).append("Player_seekTo ").append(positionMs).toString());
            resetSpeed();
            resetState();
            playWhenReady = false;
            player.seekTo(positionMs);
            return;
        }
    }

    public final boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * Reports whether the player is playing. False without a player.
     */
    public static boolean isLoading() {
        Player player1 = player;
        if (player1 == null) {
            return false;
        } else {
            return player1.isPlaying();
        }
    }

    public static boolean isEnded() {
        Player player1 = player;
        return player1 != null && player1.getPlaybackState() == 4;
    }

    public long getDuration() {
        Player player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getDuration();
        }
    }

    /**
     * Applies a speed only while playing and returns to 1.0 after durationMs. A new call replaces
     * the pending reset, so the last duration wins.
     */
    public final void setTemporarySpeed(float targetSpeed, long durationMs) {
        if (player == null || !isLoading()) {
            return;
        } else {
            speedHandler.removeCallbacks(speedResetTask);
            speedOverridden = true;
            setSpeed(targetSpeed);
            speedHandler.postDelayed(speedResetTask, durationMs);
            return;
        }
    }

    /**
     * Negative values become 0. The value is read once by the next prepareAsync.
     */
    public void setStartPosition(long value) {
        startPosition = Math.max(0L, value);
    }

    /**
     * Builds a media source for sourceUri and hands it to prepareAsync. The data source factory is
     * created again if it was cleared.
     */
    public final void loadSourceInternal() {
        ByteCodec none = ByteCodec.NONE;
        Logger3.d("Player_setSourceInternal");
        if (dataSourceFactory == null) {
            if (useCustomExtractor) {
                dataSourceFactory = new ActionModeCallback(context, (byte) 20);
            } else {
                DelegatingHandler h = new DelegatingHandler((byte) 20);
                dataSourceFactory = new BufferedSource(h, true);
            }
        }
        Uri uri = sourceUri;
        if (uri != null) {
            String safeUrl1 = uri.toString();
            long silenceMs = 0L;
            if (safeUrl1 != null && safeUrl1.startsWith("silence:")) {
                Logger3.d("Player_SourceSilence");
                try {
                    // The part after "silence:" is milliseconds. "silence:2500" gives 2,500,000
                    // µs. A non-number leaves 0.
                    silenceMs = Long.parseLong(sourceUri.getSchemeSpecificPart());
                } catch (NumberFormatException | NullPointerException e) {
                }
                adaptiveStream = false;
                applyResolutionCap(false);
                prepareAsync(new SilenceMediaSource(silenceMs * 1000L));
                return;
            }
            // HLS is never chosen when the custom extractor is in use.
            boolean hls = !useCustomExtractor && ArrayUtils.inferContentType(sourceUri) == 2;
            adaptiveStream = hls;
            applyResolutionCap(hls);
            if (hls) {
                Logger3.d("Player_SourceAdaptive");
                prepareAsync(buildHlsSource(sourceUri));
                SystemClock.elapsedRealtime();
                // Measurement starts at the first non-empty track list, because loadStartTime 0
                // means not started. Any earlier retry task is removed so only one stays pending,
                // due in 2 s.
                adaptiveActive = true;
                loadStartTime = 0L;
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler.postDelayed(new PlayerActionTask(this, (byte) 0), 2000L);
                return;
            }
            SourceFactory factory = dataSourceFactory;
            ExtractorFactory extractors = new ExtractorFactory(new DefaultExtractors(), (byte) 6);
            ByteCodec errorPolicy = new ByteCodec((byte) 17);
            MediaItem item = MediaItem.fromUri(sourceUri);
            ProgressiveSource videoSource = new ProgressiveSource(item, factory, extractors, none, errorPolicy);
            if (AppGlobals.rightPanel == null) {
                Logger3.d("Player_SourceVideo");
                prepareAsync(videoSource);
                return;
            }
            Logger3.d("Player_SourceVideoAudio");
            SourceFactory factory1 = dataSourceFactory;
            ExtractorFactory extractors1 = new ExtractorFactory(new DefaultExtractors(), (byte) 6);
            ByteCodec errorPolicy1 = new ByteCodec((byte) 17);
            MediaItem audioItem = MediaItem.fromString((String) AppGlobals.rightPanel.url);
            ProgressiveSource mediaSource2 = new ProgressiveSource(audioItem, factory1, extractors1, none, errorPolicy1);
            prepareAsync(new MergedSource(videoSource, mediaSource2));
        }
    }

    /**
     * Prepares only when both a surface and a source exist and nothing is prepared yet. It is
     * called from both sides, so whichever arrives second triggers it.
     */
    public final void prepareIfReady() {
        if (!surfaceReady || sourceUri == null) {
            return;
        }
        if (player == null) {
            return;
        }
        if (prepared) {
            return;
        } else {
            Logger3.d("Player_prepare");
            player.setVideoTextureView(textureView);
            loadSourceInternal();
            return;
        }
    }

    /**
     * Replacing a source stops the old one and loads right away, because the surface is already
     * attached. A first source waits for the surface.
     */
    public final void setSource(Uri uri, boolean forceExtractor) {
        downloadStarted = false;
        // downloadItem survives only for custom-extractor sources, where onPlayerError may
        // download it.
        if (!forceExtractor) {
            downloadItem = null;
        }
        boolean flag = sourceUri != null;
        if (flag) {
            stopPlayback();
        }
        useCustomExtractor = forceExtractor;
        if (forceExtractor) {
            dataSourceFactory = new ActionModeCallback(context, (byte) 20);
        } else {
            DelegatingHandler ctx = new DelegatingHandler((byte) 20);
            dataSourceFactory = new BufferedSource(ctx, true);
        }
        sourceUri = uri;
        sourceChanged = true;
        if (player != null) {
            if (flag) {
                Logger3.d((new StringBuilder()).append("Player_setSource_sourceChanged\uFF1A").append(uri).toString());
                Logger3.d("Player_sourceChanged");
                loadSourceInternal();
            } else {
                Logger3.d((new StringBuilder()).append("Player_setSource_prepare\uFF1A").append(uri).toString());
                prepareIfReady();
            }
        }
    }

    /**
     * Network rate in bit/s measured from the RangedDataSource byte counter since loadStartTime.
     */
    public final long estimateNetworkBitrate() {
        long now = SystemClock.elapsedRealtime();
        long start = loadStartTime;
        long elapsedMs = now - start;
        if (start != 0L && elapsedMs > 0L) {
            long bytes = RangedDataSource.bytesLoaded.get() - bytesAtStart;
            // Bytes per millisecond times 8000 gives bit/s: 500,000 bytes over 1,000 ms gives
            // 4,000,000. Returns 0 before onTracksChanged sets loadStartTime, or when no time has
            // passed.
            return (bytes * 8000L) / elapsedMs;
        }
        return 0L;
    }

    /**
     * Restarts the HLS source with a bitrate cap when an adaptive load falls behind. It runs only
     * while adaptiveActive is set, with a source and an adaptiveStream, and never in state 1. Any
     * restart clears adaptiveActive, so it fires at most once per load.
     */
    public final void restartAdaptiveIfStalled() {
        Player player0 = player;
        if (player0 == null || sourceUri == null || !adaptiveStream || !adaptiveActive || player0.getPlaybackState() == 1) {
            return;
        }
        long bufferMs = Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition());
        if (bufferMs >= 5000L) {
            return;
        }
        long elapsedMs;
        if (loadStartTime == 0L) {
            elapsedMs = 0L;
        } else {
            elapsedMs = SystemClock.elapsedRealtime() - loadStartTime;
        }
        // Under 2 s of measurement, including when measurement has not started (elapsed 0), the
        // check is repeated 500 ms later instead of deciding.
        if (elapsedMs < 2000L) {
            retryHandler.postDelayed(new PlayerActionTask(this, (byte) 2), 500L);
            return;
        }
        Player player1 = player;
        player1.verifyApplicationThread();
        Format format = player1.videoFormat;
        long netBps = estimateNetworkBitrate();
        if (format != null) {
            int bitrate = format.bitrate;
            if (bitrate != -1) {
                // Streams at or below 400,000 bit/s are never restarted.
                if (bitrate <= 400000) {
                    return;
                }
                // Bytes loaded so far, in bits.
                long bitsLoaded = RangedDataSource.bytesLoaded.get() - bytesAtStart << 3;
                // Bits still needed to hold 5 s of the current format, never below 0. At 2,000,000
                // bit/s that is 10,000,000 bits; with 4,000,000 loaded, 6,000,000 remain.
                long remainingBits = Math.max(0L, format.bitrate * 5000L / 1000L - bitsLoaded);
                // Keep the stream if the measured rate fetches the rest within 4 s. Above,
                // 2,000,000 bit/s takes 3,000 ms and keeps it, while 1,000,000 bit/s takes 6,000
                // ms and restarts. With no measured rate this check is skipped and the restart
                // goes ahead.
                if (netBps > 0L && remainingBits * 1000L / netBps <= 4000L) {
                    return;
                }
            }
        }
        Logger3.d(StringFormat.build(bufferMs, "Adaptive_restart: ", " ms loaded after ").append(elapsedMs).append(" ms, network ").append(netBps).append(" bit/s").toString());
        adaptiveActive = false;
        // The cap is the measured rate, at least 1, and lasts 30 s from now. The source is rebuilt
        // at the current position so playback resumes in place.
        BitrateLimiter.restartRequested = true;
        BitrateLimiter.maxBitrate = Math.max(netBps, 1L);
        BitrateLimiter.expiresAt = SystemClock.elapsedRealtime() + 30000L;
        player.setMediaSource(buildHlsSource(sourceUri), player.getCurrentPosition());
    }

    /**
     * Starts playback once enough is buffered past the position: 5 s for HLS, 10 s otherwise. Near
     * the end the need shrinks to time left minus 1 s, never below 0. At 55,000 of 60,000 ms,
     * 4,000 ms is enough.
     */
    public final void checkBufferStatus(boolean flag) {
        if (flag) {
            if (prepared && callback != null) {
                Logger3.d((new StringBuilder()).append("Player_checkBufferStatus_ON_YES ").append(getBufferedPosition()).toString());
                long bufferedMs = getBufferedPosition();
                MediaLoader ml = (MediaLoader) callback;
                Logger3.d("Player_onLoading");
                double required;
                if (adaptiveStream) {
                    required = 5000.0;
                } else {
                    required = 10000.0;
                }
                MainActivity a = ml.activity;
                long duration = a.lastSeekPosition;
                long position = a.playbackPosition;
                long remaining = duration - position;
                if (remaining < required) {
                    required = remaining - 1000L;
                }
                double needed = required < 0.0 ? 0.0 : required;
                // Acts only while seekingFlag is set. The flag is cleared first, so playback is
                // started once.
                if (a.seekingFlag && bufferedMs - position >= needed) {
                    a.seekingFlag = false;
                    checkBufferStatus(false);
                    startPlayback(true);
                }
            } else {
                AppRegistry.logEvent("buffer", "Player_checkBufferStatus_ON_NO");
            }
            return;
        } else {
            Logger3.d("Player_checkBufferStatus_OFF");
            resetBufferCheck();
            return;
        }
    }

    /**
     * Increments generation and removes every pending state callback, so no older callback runs
     * after a reset.
     */
    public final void resetState() {
        generation++;
        playingFlag = false;
        buffering = false;
        stateHandler.removeCallbacksAndMessages(null);
    }

    public final void resetPositionUpdate() {
        positionUpdateIdle = true;
        uiHandler.removeCallbacks(positionTask);
    }

    public final void resetBufferCheck() {
        bufferCheckIdle = true;
        bufferHandler.removeCallbacks(bufferingTask);
    }

    public final void resetBitrateCounters() {
        resetHandler.removeCallbacksAndMessages(null);
        RangedDataSource.pendingBytes = 0L;
    }

    public final void saveBitrateEstimate() {
        TransferListener meter = bandwidthMeter;
        if (meter == null || AppGlobals.sharedPrefs == null) {
            return;
        }
        long est = meter.getBitrateEstimate();
        long stored = AppGlobals.sharedPrefs.getLong("SonosTube.VideoBitrateEstimate", 0L);
        // Writes only a positive estimate that differs from the stored one by more than a fifth.
        // With 4,000,000 stored, below 3,200,000 or above 4,800,000 is saved. With nothing stored,
        // any positive value is saved.
        if (est > 0L && Math.abs(est - stored) > stored / 5L) {
            AppGlobals.sharedPrefs.edit().putLong("SonosTube.VideoBitrateEstimate", est).apply();
            Logger3.d((new StringBuilder()).append("Player_bitrateEstimate saved ").append(est).toString());
        }
    }

    /**
     * Does nothing unless playback is active.
     */
    public final void pausePlayback() {
        if (player == null || !isPlaybackActive())
            return;
        Logger3.d("Player_pause");
        resetSpeed();
        resetBitrateCounters();
        saveBitrateEstimate();
        resetState();
        playWhenReady = false;
        togglePlay(false);
        PlaybackListener listener = callback;
        if (listener != null) {
            MediaLoader ml = (MediaLoader) listener;
            Logger3.d("Player_onPaused");
            ml.cancelUpdates();
            MainActivity a = ml.activity;
            a.statusUpdater.stopResync();
            a.updatePlayPauseIcons(false);
            AppGlobals.showThumbnails = false;
            View btn = ml.stopButton;
            btn.setEnabled(false);
            btn.setAlpha(0.5F);
            ml.nextButton.setVisibility(4);
            ml.prevButton.setVisibility(4);
            if (a.pipSupported) {
                a.updatePipActions(false, false);
            }
        }
        startRetryIdle = true;
        startHandler.removeCallbacks(catchPlayTask);
        resetPositionUpdate();
    }

    /**
     * Null after any VideoPlayer has been detached.
     */
    public static ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger3.d("Player_onDetachedFromWindow");
        resetBitrateCounters();
        saveBitrateEstimate();
        retryHandler.removeCallbacksAndMessages(null);
        prepared = false;
        resetState();
        Logger3.d("Player_release");
        Player player0 = player;
        if (player0 != null) {
            try {
                TextureView tv = textureView;
                player0.verifyApplicationThread();
                // The surface is cleared only if this view's texture is the one bound. Errors here
                // are ignored so release continues.
                if (tv != null && tv == player0.videoTextureView) {
                    player0.clearVideoSurface();
                }
            } catch (Exception e) {
            }
            player.stop();
            Player closing = player;
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(closing))).append(" [AndroidXMedia3/1.11.1] [")
                    .append(ArrayUtils.deviceInfo).append("] [");
            String modules;
            synchronized (ModuleRegistry.class) {
                modules = ModuleRegistry.registeredModules;
            }
            Assertions.logInfo("ExoPlayerImpl", builder.append(modules).append("]").toString());
            closing.verifyApplicationThread();
            closing.audioFocus.release();
            closing.wakeLock.setStayAwake(false);
            closing.wifiLock.setStayAwake(false);
            DeviceIdWatcher watcher = closing.deviceIdWatcher;
            if (watcher != null && Build.VERSION.SDK_INT >= 34) {
                Context ctx = (Context) ((WeakReference) watcher.contextRef).get();
                if (ctx != null) {
                    ctx.unregisterDeviceIdChangeListener((DeviceIdListener) watcher.listener);
                }
            }
            VolumeWatcher volumeWatcher = closing.volumeWatcher;
            volumeWatcher.handler.clear();
            volumeWatcher.host.unregister(volumeWatcher.receiver);
            PlayerInternal internal = closing.internalPlayer;
            boolean stopped;
            // The playback thread gets up to 500 ms to finish. On timeout an event with code 10
            // goes to listeners before they are released.
            if (!internal.released && internal.playbackLooper.getThread().isAlive()) {
                internal.released = true;
                AudioInitializer condition = new AudioInitializer(0);
                internal.handler.obtainMessage(7, condition).sendToTarget();
                stopped = condition.blockUntilOpen(500L);
            } else {
                stopped = true;
            }
            if (!stopped) {
                closing.listeners.sendEvent(10, new ConstDiagnostic((byte) 23));
            }
            closing.listeners.release();
            closing.frameHandler.quit();
            closing.bandwidthMeter.removeEventListener(closing.analytics);
            PeriodInfo info = closing.playbackInfo;
            // The final playback info is forced awake and idle, with buffered position equal to
            // position and no buffered duration.
            if (info.sleeping) {
                info = info.copyAwake();
                closing.playbackInfo = info;
            }
            PeriodInfo idle = Player.copyWithState(info, 1);
            closing.playbackInfo = idle;
            PeriodInfo loading = idle.copyWithLoadingPeriod(idle.periodId);
            closing.playbackInfo = loading;
            loading.bufferedPositionUs = loading.positionUs;
            closing.playbackInfo.totalBufferedDurationUs = 0L;
            EventCollector analytics = closing.analytics;
            HandlerPoster poster = analytics.handler;
            poster.post(new AnalyticsReleaseTask(analytics, (byte) 17));
            closing.removeSurfaceCallbacks();
            Surface surface = closing.ownedSurface;
            if (surface != null) {
                surface.release();
                closing.ownedSurface = null;
            }
            closing.surfaceSize = SurfaceSize.UNKNOWN;
            closing.released = true;
            // The current period must still exist in a non-empty timeline, or the check fails with
            // the uid, timeline class and size.
            if (!closing.playbackInfo.timeline.isEmpty()) {
                PeriodInfo current = closing.playbackInfo;
                boolean found = current.timeline.getIndexOfPeriod(current.periodId.periodUid) != -1;
                Object[] args = new Object[3];
                PeriodInfo latest = closing.playbackInfo;
                args[0] = latest.periodId.periodUid;
                args[1] = latest.timeline.getClass().getName();
                args[2] = closing.playbackInfo.timeline.getPeriodCount();
                Assertions.require(String.format(Locale.US, "periodUid %s not found in timeline %s with size %d", args), found);
            }
            // Cleared for every instance, since the field is static.
            player = null;
        }
        surfaceReady = false;
        resetPositionUpdate();
        resetBufferCheck();
        startRetryIdle = true;
        startHandler.removeCallbacks(catchPlayTask);
        seekHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        } else {
            setKeepScreenOn(true);
            return;
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        if (textureView != null)
            applyVideoTransform(width, height, videoWidth, videoHeight);
    }

    // Scales the texture so the video keeps its aspect ratio, centered in the view.
    public final void applyVideoTransform(int viewW, int viewH, int videoW, int videoH) {
        // Any unknown or zero size leaves the current transform alone.
        if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0) {
            return;
        } else {
            // For a 1080x1920 view and 1920x1080 video the ratio is 0.5625. Full width gives
            // height 607, which fits, so the offset is (1920 - 607) / 2 = 656 and scale Y is 607 /
            // 1920.
            double aspectRatio = (double) videoH / (double) videoW;
            int scaledWidth = (int) (viewW * aspectRatio);
            int scaledHeight;
            int finalWidth;
            // If full width fits vertically, the image is letterboxed. Otherwise it fills the
            // height and is pillarboxed.
            if (viewH > scaledWidth) {
                scaledHeight = scaledWidth;
                finalWidth = viewW;
            } else {
                finalWidth = (int) ((double) viewH / aspectRatio);
                scaledHeight = viewH;
            }
            int leftPadding = (viewW - finalWidth) / 2;
            int topPadding = (viewH - scaledHeight) / 2;
            Matrix matrix = new Matrix();
            textureView.getTransform(matrix);
            float scaleX = (float) finalWidth / viewW;
            float scaleY = (float) scaledHeight / viewH;
            // setScale replaces the whole matrix, so no earlier transform carries over.
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(leftPadding, topPadding);
            textureView.setTransform(matrix);
            return;
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger3.d(StringFormat.pair(width, height, "Player_onSurfaceTextureAvailable w=", " h="));
        surfaceWidth = width;
        surfaceHeight = height;
        surfaceReady = true;
        Player player1 = player;
        if (player1 != null)
            player1.setVideoTextureView(textureView);
        prepareIfReady();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger3.d(StringFormat.pair(width, height, "Player_onSurfaceTextureSizeChanged ", "x"));
        applyVideoTransform(width, height, videoWidth, videoHeight);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger3.d("Player_onSurfaceTextureDestroyed");
        surfaceReady = false;
        Player player1 = player;
        if (player1 != null)
            try {
                TextureView v = textureView;
                player1.verifyApplicationThread();
                if (v != null && v == player1.videoTextureView)
                    player1.clearVideoSurface();
            } catch (Exception e) {
            }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override
    public final void onEvents(Player player1, Event events) {
        // Only event codes 4 and 5 matter here. Other batches are ignored.
        if (!events.containsAny(4, 5))
            return;
        boolean z = player1.getPlayWhenReady();
        int state = player1.getPlaybackState();
        // First READY after prepareAsync. This one-time prepared handling runs only while
        // preparing is set, so resumeFrom, which clears preparing, skips it.
        if (preparing && state == 3) {
            Player current = player;
            Logger3.d((new StringBuilder("Player_STATE_READY at ")).append(current != null ? current.getCurrentPosition() : -1L).toString());
            preparing = false;
            prepared = true;
            if (callback != null) {
                MediaLoader ml = (MediaLoader) callback;
                SeekBar seekBar = ml.seekBar;
                ChapterController cont = ml.chapters;
                Logger3.d("Player_onPrepared");
                MainActivity a = ml.activity;
                a.seekingFlag = true;
                Player player2 = player;
                if (player2 != null && prepared) {
                    player2.verifyApplicationThread();
                    // Clamping 0 into 0..1 always yields 0, so the player's own volume is set to 0
                    // once prepared. The message and event go out only when the value actually
                    // changes.
                    float vol = ArrayUtils.constrain(0.0F, 0.0F, 1.0F);
                    if (player2.volume != vol) {
                        player2.volume = vol;
                        player2.internalPlayer.handler.obtainMessage(32, vol).sendToTarget();
                        player2.listeners.sendEvent(22, new VolumeEvent(vol));
                    }
                }
                long duration = a.lastSeekPosition = getDuration();
                ml.totalText.setText(AppGlobals.formatDuration(duration, false));
                a.playbackPosition = 0L;
                long pos = ml.savedPosition;
                // A saved position is used only if it falls strictly inside (0, duration). It is
                // cleared to -1 afterwards so it applies once.
                if (pos > 0L && pos < a.lastSeekPosition) {
                    a.playbackPosition = pos;
                    ml.seekTo(pos);
                }
                ml.savedPosition = -1L;
                if (AppGlobals.minItems == 1) {
                    long pos_1 = a.playbackPosition;
                    long total = a.lastSeekPosition;
                    // If the start position lies in a skip segment, playback jumps to that
                    // segment's end and the segment is recorded as skipped.
                    Segment seg = cont.findSkipAt(pos_1, total);
                    if (seg != null) {
                        cont.skippedSegments.add(seg);
                        pos_1 = MapUtils.endOf(seg, total);
                        Logger3.d((new StringBuilder()).append("Segments: the start skips ").append(seg).append(" to ").append(pos_1 / 1000L).append(" s").toString());
                    }
                    if (pos_1 != a.playbackPosition) {
                        a.playbackPosition = pos_1;
                        ml.seekTo(pos_1);
                    }
                }
                cont.reset();
                cont.update(ml.chapterText, a.playbackPosition);
                ml.timeText.setText(AppGlobals.formatDuration(a.playbackPosition, false));
                seekBar.setProgress(ml.progressFor(a.playbackPosition));
                // The seek bar stays disabled until checkBufferStatus finds enough buffer and
                // starts playback.
                seekBar.setEnabled(false);
                seekBar.setAlpha(0.5F);
                checkBufferStatus(true);
            }
            Player player3 = player;
            if (player3 != null)
                player3.setPlayWhenReady(sourceChanged);
            return;
        }
        // READY while playing with position updates running means playback really began, so
        // playWhenReady is brought in line.
        if (state == 3 && z && !playWhenReady && !positionUpdateIdle)
            playWhenReady = true;
        // Completion is handled once per ending. videoEnded is cleared by any later state other
        // than 4, so a repeated state-4 event does nothing.
        if (state == 4) {
            if (videoEnded)
                return;
            videoEnded = true;
            Logger3.d("Player_STATE_ENDED");
            resetPositionUpdate();
            if (callback != null) {
                MediaLoader ml_1 = (MediaLoader) callback;
                Logger3.d("Player_onCompletion");
                ml_1.activity.statusUpdater.cancelAlignment();
                ml_1.activity.statusUpdater.stopResync();
                ml_1.activity.statusUpdater.resetClock();
                ml_1.activity.playbackPosition = 0L;
                ml_1.timeText.setText(AppGlobals.formatDuration(0L, false));
                ml_1.seekBar.setProgress(ml_1.progressFor(ml_1.activity.playbackPosition));
                ml_1.chapters.update(ml_1.chapterText, ml_1.activity.playbackPosition);
                ml_1.seekBar.setEnabled(true);
                ml_1.seekBar.setAlpha(1.0F);
                ml_1.activity.updatePlayPauseIcons(false);
                AppGlobals.showThumbnails = false;
                ml_1.loadingBar.setVisibility(8);
                ml_1.playButton.setVisibility(0);
                ml_1.stopButton.setEnabled(false);
                ml_1.stopButton.setAlpha(0.5F);
                ml_1.nextButton.setVisibility(4);
                ml_1.prevButton.setVisibility(4);
                MainActivity a_2 = ml_1.activity;
                if (a_2.pipSupported)
                    a_2.updatePipActions(false, false);
                // When not paused and the trial is over, the notice is shown and the next item is
                // not played.
                if (!AppGlobals.paused && SupportHelper.isTrialExpired()) {
                    ml_1.activity.playbackNotifier.showTrialExpired();
                    return;
                }
                float volume;
                long soundLeftMs;
                if (AppGlobals.lastError != null && (volume = AppGlobals.volume) < 0.0F) {
                    // A negative AppGlobals.volume delays the next item. For -2.5 the wait is
                    // 2,500 + 1,000 = 3,500 ms. Without lastError, or with a volume of 0 or more,
                    // playNext runs at once.
                    soundLeftMs = Math.round(-volume * 1000.0F) + 1000;
                } else {
                    soundLeftMs = 0L;
                }
                if (soundLeftMs == 0L) {
                    ml_1.playNext();
                    return;
                }
                // Each wait carries a fresh completionIndex, so the CompletionTask can compare it
                // with the current index.
                int idx = ++ml_1.completionIndex;
                Logger3.d((new StringBuilder()).append("Player_onCompletion: the sound has ").append(soundLeftMs).append(" ms left, waiting for it").toString());
                (new Handler(Looper.getMainLooper())).postDelayed(new CompletionTask(ml_1, idx, this), soundLeftMs);
                return;
            }
        } else {
            videoEnded = false;
            // A stall counts as buffering only once per episode. It must be prepared and meant to
            // play, must not already be buffering or playing, and must have no playback
            // suppression (reason 0).
            if (state == 2 && prepared && playWhenReady && !playingFlag && !buffering && player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == 0) {
                Logger3.d("Player_BUFFERING");
                resetSpeed();
                buffering = true;
                if (callback != null) {
                    MediaLoader ml_2 = (MediaLoader) callback;
                    Logger3.d("Player_onBuffering");
                    if (AppGlobals.lastError != null) {
                        ml_2.activity.runOnUiThread(new LoaderUiTask(ml_2, (byte) 11));
                        return;
                    }
                }
            } else if (state == 3 && buffering && z) {
                Logger3.d("Player_BUFFERING_ended");
                buffering = false;
                resetBufferCheck();
                if (callback != null) {
                    MediaLoader ml_3 = (MediaLoader) callback;
                    Logger3.d("Player_onBufferingEnded");
                    ml_3.activity.runOnUiThread(new LoaderUiTask(ml_3, (byte) 14));
                    return;
                }
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackError error) {
        AppRegistry.logError((new StringBuilder()).append("Player_onPlayerError: code=").append(error.errorCode).append(" name=").append(error.getErrorCodeName()).append(" cause=").append(AppRegistry.describe(error.getCause())).toString());
        if (callback != null) {
            if (!useCustomExtractor) {
                String msg = error.getErrorCodeName();
                MediaLoader ml = (MediaLoader) callback;
                View btn = ml.stopButton;
                VideoPlayer pl = ml.player;
                StringBuilder builder = StringFormat.join("Player_onError: ", msg, " at ");
                MainActivity a = ml.activity;
                Logger3.d(builder.append(a.playbackPosition).toString());
                // The retry counter resets when the last retry is more than 60 s old, allowing up
                // to 3 retries per minute.
                if (SystemClock.elapsedRealtime() - ml.lastSeekTime > 60000L)
                    ml.switchCount = 0;
                if (AppGlobals.minItems == 1 && AppGlobals.currentVideo != null && a.playbackPosition > 0L) {
                    int count = ml.switchCount;
                    if (count < 3) {
                        ml.switchCount = count + 1;
                        ml.lastSeekTime = SystemClock.elapsedRealtime();
                        VideoItem item = AppGlobals.currentVideo;
                        SonosZone zone = AppGlobals.lastError == null ? null : (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
                        String title = AppGlobals.errorTitle;
                        // A retry needs the current video, a known zone, a title and active
                        // playback. Otherwise a hint is shown and playback is left as is.
                        if (item != null && zone != null && title != null && pl.isPlaybackActive()) {
                            int idx = ++ml.errorIndex;
                            ml.bumpRequest();
                            if (player != null) {
                                pl.resetSpeed();
                                pl.resetState();
                                pl.buffering = true;
                            }
                            ml.retrying = true;
                            ml.playButton.setVisibility(4);
                            ml.loadingBar.setVisibility(0);
                            Thread thread = new Thread(new UiTask2(ml, zone, title, idx, item, (byte) 3));
                            thread.start();
                            return;
                        }
                        ml.showHint();
                        return;
                    }
                }
                // Out of retries or not eligible, playback is stopped and the error is reported on
                // a background thread.
                a.statusUpdater.cancelAlignment();
                a.statusUpdater.stopResync();
                a.statusUpdater.resetClock();
                btn.setEnabled(false);
                btn.setAlpha(0.5F);
                ml.nextButton.setVisibility(4);
                ml.prevButton.setVisibility(4);
                a.seekingFlag = false;
                a.userSeeking = false;
                pl.stopPlayback();
                Thread thread_1 = new Thread(new ErrorReportTask(ml, msg, (byte) 1));
                thread_1.start();
                return;
            }
            // With the custom extractor, a failure falls back to downloading downloadItem at most
            // once per setSource, because downloadStarted stays set.
            if (downloadItem != null && !downloadStarted) {
                downloadStarted = true;
                stopPlayback();
                PlaybackListener pb = callback;
                MediaItem2 item_1 = downloadItem;
                MediaLoader loader = (MediaLoader) pb;
                if (item_1 != null) {
                    MediaItem2 copy = new MediaItem2(item_1);
                    // Files go under the app's files/tmp. Downloads are written to .part.mp4 and
                    // .part.mp3 beside their final names.
                    String path = loader.activity.getFilesDir().toString() + "/tmp";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    String base = copy.baseName;
                    File videoFile = new File(dir, base.concat(".mp4"));
                    File audioFile = new File(dir, base.concat(".mp3"));
                    copy.uri = Uri.fromFile(videoFile);
                    copy.audioFile = audioFile;
                    copy.videoExt = "mp4";
                    copy.audioExt = "mp3";
                    copy.audioMime = "audio/mp3";
                    File videoPart = new File(dir, base.concat(".part.mp4"));
                    File audioPart = new File(dir, base.concat(".part.mp3"));
                    // Both the copy, with the new paths, and the original item go to the task.
                    DownloadMergeTask task = new DownloadMergeTask(loader, videoPart, audioPart, copy, videoFile, dir, item_1, audioFile);
                    new Thread(task).start();
                }
            }
        }
    }

    /**
     * Ignored while playing. Loading starts buffer polling. Loading stopped while seeking starts
     * playback as if the buffer were enough.
     */
    @Override
    public final void onLoadingChanged(boolean z) {
        if (isLoading())
            return;
        if (z) {
            Logger3.d("Player_onLoadingChanged_getBuffer");
            bufferCheckIdle = false;
            bufferHandler.post(bufferingTask);
            return;
        } else {
            Logger3.d("Player_onLoadingChanged_onImmediatePlay");
            if (callback != null && prepared) {
                MediaLoader ml = (MediaLoader) callback;
                Logger3.d("Player_onImmediatePlay");
                MainActivity a = ml.activity;
                if (a.seekingFlag) {
                    a.seekingFlag = false;
                    checkBufferStatus(false);
                    startPlayback(true);
                }
            }
            return;
        }
    }

    @Override
    public final void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition) {
        // Only discontinuity reason 1, logged as a seek, posts the seek task.
        if (reason != 1)
            return;
        Logger3.d("Player_onSeek");
        PlayerActionTask seekRunnable = new PlayerActionTask(this, (byte) 3);
        seekHandler.post(seekRunnable);
    }

    /**
     * Each call makes a new HLS source with its own data source, so a restart starts with fresh
     * state.
     */
    public static HlsSource buildHlsSource(Uri uri) {
        DelegatingHandler httpFactory = new DelegatingHandler((byte) 20);
        BufferedSource dataSource = new BufferedSource(httpFactory, false);
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSource);
        MediaItem item = MediaItem.fromUri(uri);
        ActionModeCloseHandler extractorFactory = factory.b;
        if (extractorFactory == null) {
            extractorFactory = new ActionModeCloseHandler();
            extractorFactory.innerFactory = new DefaultFactory((byte) 18);
            extractorFactory.mode = 3;
            factory.b = extractorFactory;
        }
        extractorFactory.primaryOption = factory.c;
        extractorFactory.mode = factory.d;
        // The stream key list is always empty, so the playlist parser is used unfiltered.
        boolean noStreamKeys = Collections.EMPTY_LIST.isEmpty();
        DefaultFactory parser = factory.e;
        PlaylistParserFactory playlistParser = !noStreamKeys ? new FilteringParserFactory(parser) : parser;
        ByteCodec none = ByteCodec.NONE;
        DelegatingHandler source = factory.a;
        ByteCodec errorPolicy = factory.i;
        PlaylistTracker loader = new PlaylistTracker(source, errorPolicy, playlistParser);
        boolean allowChunklessPreparation = factory.j;
        int withRegistry = factory.k ? 1 : 0;
        DefaultFactory timestampFactory = factory.g;
        long dumperFactory = factory.l;
        return new HlsSource(item, source, extractorFactory, timestampFactory, none, errorPolicy, loader, dumperFactory, allowChunklessPreparation, withRegistry);
    }

    @Override
    public final void onTracksChanged(TrackList tracks) {
        Logger3.d("Player_onTracksChanged");
        // The bitrate measurement starts at the first non-empty track list of an adaptive load,
        // recording the clock and the byte counter.
        if (adaptiveActive && loadStartTime == 0L && !tracks.groups.isEmpty()) {
            loadStartTime = SystemClock.elapsedRealtime();
            bytesAtStart = RangedDataSource.bytesLoaded.get();
        }
        ImmutableListFactory groups = tracks.groups;
        if (!groups.isEmpty()) {
            boolean videoReported = false;
            boolean found = false;
            IndexedListIterator iter = groups.listIterator(0);
            while (iter.hasNext()) {
                TrackGroupEntry group = (TrackGroupEntry) iter.next();
                for (int t = 0; t < group.length; t++) {
                    String mime = group.group.formats[t].sampleMimeType;
                    if (mime != null) {
                        String lower = mime.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("video"))
                            videoReported = true;
                        else if (lower.startsWith("audio"))
                            found = true;
                    }
                }
            }
            // searchOpen is set when the tracks include audio but no video. startPlayback reads it
            // to show artwork instead of video.
            if (callback != null)
                AppGlobals.searchOpen = !videoReported && found;
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize size) {
        videoWidth = size.width;
        int height = videoHeight = size.height;
        Logger3.d("Player_onVideoSizeChanged " + size.width + "x" + height);
        View view = textureView;
        // Before layout the view reports 0, so the size from onSurfaceTextureAvailable is used
        // instead.
        applyVideoTransform(view.getWidth() > 0 ? view.getWidth() : surfaceWidth, view.getHeight() > 0 ? view.getHeight() : surfaceHeight, videoWidth, videoHeight);
    }
}
