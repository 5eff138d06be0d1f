/*
 * Plays video through one ExoPlayer shared by the whole process, drawing onto a TextureView and
 * reporting progress, buffering, readiness, completion and errors to a VideoCallback. setSource
 * stores the URI; once the surface exists, prepareIfReady and loadSourceInternal build a silence,
 * HLS, progressive or merged video-plus-audio source and hand it to prepareAsync. onEvents then
 * marks the source prepared and plays it only if setSource asked for that. Main-thread handlers
 * run polling tasks for position, buffer, start catching and speed reset, each gated by a flag,
 * and stop, pause, seekTo and release cancel them. For HLS, bytes counted by the HTTP transfer
 * listener give a measured network rate that can cap BitrateLimiter and restart a stalled stream,
 * and the bandwidth estimate is saved to preferences to seed the next instance.
 */
package frontier.sonostube.Player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import frontier.sonostube.Utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.AppRegistry;
import unnamed.BitrateLimiter;
import unnamed.Logger3;

/**
 * Video surface for the shared player. The TextureView renders frames, playback events reach the
 * VideoCallback, and the layout, the source and the teardown of that player are handled here.
 */
public final class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, Player.Listener, IUserMethods {
    /**
     * Each kind of posted work has its own main-thread handler, so clearing one handler with
     * removeCallbacksAndMessages(null) cancels only that handler's posts and leaves the other
     * tasks running.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler bufferHandler = new Handler(Looper.getMainLooper());
    public final Handler startHandler = new Handler(Looper.getMainLooper());
    public final Handler seekHandler = new Handler(Looper.getMainLooper());
    public final Handler resetHandler = new Handler(Looper.getMainLooper());
    public final Handler speedHandler = new Handler(Looper.getMainLooper());
    /**
     * setTemporarySpeed posts this with a delay; when it runs, resetSpeed goes back to speed 1.0
     * only if speedOverridden is still set.
     */
    public final Runnable speedResetTask = this::resetSpeed;
    public boolean speedOverridden = false;
    public int counter = 0;
    public final PlayerView playerView;
    public final TextureView textureView;
    /**
     * surfaceReady is set and cleared by the texture callbacks, and prepareIfReady loads nothing
     * until both it and sourceUri are set; prepared is set by the first ready state in onEvents or
     * at once by resumeFrom.
     */
    public boolean surfaceReady;
    public boolean prepared;
    /**
     * The surface size is the fallback that onVideoSizeChanged uses while the TextureView has no
     * laid-out size; the video size comes from onVideoSizeChanged and feeds every
     * applyVideoTransform call.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    public int videoWidth;
    public int videoHeight;
    /**
     * Static, so there is one player per process. A new VideoPlayer releases and replaces it, and
     * detaching the instance that built it releases it and sets it to null for all.
     */
    public static ExoPlayer player;
    /**
     * A local flag, separate from the player's own play-when-ready: it marks that playback has
     * really started, and onEvents requires it before a buffering state counts as a stall.
     */
    public boolean playWhenReady = false;
    /**
     * True from a reported stall until the next ready state with play-when-ready, so onBuffering
     * fires once per stall.
     */
    public boolean buffering = false;
    public boolean playingFlag = false;
    public int generation = 0;
    public final Handler stateHandler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public Uri sourceUri;
    public boolean adaptiveStream;
    public VideoCallback callback;
    /**
     * Set by prepareAsync and cleared by the first ready state, which is the event that turns into
     * onPrepared; while it is set, further prepareAsync calls are dropped.
     */
    public boolean preparing = false;
    /**
     * Holds the play argument of setSource and becomes the player's play-when-ready once the
     * source is prepared.
     */
    public boolean sourceChanged = false;
    /**
     * Consumed once by prepareAsync and then reset to 0.
     */
    public long startPosition = 0L;
    public DataSource.Factory dataSourceFactory;
    public final DefaultBandwidthMeter bandwidthMeter;
    public final Context context;
    /**
     * Set from setSource's forceExtractor. It selects a DefaultDataSource factory, turns off HLS
     * detection, makes resumeFrom return false and routes player errors to conversion.
     */
    public boolean useCustomExtractor = false;
    public boolean downloadStarted = false;
    /**
     * Counts the bytes that every network source of the player has loaded.
     */
    public static final AtomicLong bytesLoaded = new AtomicLong();
    /**
     * The idle flags are static, so every instance shares them. Each task reads its flag before
     * doing anything, so setting the flag to true ends the chain even when a post is already
     * queued.
     */
    public static volatile boolean positionUpdateIdle = true;
    /**
     * Reports the position to the callback every 200 ms while position updates run.
     */
    public final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // Stops the chain when updates are switched off or the player has been released.
            if (positionUpdateIdle || player == null) {
                return;
            }
            if (callback != null) {
                callback.onVideoProgressUpdate(getCurrentPosition());
            }
            uiHandler.postDelayed(this, 200L);
        }
    };
    public static volatile boolean bufferCheckIdle = true;
    /**
     * Checks the buffer every 200 ms until checkBufferStatus(false) or a reset stops it.
     */
    public final Runnable bufferingTask = new Runnable() {
        @Override
        public void run() {
            // The flag is read both before and after the check, so a reset made during
            // checkBufferStatus keeps this run from posting the next one.
            if (bufferCheckIdle) {
                return;
            }
            checkBufferStatus(true);
            if (!bufferCheckIdle) {
                bufferHandler.postDelayed(this, 200L);
            }
        }
    };
    public static volatile boolean startRetryIdle = true;
    public volatile boolean videoEnded = false;
    /**
     * Catches the start that start(true) asked for: once the player is ready and really playing,
     * it holds the video at that position and reports onPlaybackReady. start(false) plays it on.
     */
    public final Runnable catchPlayTask = new Runnable() {
        @Override
        public void run() {
            if (startRetryIdle || player == null) {
                return;
            }
            // Polls every 50 ms until the state is READY (3) and the player is actually playing.
            if (player.getPlaybackState() != Player.STATE_READY || !player.isPlaying()) {
                startHandler.postDelayed(this, 50L);
                return;
            }
            Logger3.d("Player_catch_play");
            // Cleared before pausing, so a copy that is already queued returns at once instead of
            // pausing a second time.
            startRetryIdle = true;
            togglePlay(false);
            if (callback != null) {
                callback.onPlaybackReady();
            }
        }
    };
    /**
     * loadStartTime 0 means no measurement has started; onTracksChanged stamps it together with
     * the bytesAtStart baseline. adaptiveActive stays true from an HLS load until start or
     * restartAdaptiveIfStalled consumes it.
     */
    public long loadStartTime;
    public long bytesAtStart;
    public boolean adaptiveActive;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        this.context = context;
        dataSourceFactory = httpSourceFactory();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context);
        SharedPreferences prefs = Utils.sharedPref;
        // The saved estimate is clamped to 300,000–20,000,000 bit/s, with 4,000,000 when there are
        // no preferences or no saved value. For example, a saved 50,000,000 starts the meter at
        // 20,000,000.
        long estimate = Math.max(300000L,
                Math.min(20000000L, prefs != null ? prefs.getLong("SonosTube.VideoBitrateEstimate", 4000000L) : 4000000L));
        Logger3.d("Player_bitrateEstimate start " + estimate);
        // Every network type starts from the last saved estimate.
        this.bandwidthMeter = new DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(estimate).build();
        // Buffers for 50 s (both minimum and maximum), needs 1 s to start and 3 s after a stall,
        // and keeps 5 s of back buffer from a keyframe. Because time is not prioritized over size,
        // the byte target can stop loading before 50 s are buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000, 50000, 1000, 3000)
                .setBackBuffer(5000, true)
                .setTargetBufferBytes(144179200)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
        // Only one ExoPlayer is kept: any earlier instance's player is released before it is
        // replaced.
        if (player != null) {
            player.release();
        }
        player = new ExoPlayer.Builder(context)
                .setRenderersFactory(renderers)
                .setBandwidthMeter(this.bandwidthMeter)
                .setLoadControl(loadControl)
                .build();
        // playerView is never added to the layout. It only holds the player this instance built,
        // and release compares against it to decide ownership.
        playerView = new PlayerView(context, attrs);
        playerView.setPlayer(player);
        player.addListener(this);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setShuffleModeEnabled(false);
        // The wake lock is on and the wifi lock off.
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        playerView.setResizeMode(0);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The TextureView is the only child and fills the frame; video is fitted inside it by the
        // transform matrix.
        textureView = new TextureView(getContext());
        addView(textureView, lp);
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * A network source that counts what it loads in bytesLoaded.
     */
    public static DataSource.Factory httpSourceFactory() {
        // Cross-protocol redirects (http to https and back) are followed. Every factory made here
        // adds to the one static counter, so byte measurements read a difference from a baseline
        // rather than an absolute count.
        return new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                bytesLoaded.addAndGet(bytesTransferred);
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }
        });
    }

    /**
     * Counts as playing when the state is not ENDED (4) and either play-when-ready or playingFlag
     * is set, so a stall with play-when-ready still reads as playing.
     */
    public final boolean isPlaying() {
        ExoPlayer player1 = player;
        if (player1 != null) {
            Looper looper = Looper.myLooper();
            Looper looper1 = player1.getApplicationLooper();
            if (looper != looper1) {
                // Ask again on the player's own thread and wait briefly for the answer.
                FutureTask<Boolean> task = new FutureTask<>(this::isPlaying);
                new Handler(looper1).post(task);
                try {
                    // Waits at most one second; a timeout, interruption or failure reads as not
                    // playing.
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

    /**
     * PlaybackParameters with only a speed keeps the pitch at 1.0.
     */
    public void setSpeed(float tempo) {
        if (player == null) {
            return;
        } else {
            PlaybackParameters params = new PlaybackParameters(tempo);
            player.setPlaybackParameters(params);
            return;
        }
    }

    /**
     * The speakers play the sound, so the player's own volume goes to 0.
     */
    public void mute() {
        if (player != null) {
            player.setVolume(0.0F);
        }
    }

    /**
     * Cancels the pending timer first, so a reset made before it fires is not followed by a second
     * reset.
     */
    public final void resetSpeed() {
        speedHandler.removeCallbacks(speedResetTask);
        if (speedOverridden) {
            speedOverridden = false;
            setSpeed(1.0F);
        }
    }

    /**
     * Only changes the player's play-when-ready; no local flags or tasks are touched.
     */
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
     * The stored start position is used once and cleared, so a later source starts from 0 unless
     * setStartPosition is called again. A position of 0 uses resetPosition=true, and a position
     * above 0 seeks into the new source.
     */
    public final void prepareAsync(MediaSource mediaSource) {
        if (preparing) {
            return;
        }
        Logger3.d("Player_prepareAsync");
        preparing = true;
        long pos = startPosition;
        startPosition = 0L;
        ExoPlayer player1 = player;
        if (player1 != null) {
            if (pos > 0L) {
                player1.setMediaSource(mediaSource, pos);
            } else {
                player1.setMediaSource(mediaSource, true);
            }
        }
        player.prepare();
    }

    /**
     * Saves the bandwidth estimate, cancels every pending task and clears sourceUri and both
     * prepare flags. A later setSource therefore treats its URI as a first source and waits for
     * prepareIfReady.
     */
    public final void stop() {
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
        ExoPlayer player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getCurrentPosition();
        }
    }

    public long getBufferedPosition() {
        ExoPlayer player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getBufferedPosition();
        }
    }

    /**
     * Swaps in a new URI at seekMs without the prepare handshake: prepared is set and preparing
     * cleared at once, so onEvents sends no onPrepared. Returns false when there is no player, no
     * current source, or a stored file is being read. adaptiveActive is cleared and no stall check
     * is posted, so resumed HLS is neither measured nor restarted.
     */
    public final boolean resumeFrom(Uri uri, long seekMs, boolean play) {
        if (player == null || sourceUri == null || useCustomExtractor) {
            return false;
        }
        Logger3.d("Player_resumeFrom " + seekMs + (play ? "" : " (paused)"));
        resetState();
        resetSpeed();
        retryHandler.removeCallbacksAndMessages(null);
        adaptiveActive = false;
        sourceUri = uri;
        boolean hls = Util.inferContentType(uri) == C.CONTENT_TYPE_HLS;
        adaptiveStream = hls;
        applyResolutionCap(hls);
        MediaSource mediaSource;
        if (hls) {
            mediaSource = buildHlsSource(uri);
        } else {
            MediaItem item = MediaItem.fromUri(uri);
            MediaSource mediaSource1 = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
            // With a player audio URL the video is merged with a separate audio stream.
            if (Utils.playerAudioStreamUrl != null) {
                MediaItem audioItem = MediaItem.fromUri(Utils.playerAudioStreamUrl);
                MediaSource[] sources = {
                    mediaSource1, new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioItem)
                };
                mediaSource = new MergingMediaSource(sources);
            } else {
                mediaSource = mediaSource1;
            }
        }
        preparing = false;
        prepared = true;
        playWhenReady = play;
        // buffering starts true when playing, so the load that follows is not reported through
        // onBuffering as a stall.
        buffering = play;
        // A negative seek is clamped to the start.
        player.setMediaSource(mediaSource, Math.max(0L, seekMs));
        player.prepare();
        player.setPlayWhenReady(play);
        // Position polling is restarted only for a resume that plays; a paused resume leaves it
        // stopped.
        if (play) {
            resetPositionUpdate();
            positionUpdateIdle = false;
            uiHandler.post(positionTask);
        }
        return true;
    }

    public void setCallback(VideoCallback callback) {
        this.callback = callback;
    }

    /**
     * HLS limits video to 1280x1280 and to the BitrateLimiter cap, prefers video/avc and disables
     * track type 1 (audio). Other sources drop these limits. All other selection settings carry
     * over from the current ones.
     */
    public static void applyResolutionCap(boolean isHls) {
        ExoPlayer player1 = player;
        if (player1 == null) {
            return;
        }
        TrackSelectionParameters.Builder builder = player1.getTrackSelectionParameters().buildUpon();
        if (isHls) {
            builder.setMaxVideoSize(1280, 1280);
            // The cap is read on every call, so restartAdaptiveIfStalled sets
            // BitrateLimiter.maxBitrate before calling this.
            builder.setMaxVideoBitrate(BitrateLimiter.currentCap());
            builder.setPreferredVideoMimeType("video/avc");
            builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true);
        } else {
            builder.clearVideoSizeConstraints();
            builder.setMaxVideoBitrate(Integer.MAX_VALUE);
            builder.setPreferredVideoMimeType(null);
            builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
        }
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * With flag true, playback is started and a catch-play task is posted, and the UI start
     * handling is not run. With flag false, position polling starts and the callback hears
     * onStarted.
     */
    public final void start(boolean flag) {
        if (player == null) {
            return;
        }
        retryHandler.removeCallbacksAndMessages(null);
        // Uses the HLS measurement once. If 70% of the network rate is below the bitrate the
        // stream started with, BitrateLimiter is capped at the network rate for 30 s. For example,
        // a format at 3,000,000 bit/s and a network at 4,000,000 give 2,800,000 < 3,000,000, so
        // the cap becomes 4,000,000. An unknown bitrate (-1) or no measurement skips this.
        if (adaptiveActive) {
            ExoPlayer player1 = player;
            if (player1 != null) {
                adaptiveActive = false;
                Format format = player1.getVideoFormat();
                long netBps = estimateNetworkBitrate();
                if (format != null) {
                    int bitrate = format.bitrate;
                    if (bitrate != -1 && netBps > 0L && netBps * 0.7F < bitrate) {
                        Logger3.d("Adaptive_limit: started with " + bitrate + " bit/s, network " + netBps + " bit/s");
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
            // Set only if the player is already READY (3). Otherwise onEvents sets it when READY
            // arrives, because position polling, switched on below, is then running.
            playWhenReady = player.getPlaybackState() == 3;
        }
        // The catch-play path returns before position polling, buffer reset and onStarted; a later
        // start(false) does those.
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
        if (callback != null) {
            Logger3.d("Player_onStarted");
            callback.onStarted();
        }
    }

    public void updateVideoSize() {
        applyVideoTransform(getWidth(), getHeight(), videoWidth, videoHeight);
    }

    /**
     * Clears the local play flag, so the buffering that follows a seek is not reported as a stall.
     * onPositionDiscontinuity then asks the callback for an immediate play.
     */
    public final void seekTo(long positionMs) {
        if (player == null) {
            return;
        } else {
            resetBitrateCounters();
            Logger3.d("Player_seekTo " + positionMs);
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
     * True only while ExoPlayer reports isPlaying, which needs READY, play-when-ready and no
     * playback suppression.
     */
    public static boolean isLoading() {
        ExoPlayer player1 = player;
        if (player1 == null) {
            return false;
        } else {
            return player1.isPlaying();
        }
    }

    /**
     * State 4 is ENDED.
     */
    public static boolean isEnded() {
        ExoPlayer player1 = player;
        return player1 != null && player1.getPlaybackState() == 4;
    }

    public long getDuration() {
        ExoPlayer player1 = player;
        if (player1 == null) {
            return -1L;
        } else {
            return player1.getDuration();
        }
    }

    /**
     * Does nothing unless the video is actually playing. A new call replaces the pending reset, so
     * the duration counts from the latest call.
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

    public void setStartPosition(long value) {
        startPosition = Math.max(0L, value);
    }

    public final void loadSourceInternal() {
        Logger3.d("Player_setSourceInternal");
        // A null factory is rebuilt from useCustomExtractor; setSource normally sets one first.
        if (dataSourceFactory == null) {
            if (useCustomExtractor) {
                dataSourceFactory = new DefaultDataSource.Factory(context);
            } else {
                dataSourceFactory = httpSourceFactory();
            }
        }
        Uri uri = sourceUri;
        if (uri != null) {
            String safeUrl1 = uri.toString();
            long silenceMs = 0L;
            // A silence: URI gives its length in milliseconds, converted to the microseconds
            // SilenceMediaSource takes: "silence:3000" becomes 3,000,000 µs. A part that does not
            // parse leaves the length at 0.
            if (safeUrl1 != null && safeUrl1.startsWith("silence:")) {
                Logger3.d("Player_SourceSilence");
                try {
                    silenceMs = Long.parseLong(sourceUri.getSchemeSpecificPart());
                } catch (NumberFormatException | NullPointerException e) {
                }
                adaptiveStream = false;
                applyResolutionCap(false);
                prepareAsync(new SilenceMediaSource(silenceMs * 1000L));
                return;
            }
            // Stored files are never treated as HLS, whatever their URI looks like.
            boolean hls = !useCustomExtractor && Util.inferContentType(sourceUri) == C.CONTENT_TYPE_HLS;
            adaptiveStream = hls;
            applyResolutionCap(hls);
            if (hls) {
                Logger3.d("Player_SourceAdaptive");
                prepareAsync(buildHlsSource(sourceUri));
                SystemClock.elapsedRealtime();
                // Starts an HLS measurement. loadStartTime stays 0 until onTracksChanged stamps
                // it, and the stall check first runs 2 s later.
                adaptiveActive = true;
                loadStartTime = 0L;
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler.postDelayed(this::restartAdaptiveIfStalled, 2000L);
                return;
            }
            MediaItem item = MediaItem.fromUri(sourceUri);
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
            // Without a separate audio URL, only the video stream is loaded; with one, both are
            // merged into a single source.
            if (Utils.playerAudioStreamUrl == null) {
                Logger3.d("Player_SourceVideo");
                prepareAsync(videoSource);
                return;
            }
            Logger3.d("Player_SourceVideoAudio");
            MediaItem audioItem = MediaItem.fromUri(Utils.playerAudioStreamUrl);
            MediaSource mediaSource2 = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioItem);
            prepareAsync(new MergingMediaSource(videoSource, mediaSource2));
        }
    }

    public final void prepareIfReady() {
        if (!surfaceReady || sourceUri == null) {
            return;
        }
        if (player == null) {
            return;
        }
        // Already prepared sources are not loaded again; stop, release or a new setSource clear
        // the flag.
        if (prepared) {
            return;
        } else {
            Logger3.d("Player_prepare");
            // The texture is bound before loading, so frames have a surface from the first decode.
            player.setVideoTextureView(textureView);
            loadSourceInternal();
            return;
        }
    }

    /**
     * Replacing a source stops the old one and loads right away, because the surface is already
     * attached. A first source waits for the surface. forceExtractor marks a stored file, read
     * through the content resolver, that the callback may be asked to convert when it cannot be
     * played; play says whether it plays once prepared (local playback) or only loads (cast).
     */
    public final void setSource(Uri uri, boolean forceExtractor, boolean play) {
        downloadStarted = false;
        // Whether a source was already set decides the path below. stop clears sourceUri, so it
        // must be read first.
        boolean flag = sourceUri != null;
        if (flag) {
            stop();
        }
        useCustomExtractor = forceExtractor;
        if (forceExtractor) {
            dataSourceFactory = new DefaultDataSource.Factory(context);
        } else {
            dataSourceFactory = httpSourceFactory();
        }
        sourceUri = uri;
        sourceChanged = play;
        if (player != null) {
            if (flag) {
                Logger3.d("Player_setSource_sourceChanged\uFF1A" + uri);
                Logger3.d("Player_sourceChanged");
                // A replaced source loads at once, even if prepareIfReady's surface check would
                // fail.
                loadSourceInternal();
            } else {
                Logger3.d("Player_setSource_prepare\uFF1A" + uri);
                prepareIfReady();
            }
        }
    }

    /**
     * Network rate in bit/s measured from the bytesLoaded counter since loadStartTime.
     */
    public final long estimateNetworkBitrate() {
        // Returns bytes × 8000 / ms, which is bits per second. For example, 500,000 bytes over
        // 2,000 ms give 2,000,000 bit/s. Returns 0 before a measurement has started or when no
        // time has passed.
        long now = SystemClock.elapsedRealtime();
        long start = loadStartTime;
        long elapsedMs = now - start;
        if (start != 0L && elapsedMs > 0L) {
            long bytes = bytesLoaded.get() - bytesAtStart;
            return (bytes * 8000L) / elapsedMs;
        }
        return 0L;
    }

    public final void restartAdaptiveIfStalled() {
        ExoPlayer player0 = player;
        // Runs only for the active HLS load, and not while the player is IDLE (1).
        if (player0 == null || sourceUri == null || !adaptiveStream || !adaptiveActive || player0.getPlaybackState() == 1) {
            return;
        }
        long bufferMs = Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition());
        // 5 s or more of buffer ahead counts as healthy, and the chain ends with no restart.
        if (bufferMs >= 5000L) {
            return;
        }
        long elapsedMs;
        // Until onTracksChanged has stamped a start time, elapsed counts as 0, so the check comes
        // back every 500 ms.
        if (loadStartTime == 0L) {
            elapsedMs = 0L;
        } else {
            elapsedMs = SystemClock.elapsedRealtime() - loadStartTime;
        }
        if (elapsedMs < 2000L) {
            retryHandler.postDelayed(this::restartAdaptiveIfStalled, 500L);
            return;
        }
        Format format = player.getVideoFormat();
        long netBps = estimateNetworkBitrate();
        if (format != null) {
            int bitrate = format.bitrate;
            // With no format or an unknown bitrate, the checks below are skipped and the stream
            // restarts.
            if (bitrate != -1) {
                // At 400,000 bit/s or below, the stream is left alone.
                if (bitrate <= 400000) {
                    return;
                }
                // Bytes loaded so far, in bits.
                long bitsLoaded = bytesLoaded.get() - bytesAtStart << 3;
                // Subtraction binds tighter than the shift, so the line above is the byte
                // difference times 8. A stream at 2,000,000 bit/s needs 10,000,000 bits for 5 s.
                // With 4,000,000 bits loaded, 6,000,000 remain; at 1,000,000 bit/s that takes
                // 6,000 ms > 4,000, so it restarts.
                long remainingBits = Math.max(0L, format.bitrate * 5000L / 1000L - bitsLoaded);
                if (netBps > 0L && remainingBits * 1000L / netBps <= 4000L) {
                    return;
                }
            }
        }
        Logger3.d("Adaptive_restart: " + bufferMs + " ms loaded after " + elapsedMs + " ms, network " + netBps + " bit/s");
        // Restarts at most once per load. The cap is the measured rate (at least 1 bit/s when
        // nothing was measured) for 30 s, and the source is rebuilt at the current position.
        adaptiveActive = false;
        BitrateLimiter.maxBitrate = Math.max(netBps, 1L);
        BitrateLimiter.expiresAt = SystemClock.elapsedRealtime() + 30000L;
        applyResolutionCap(true);
        player.setMediaSource(buildHlsSource(sourceUri), player.getCurrentPosition());
    }

    /**
     * With flag true, hands the buffered position to the callback's onLoading, which starts
     * playback once enough is buffered. With flag false, the buffer polling stops.
     */
    public final void checkBufferStatus(boolean flag) {
        if (flag) {
            // With flag true, the callback gets the buffered position only when the source is
            // prepared; otherwise just an event is logged.
            if (prepared && callback != null) {
                long bufferedMs = getBufferedPosition();
                Logger3.d("Player_checkBufferStatus_ON_YES " + bufferedMs);
                callback.onLoading(this, bufferedMs);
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
     * Advances generation and drops anything posted on stateHandler, besides clearing the stall
     * and playing flags.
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

    /**
     * Only clears resetHandler; the byte counter and measurement fields are left as they are.
     */
    public final void resetBitrateCounters() {
        resetHandler.removeCallbacksAndMessages(null);
    }

    public final void saveBitrateEstimate() {
        DefaultBandwidthMeter meter = bandwidthMeter;
        if (meter == null || Utils.sharedPref == null) {
            return;
        }
        long est = meter.getBitrateEstimate();
        long stored = Utils.sharedPref.getLong("SonosTube.VideoBitrateEstimate", 0L);
        // Saves only when the estimate moves by more than a fifth of the stored value. With
        // 4,000,000 stored, 4,500,000 is not saved but 5,000,000 is; with nothing stored, any
        // positive estimate is saved.
        if (est > 0L && Math.abs(est - stored) > stored / 5L) {
            Utils.sharedPref.edit().putLong("SonosTube.VideoBitrateEstimate", est).apply();
            Logger3.d("Player_bitrateEstimate saved " + est);
        }
    }

    public final void pause() {
        // Only a player that counts as playing, by the rules of isPlaying, is paused and reported
        // through onPaused.
        if (player == null || !isPlaying())
            return;
        Logger3.d("Player_pause");
        resetSpeed();
        resetBitrateCounters();
        saveBitrateEstimate();
        resetState();
        playWhenReady = false;
        togglePlay(false);
        if (callback != null) {
            Logger3.d("Player_onPaused");
            callback.onPaused();
        }
        startRetryIdle = true;
        startHandler.removeCallbacks(catchPlayTask);
        resetPositionUpdate();
    }

    /**
     * Null after the VideoPlayer that built it has been detached.
     */
    public static ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Leaving the window releases the shared player when this view built it.
        super.onDetachedFromWindow();
        Logger3.d("Player_onDetachedFromWindow");
        release();
    }

    /**
     * Saves the bitrate estimate and releases the shared player if this instance built it. The
     * field is static, so this leaves every instance without a player.
     */
    public void release() {
        resetBitrateCounters();
        saveBitrateEstimate();
        retryHandler.removeCallbacksAndMessages(null);
        prepared = false;
        resetState();
        Logger3.d("Player_release");
        ExoPlayer player0 = player;
        if (player0 != null && player0 == playerView.getPlayer()) {
            // The surface is cleared only if this view's texture is the one bound.
            player0.clearVideoTextureView(textureView);
            player0.stop();
            player0.release();
            player = null;
        }
        // The flags and tasks below are reset even when another instance owns the player.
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
        // Keeps the screen on while the view is shown; this is skipped in the layout editor.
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
        // During super's constructor the field is still null, so the transform is applied only
        // once the TextureView exists.
        if (textureView != null)
            applyVideoTransform(width, height, videoWidth, videoHeight);
    }

    // Scales the texture so the video keeps its aspect ratio, centered in the view.
    public final void applyVideoTransform(int viewW, int viewH, int videoW, int videoH) {
        if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0) {
            return;
        } else {
            // Fits whichever side binds. For a 1080x1920 view and 1920x1080 video the ratio is
            // 0.5625, giving a height of 607 < 1920: full width, height 607, top padding 656. For
            // a 1920x1080 view and 1080x1920 video, 3413 ≥ 1080, so the width is 1080 / 1.777 ≈
            // 607, with left padding 656.
            double aspectRatio = (double) videoH / (double) videoW;
            int scaledWidth = (int) (viewW * aspectRatio);
            int scaledHeight;
            int finalWidth;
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
            // setScale replaces the whole matrix, so the transform read above never adds up across
            // calls.
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(leftPadding, topPadding);
            textureView.setTransform(matrix);
            return;
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger3.d("Player_onSurfaceTextureAvailable w=" + width + " h=" + height);
        surfaceWidth = width;
        surfaceHeight = height;
        // A source set before the surface existed is loaded now.
        surfaceReady = true;
        ExoPlayer player1 = player;
        if (player1 != null)
            player1.setVideoTextureView(textureView);
        prepareIfReady();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger3.d("Player_onSurfaceTextureSizeChanged " + width + "x" + height);
        applyVideoTransform(width, height, videoWidth, videoHeight);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger3.d("Player_onSurfaceTextureDestroyed");
        surfaceReady = false;
        ExoPlayer player1 = player;
        // The surface is cleared only if this view's texture is the one bound.
        if (player1 != null)
            player1.clearVideoTextureView(textureView);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override
    public final void onEvents(Player player1, Player.Events events) {
        // Only playback state and play-when-ready changes matter here. Other batches are ignored.
        if (!events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED))
            return;
        boolean z = player1.getPlayWhenReady();
        int state = player1.getPlaybackState();
        // The first READY (3) after prepareAsync finishes preparation. Play-when-ready then
        // follows setSource's play argument, so a load-only source stays paused.
        if (preparing && state == 3) {
            ExoPlayer current = player;
            Logger3.d("Player_STATE_READY at " + (current != null ? current.getCurrentPosition() : -1L));
            preparing = false;
            prepared = true;
            if (callback != null) {
                Logger3.d("Player_onPrepared");
                callback.onPrepared(this);
            }
            ExoPlayer player3 = player;
            if (player3 != null)
                player3.setPlayWhenReady(sourceChanged);
            return;
        }
        // Marks playback as really started once READY with play-when-ready while position polling
        // runs; this completes start(false) when it was called before READY.
        if (state == 3 && z && !playWhenReady && !positionUpdateIdle)
            playWhenReady = true;
        // videoEnded keeps a repeated ENDED (4) batch from reporting completion twice; any other
        // state clears it.
        if (state == 4) {
            if (videoEnded)
                return;
            videoEnded = true;
            Logger3.d("Player_STATE_ENDED");
            resetPositionUpdate();
            if (callback != null) {
                // Unpaid, when the trial is over, the next item is not played.
                if (!Utils.activated && Utils.limitDate != null
                        && Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                    Logger3.d("Player_onCompletion: the trial is over");
                    return;
                }
                Logger3.d("Player_onCompletion");
                callback.onCompletion(this);
                return;
            }
        } else {
            videoEnded = false;
            // A stall is reported only for BUFFERING (2) after real playback has started, when
            // none is already reported, play-when-ready is set and nothing suppresses playback.
            if (state == 2 && prepared && playWhenReady && !playingFlag && !buffering && player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == 0) {
                Logger3.d("Player_BUFFERING");
                resetSpeed();
                buffering = true;
                if (callback != null) {
                    Logger3.d("Player_onBuffering");
                    callback.onBuffering(this);
                }
            } else if (state == 3 && buffering && z) {
                Logger3.d("Player_BUFFERING_ended");
                buffering = false;
                resetBufferCheck();
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        AppRegistry.logError("Player_onPlayerError: code=" + error.errorCode + " name=" + error.getErrorCodeName() + " cause=" + AppRegistry.describe(error.getCause()));
        if (callback != null) {
            // For network sources, the error name goes to the callback.
            if (!useCustomExtractor) {
                String msg = error.getErrorCodeName();
                Logger3.d("Player_onError: " + msg + " at " + getCurrentPosition());
                callback.onError(msg);
                return;
            }
            // A stored file that cannot be played goes to the callback for conversion, at most
            // once per setSource, because downloadStarted stays set.
            if (!downloadStarted) {
                downloadStarted = true;
                stop();
                callback.onStorageMediaConvert(Utils.curStorageVideo);
            }
        }
    }

    /**
     * Ignored while playing. Loading starts buffer polling. Loading stopped asks the callback for
     * an immediate play, as if the buffer were enough.
     */
    @Override
    public final void onIsLoadingChanged(boolean z) {
        if (isLoading())
            return;
        if (z) {
            Logger3.d("Player_onLoadingChanged_getBuffer");
            bufferCheckIdle = false;
            bufferHandler.post(bufferingTask);
            return;
        } else {
            Logger3.d("Player_onLoadingChanged_onImmediatePlay");
            immediatePlay();
            return;
        }
    }

    /**
     * Needs a prepared source and a callback; otherwise nothing is sent.
     */
    public final void immediatePlay() {
        if (callback != null && prepared) {
            Logger3.d("Player_onImmediatePlay");
            callback.onImmediatePlay(this);
        }
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Only a seek posts the seek task, which asks the callback for an immediate play.
        if (reason != Player.DISCONTINUITY_REASON_SEEK)
            return;
        Logger3.d("Player_onSeek");
        seekHandler.post(this::immediatePlay);
    }

    public static MediaSource buildHlsSource(Uri uri) {
        // Always uses a fresh HTTP factory, so HLS bytes are counted even when dataSourceFactory
        // is the content one.
        return new HlsMediaSource.Factory(httpSourceFactory()).createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Logger3.d("Player_onTracksChanged");
        // The first non-empty track list of an active HLS load starts the measurement and takes
        // the byte baseline.
        if (adaptiveActive && loadStartTime == 0L && !tracks.getGroups().isEmpty()) {
            loadStartTime = SystemClock.elapsedRealtime();
            bytesAtStart = bytesLoaded.get();
        }
        if (!tracks.getGroups().isEmpty()) {
            boolean videoReported = false;
            boolean found = false;
            for (Tracks.Group group : tracks.getGroups()) {
                for (int t = 0; t < group.length; t++) {
                    String mime = group.getTrackFormat(t).sampleMimeType;
                    if (mime != null) {
                        String lower = mime.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("video"))
                            videoReported = true;
                        else if (lower.startsWith("audio"))
                            found = true;
                    }
                }
            }
            // Tracks with audio but no video tell the callback to show the audio image instead of
            // the video.
            if (callback != null)
                callback.onMediaFormatChange(!videoReported && found);
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize size) {
        videoWidth = size.width;
        int height = videoHeight = size.height;
        Logger3.d("Player_onVideoSizeChanged " + size.width + "x" + height);
        TextureView view = textureView;
        // Before layout the view reports 0, so the sizes from onSurfaceTextureAvailable are used
        // instead.
        applyVideoTransform(view.getWidth() > 0 ? view.getWidth() : surfaceWidth, view.getHeight() > 0 ? view.getHeight() : surfaceHeight, videoWidth, videoHeight);
    }
}
