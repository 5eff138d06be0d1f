/*
 * Connects MainActivity's player screen to a Google Cast receiver and keeps the receiver, the
 * local controls and the current SonosController in step. The constructor copies the activity's
 * views and sets up the Cast context and route button, and resumeCast and pauseCast add and remove
 * this object as a session and cast-state listener. Session callbacks lead into
 * onApplicationConnected, which attaches the RemoteMediaClient and loads the current YouTube
 * video, or into onApplicationDisconnected, which detaches it and returns to local mode.
 * onStatusUpdated then reacts to each receiver state using the shared flags and last-seen state
 * fields, and the control methods do nothing until a client is attached.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Cast.CustomMediaRouteDialogFactory;
import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.io.File;
import java.util.Locale;

/**
 * MainActivity cast utility class used by the Google Cast (casting to TV) related part
 */

public class CastUtility implements SessionManagerListener<CastSession>,
        RemoteMediaClient.Listener, CastStateListener {

    /**
     * Player and control views taken from MainActivity in the constructor. This class changes
     * their visibility, icons, enabled state and alpha directly, so its changes appear on the
     * activity's own screen.
     */
    private VideoPlayer player;
    private SeekBar sbProgress;
    private PlayerLayout lPlayer;
    private TextView tvPosition;
    private ImageView ivCast, ivCastTV, ivAudio;
    private ImageButton ibPlay, ibBackward, ibForward, ibResync;
    private ProgressBar pbPlayer;

    /**
     * castReady becomes true at the first PLAYING status after a load, which makes the next
     * PLAYING a normal resume. ignoreStopAnimating lets the PAUSED caused by that first-play pause
     * skip the control reset. initRemoteConnected marks a connection made while lPlayer was
     * visible, so the first PAUSED afterwards restores the play icon.
     */
    private boolean castReady, initRemoteConnected, ignoreStopAnimating;
    /**
     * Last player state and idle reason that onStatusUpdated acted on. Each branch does its work
     * only when the new value differs, so repeated status updates with the same state do nothing.
     * Construction and every load reset them to UNKNOWN and NONE.
     */
    private int lastCastPlayerState, lastCastIdleReason;
    /**
     * Set only in onApplicationConnected and cleared in onApplicationDisconnected and destroyCast.
     * While it is null, every playback control method here does nothing, isPlaying returns false
     * and getPlayerPosition returns 0.
     */
    private RemoteMediaClient remoteMediaClient;

    private CastContext mCastContext; // shared cast context
    private SessionManager mSessionManager; // cast session manager
    private CastSession mCastSession; // current cast session
    /**
     * Selects routes that can run the default media receiver app. It is built in the constructor
     * and reused by setCastMenu, which builds the same selector if construction failed before this
     * point.
     */
    private MediaRouteSelector mMediaRouteSelector;

    private MainActivity activity; // current activity

    /**
     * @param activity the main activity whose player views are controlled while casting
     */
    public CastUtility(@NonNull MainActivity activity) {
        // init UI elements
        this.activity = activity;
        player = activity.player;
        lPlayer = activity.lPlayer;
        tvPosition = activity.tvPosition;
        ibPlay = activity.ibPlay;
        ibResync = activity.ibResync;
        ibBackward = activity.ibBackward;
        ibForward = activity.ibForward;
        ivCast = activity.ivCast;
        ivCastTV = activity.ivCastTV;
        ivAudio = activity.ivAudio;
        sbProgress = activity.sbProgress;
        pbPlayer = activity.pbPlayer;

        // A RuntimeException anywhere in Cast setup only produces a toast. It leaves mCastContext,
        // mSessionManager or mMediaRouteSelector null, depending on where setup stopped, which is
        // why resumeCast, pauseCast, destroyCast, dispatchVolume and setCastMenu test these for
        // null.
        try {
            mCastContext = CastContext.getSharedInstance(activity); // init cast context
            mSessionManager = mCastContext.getSessionManager(); // get current cast session manager
            // This is null when no session is active. onApplicationConnected replaces it once a
            // session starts or resumes.
            mCastSession = mSessionManager.getCurrentCastSession(); // get current cast session

            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(
                            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
            MediaRouteButton mediaRouteButton = activity.findViewById(R.id.cast_button);
            mediaRouteButton.setRouteSelector(mMediaRouteSelector);
            // The toolbar button and the menu action provider in setCastMenu both open their route
            // dialogs through CustomMediaRouteDialogFactory.
            mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());
            mediaRouteButton.setVisibility(View.VISIBLE);
            CastButtonFactory.setUpMediaRouteButton(activity, mediaRouteButton);
        } catch (RuntimeException e) {
            activity.showToast("Cast: " + e.getLocalizedMessage());
        }

        // Starts with no cast readiness and the neutral UNKNOWN/NONE pair, so the first receiver
        // status other than UNKNOWN counts as a change in onStatusUpdated.
        initRemoteConnected = false;
        ignoreStopAnimating = false;
        castReady = false;
        lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
        lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
    }

    // get ready to cast local video to TV: connect listeners for the current cast session
    public void resumeCast() {
        // Without these two registrations no session callback reaches this class, so
        // onApplicationConnected never attaches a RemoteMediaClient. pauseCast removes exactly
        // these two registrations.
        if (mCastContext != null) {
            mCastContext.addCastStateListener(this); // monitor cast state
            mCastContext.getSessionManager().addSessionManagerListener( // listen for cast session
                    this, CastSession.class); // events like start/resume/end
        }
    }

    // no longer needs to cast video to TV: disconnect listeners for the current cast session
    public void pauseCast() {
        if (mCastContext != null) { // no longer listens for any cast event related actions
            // Removing these listeners neither ends the session nor detaches remoteMediaClient, so
            // onStatusUpdated keeps receiving updates through RemoteMediaClient.Listener.
            mCastContext.removeCastStateListener(this);
            mCastContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
        }
    }

    // destroy the current cast from the remote casting device
    public void destroyCast() {
        // Stops remote playback and unregisters this listener before dropping the client, so
        // onStatusUpdated, which reads remoteMediaClient without a null test, is no longer called
        // for it.
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
            remoteMediaClient.removeListener(this);
        }
        remoteMediaClient = null;
        if (mSessionManager != null) {
            // Passing true to endCurrentSession also stops the receiver app. mSessionManager is
            // nulled afterwards, so a later destroyCast skips this step, while mCastContext stays
            // set and resumeCast and pauseCast still work.
            mSessionManager.endCurrentSession(true);
        }
        mSessionManager = null;
        mCastSession = null;
        castReady = false;

    }

    // play the current storage or YouTube video on the remote device
    void loadCastVideo(final StorageMedia curStorageVideo,
                       final YouTubeMedia curYTVideo, final long playerPosition) {
        // All of the work is posted to the UI thread because it changes ivCastTV. Callers such as
        // the background connection thread in onApplicationConnected can therefore call this
        // method directly.
        activity.runOnUiThread(() -> {
            // Proceeds only when a storage video has an HTTP path or a YouTube video has a stream
            // URL, and the storage pair wins when both hold. Example: curStorageVideo is set but
            // Utils.curVideoHttpPath is null, while a YouTube video and stream URL exist. The
            // first branch is skipped and the YouTube stream is cast.
            if (!((curStorageVideo != null && Utils.curVideoHttpPath != null) ||
                    (curYTVideo != null && Utils.videoStreamUrl != null))) {
                activity.showToast(R.string.sonostube_no_video_cast);
                return;
            }

            // load a storage or YouTube video with HTTP path, mime type, and expected duration
            if (curStorageVideo != null && Utils.curVideoHttpPath != null) {
                // The receiver shows only the storage video's title. The MediaInfo below uses the
                // HTTP path as content id, the file's own MIME type and curStorageVideo.duration
                // as the expected stream length.
                MediaMetadata movieMetadata = // set metadata: the title of the storage video
                        new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(
                        MediaMetadata.KEY_TITLE, curStorageVideo.title);

                MediaInfo mediaInfo = new MediaInfo.Builder(Utils.curVideoHttpPath)
                        .setContentType(curStorageVideo.videoMimeType)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(movieMetadata).setStreamDuration(curStorageVideo.duration)
                        .build();

                // check if the video's MIME type is audio or not: show the correspond icon
                Utils.bShowAudio = curStorageVideo.videoMimeType.toLowerCase().startsWith("audio");

                // Example: the MIME type "Audio/MPEG" lowercases to start with "audio", so
                // bShowAudio is true and the TV icon hides. The PLAYING and PAUSED handlers later
                // show ivAudio in its place.
                if (Utils.bShowAudio) {
                    ivCastTV.setVisibility(View.GONE);
                } else {
                    ivCastTV.setVisibility(View.VISIBLE);
                }

                // check the remote media client: current remote device is valid for playing
                if (remoteMediaClient != null) {
                    // Sent the media information to a media receiver app to load a media,
                    // the playback will start immediately if autoplay is set to true
                    remoteMediaClient.load(mediaInfo, new MediaLoadOptions.Builder()
                            .setAutoplay(true).setPlayPosition(playerPosition).build());
                    // Resetting these after the load makes the next PLAYING status a first
                    // playback, with pause and resync. It also keeps idle reasons from the
                    // previous item from suppressing handling of this one.
                    castReady = false;
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                }
            } else { // YouTube video stream
                MediaMetadata reviewMetadata = // set metadata: the title of the YouTube video
                        new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                reviewMetadata.putString(
                        MediaMetadata.KEY_TITLE, curYTVideo.title);
                reviewMetadata.putString(MediaMetadata.KEY_SUBTITLE, curYTVideo.description);
                // The receiver gets the title, description and thumbnail. The MediaInfo below
                // converts curYTVideo.duration with Utils.secFromDuration and multiplies by 1000L,
                // so a result of 90 seconds becomes 90000 milliseconds, computed as a long.
                reviewMetadata.addImage(new WebImage(Uri.parse(curYTVideo.thumbnailURL)));

                // the MIME type of YouTube video is always video/mp4
                MediaInfo mediaInfo = new MediaInfo.Builder(Utils.videoStreamUrl)
                        .setContentType("video/mp4") // stream video url from YouTube
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(reviewMetadata)
                        .setStreamDuration(Utils.secFromDuration(curYTVideo.duration) * 1000L)
                        .build();

                // YouTube videos always have video: icon of the video type
                Utils.bShowAudio = false;
                // A YouTube stream always gets the TV icon and bShowAudio false. The PLAYING and
                // PAUSED handlers therefore hide ivAudio for it.
                ivCastTV.setVisibility(View.VISIBLE);

                // check the remote media client: current remote device is valid for playing
                if (remoteMediaClient != null) {
                    // Sent the media information to a media receiver app to load a media,
                    // the playback will start immediately if autoplay is set to true
                    remoteMediaClient.load(mediaInfo, new MediaLoadOptions.Builder()
                            .setAutoplay(true).setPlayPosition(playerPosition).build());
                    // These are the same resets as in the storage branch. With a null client the
                    // icon still changes, but nothing is sent and the flags keep their previous
                    // values.
                    castReady = false;
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                }
            }
        });
    }

    // attach the cast route selector and dialog factory to the menu item's action provider
    public void setCastMenu(@NonNull MenuItem mediaRouteMenuItem) {
        // Reuses the constructor's selector, or builds the same default-receiver selector when
        // Cast setup failed there. The menu item therefore discovers the same devices as the route
        // button.
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        // Set the MediaRouteActionProvider selector for device discovery.
        if (mMediaRouteSelector == null) {
            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(
                            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
        }
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        mediaRouteActionProvider.setDialogFactory(new CustomMediaRouteDialogFactory()); // customize
    }

    /**
     * @param state the current cast state
     */
    @Override
    public void onCastStateChanged(int state) {}

    /**
     * @param session the cast session being started
     */
    @Override
    public void onSessionStarting(CastSession session) {}

    /**
     * warns when the device has no video output, then connects to the session
     *
     * @param session the started cast session
     * @param sessionId the id of the started session
     */
    @Override
    public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
        // The capability check only warns. onApplicationConnected still runs afterwards for
        // devices without video output, so the current YouTube video is loaded there as well.
        CastDevice castDevice = session.getCastDevice();

        // check if the cast device has video output capability or not: only supported output
        if (castDevice != null && !castDevice.hasCapability(
                CastDevice.CAPABILITY_VIDEO_OUT)) {
            // Dialog colours follow Utils.darkMode: white title on black with grey 155,155,155
            // content in dark mode, and black on white with grey 100,100,100 otherwise. Every
            // dialog in this class rebuilds this same scheme.
            final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int contentColor = Color.rgb(Utils.darkMode ? 155 : 100,
                    Utils.darkMode ? 155 : 100, Utils.darkMode ? 155 : 100);
            // Because autoDismiss and cancelable are both false, the dialog closes only through
            // its close button, whose handler dismisses it explicitly.
            activity.runOnUiThread(() -> // cast device not supported
                    new MaterialDialog.Builder(activity).titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor).title(R.string.app_name)
                            .content(R.string.sonostube_only_support_video_cast)
                            .negativeText(R.string.sonostube_close).autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red).show()
            );
        }
        // Reached for every started session, supported or not, so playback mode switches to Cast
        // either way.
        onApplicationConnected(session);
    }

    /**
     * handles failed session start
     *
     * @param session the cast session
     * @param error the error code
     */
    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        // A failed start is treated like an end. onApplicationDisconnected always switches back to
        // local mode, and it tears down the client only when one was attached.
        onApplicationDisconnected();
    }

    /**
     * @param session the cast session being ended
     */
    @Override
    public void onSessionEnding(CastSession session) {}

    /**
     * handles ended sessions
     *
     * @param session the cast session
     * @param error the error code
     */
    @Override
    public void onSessionEnded(CastSession session, int error) {
        // An ended session, whether or not it ended with an error, goes through the same
        // local-mode switch and teardown.
        onApplicationDisconnected();
    }

    /**
     * @param session the cast session being resumed
     * @param sessionId the id of the session
     */
    @Override
    public void onSessionResuming(CastSession session, String sessionId) {}

    /**
     * handles previous sessions resumption
     *
     * @param session the resumed cast session
     * @param wasSuspended whether the session was suspended
     */
    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // A resumed session reconnects through the same path as a new one, but without the
        // video-output warning. onApplicationConnected ignores it when a client is already
        // attached.
        onApplicationConnected(session);
    }

    /**
     * handles failed session resumption
     *
     * @param session the cast session
     * @param error the error code
     */
    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        // A failed resume takes the same disconnect path as an ended session.
        onApplicationDisconnected();
    }

    /**
     * @param session the suspended cast session
     * @param reason the suspend reason
     */
    @Override
    public void onSessionSuspended(CastSession session, int reason) {}

    /**
     * keeps the local controls and the Sonos speaker in step with the remote player state
     */
    @Override
    public void onStatusUpdated() {
        // Runs only while this object is registered on remoteMediaClient. onApplicationConnected
        // assigns the client before addListener, and onApplicationDisconnected and destroyCast
        // unregister it before clearing it.
        switch (remoteMediaClient.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE: // player is idle or stopped
                // The timed position-update and status-check runnables are dropped once, on
                // entering IDLE. The idle reason below is examined on every IDLE update, with each
                // case gated by lastCastIdleReason.
                if (lastCastPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();
                }
                switch (remoteMediaClient.getIdleReason()) {
                    case MediaStatus.IDLE_REASON_ERROR:
                        // An error is handled once per load. loadCastVideo resets
                        // lastCastIdleReason to NONE, so repeated ERROR updates for the same item
                        // are ignored, while an error after a new load is handled again.
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_ERROR) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_ERROR;
                            // This reset is posted to the UI thread. The receiver stop, the
                            // background controller stop and the preference write below run
                            // without waiting for it.
                            activity.runOnUiThread(() -> {
                                sbProgress.setProgress(0);
                                activity.playerPosition = 0;
                                tvPosition.setText(Utils.formatMilliseconds(0, false));
                                ibPlay.setImageResource(R.mipmap.play);
                                Utils.isPauseIcon = false;
                                ibResync.setEnabled(false);
                                ibResync.setAlpha(0.5F);
                                ibBackward.setVisibility(View.INVISIBLE);
                                ibForward.setVisibility(View.INVISIBLE);
                                activity.runnableUtility.removeCheckSonosStatus();
                                activity.runnableUtility.removeCatchSonosPlay();
                                activity.runnableUtility.removeSwitchStream();
                                activity.runnableUtility.removeUpdateFromCast();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                        activity.isSupportPIP) {
                                    activity.updatePictureInPictureActions(false, false);
                                }
                            });
                            remoteMediaClient.stop(); // stop remote playback
                            // The controller is stopped on its own thread. The lookup happens only
                            // when Utils.curUUID is set, and a missing controller is skipped.
                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller =
                                            Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null) {
                                        controller.stop();
                                    }
                                }
                            }).start();
                            Utils.reviewed = true; // suppress in-app review request
                            // The flag is stored under the key_review string plus Utils.appVer, so
                            // each app version has its own entry. apply writes it asynchronously.
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer,
                                    Utils.reviewed);
                            editor.apply();
                            // A YouTube error gets a dialog. A storage video instead gets a retry
                            // through conversion, and only when its extension is in
                            // Utils.unsupportedExtensions; other storage files are simply left
                            // stopped.
                            if (Utils.curYTVideo != null) {
                                final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                final int backgroundColor =
                                        Utils.darkMode ? Color.BLACK : Color.WHITE;
                                final int contentColor = Color.rgb(Utils.darkMode ? 155 : 100,
                                        Utils.darkMode ? 155 : 100, Utils.darkMode ? 155 : 100);
                                // Both buttons end the same way: stopPlayer when the media source
                                // is YouTube, closePlayer otherwise, then dismiss. The send button
                                // first reports the error text plus the YouTube media id, or a
                                // no-video note when neither video is set at the moment of the
                                // click.
                                activity.runOnUiThread(() -> // cannot connect to the video stream
                                        new MaterialDialog.Builder(activity).titleColor(titleColor)
                                                .backgroundColor(backgroundColor).contentColor(
                                                contentColor).title(R.string.app_name).content(
                                                getString(R.string.sonostube_error_video)
                                                        + " [Error Code 25]").positiveText(
                                                R.string.sonostube_send_us).negativeText(
                                                R.string.sonostube_close).autoDismiss(false)
                                                .cancelable(false).onPositive(
                                                (dialog, which) -> {
                                                    StringBuilder message =
                                                            new StringBuilder(getString(
                                                                    R.string.sonostube_error_video)
                                                                    + " [Error Code 25]");
                                                    if (Utils.curYTVideo != null) {
                                                        message.append("\n\nYouTube: ").append(
                                                                Utils.curYTVideo.mediaId);
                                                    } else if (Utils.curStorageVideo == null) {
                                                        message.append("\n\n").append(getString(
                                                                R.string.sonostube_no_video_loaded));
                                                    }
                                                    activity.sendErrorToUs(message.toString());
                                                    if (Utils.mediaSource == Utils.MediaSource
                                                            .YouTube) {
                                                        activity.helperUtility.stopPlayer();
                                                    } else {
                                                        activity.helperUtility.closePlayer();
                                                    }
                                                    dialog.dismiss();
                                                }).onNegative(
                                                (dialog, which) -> {
                                                    if (Utils.mediaSource == Utils.MediaSource
                                                            .YouTube) {
                                                        activity.helperUtility.stopPlayer();
                                                    } else {
                                                        activity.helperUtility.closePlayer();
                                                    }
                                                    dialog.dismiss();
                                                }).positiveColorRes(R.color.blue)
                                                .negativeColorRes(R.color.red).show());
                                // updateConfig runs right after the dialog is posted, not after
                                // the user answers it.
                                Program.updateConfig(activity);
                            } else if (Utils.curStorageVideo != null) {
                                // local video: sdcard, USB files, and media collection
                                if (Utils.unsupportedExtensions
                                        .contains(Utils.curStorageVideo.videoExt)) {
                                    // file extension is not supported, check if it already
                                    // has been converted to mp3 and mp4 for video cast
                                    String sdcardPath = activity.getFilesDir().toString();
                                    // The tmp folder sits in the app's internal files directory.
                                    // An existing folder is passed to Program.updateTmpDir; a
                                    // missing one is created empty, so the converted-file check
                                    // below fails and conversion starts.
                                    File tmpDir = new File(sdcardPath + "/tmp");
                                    if (tmpDir.exists()) {
                                        Program.updateTmpDir(tmpDir);
                                    } else { // temp dir doesn't exist: create one if needed
                                        tmpDir.mkdirs();
                                    }
                                    // Converted files are found by media id. For mediaId 42 the
                                    // code looks for 42.mp4 and 42.mp3, and reuses them only when
                                    // both exist.
                                    File mp4 = new File(tmpDir, String.format(Locale.US,
                                            "%s.mp4", Utils.curStorageVideo.mediaId));
                                    File mp3 = new File(tmpDir, String.format(Locale.US,
                                            "%s.mp3", Utils.curStorageVideo.mediaId));
                                    if (mp4.exists() && mp3.exists()) {
                                        // if video is successfully converted, play the mp4
                                        StorageMedia media = new StorageMedia(
                                                Utils.curStorageVideo.mediaId,
                                                Utils.curStorageVideo.title,
                                                Uri.fromFile(mp4), mp4.getAbsolutePath(),
                                                mp3, "mp4", "mp3",
                                                Utils.curStorageVideo.duration, "video/mp4",
                                                "audio/mp3", Utils.curStorageVideo.thumbnail);
                                        // A new StorageMedia built from the mp4, the mp3 and fixed
                                        // video/mp4 and audio/mp3 types replaces the failing file.
                                        // It keeps the original id, title, duration and thumbnail.
                                        activity.playerUtility.playStorageMedia(media, true);
                                    } else { // convert video to mp4 and mp3
                                        // Conversion needs a local path, so a storage video
                                        // without videoPath stays stopped.
                                        if (Utils.curStorageVideo.videoPath != null) {
                                            activity.playerUtility.convertToMp4(
                                                    Utils.curStorageVideo);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // CANCELED, INTERRUPTED and NONE only record the reason. Recording a different
                    // reason re-arms the ERROR and FINISHED cases, so a FINISHED arriving after a
                    // CANCELED update is handled even for the same item.
                    case MediaStatus.IDLE_REASON_CANCELED: // playback was stopped in the receiver
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_CANCELED) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_CANCELED;
                        }
                        break;
                    case MediaStatus.IDLE_REASON_FINISHED: // playback completed
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_FINISHED;
                            // Clears the position and shows stopped controls on the UI thread
                            // before the next item, if any, is chosen below.
                            activity.runOnUiThread(() -> {
                                sbProgress.setProgress(0);
                                activity.playerPosition = 0;
                                tvPosition.setText(Utils.formatMilliseconds(0, false));
                                ibPlay.setImageResource(R.mipmap.play);
                                Utils.isPauseIcon = false;
                                ibResync.setEnabled(false);
                                ibResync.setAlpha(0.5F);
                                ibBackward.setVisibility(View.INVISIBLE);
                                ibForward.setVisibility(View.INVISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                        activity.isSupportPIP) {
                                    activity.updatePictureInPictureActions(false, false);
                                }
                            });
                            // These two calls run on the calling thread, outside the posted block.
                            // The paths below that stop playback re-enable the seek bar on the UI
                            // thread, and the PLAYING handler enables it again when a next item
                            // plays.
                            sbProgress.setEnabled(false);
                            sbProgress.setAlpha(0.5F);
                            // RepeatOne replays whichever video is current, preferring the storage
                            // video. Other orders continue only for YouTube, so a finished storage
                            // video outside RepeatOne stays stopped with the seek bar disabled.
                            if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                                Program.clearRelatedHistory();
                                if (Utils.curStorageVideo != null) {
                                    activity.playerUtility.playStorageMedia(Utils.curStorageVideo,
                                            true);
                                } else {
                                    activity.playerUtility.playYouTubeMedia(Utils.curYTVideo);
                                }
                            } else if (Utils.curYTVideo != null) {
                                // In Related mode the next video plays only when Utils.autoplay is
                                // on and Utils.nextYTVideo exists. Otherwise playback is toggled
                                // off, and a missing next video with autoplay on also shows the
                                // no-related-videos dialog.
                                if (Utils.selListMode == Utils.ListMode.Related) {
                                    if (Utils.autoplay) {
                                        if (Utils.nextYTVideo == null) {
                                            player.togglePlay(false);
                                            activity.runOnUiThread(() -> {
                                                sbProgress.setEnabled(true);
                                                sbProgress.setAlpha(1F);
                                            });
                                            final int titleColor =
                                                    Utils.darkMode ? Color.WHITE : Color.BLACK;
                                            final int backgroundColor =
                                                    Utils.darkMode ? Color.BLACK : Color.WHITE;
                                            final int contentColor = Color.rgb(Utils.darkMode ? 155 :
                                                    100, Utils.darkMode ? 155 : 100,
                                                    Utils.darkMode ? 155 : 100);
                                            activity.runOnUiThread(() -> new MaterialDialog
                                                    .Builder(activity)
                                                    .titleColor(titleColor)
                                                    .backgroundColor(backgroundColor)
                                                    .contentColor(contentColor)
                                                    .title(R.string.app_name)
                                                    .content(R.string.sonostube_no_related_videos)
                                                    .negativeText(R.string.sonostube_close)
                                                    .autoDismiss(false).cancelable(false)
                                                    .onNegative((dialog, which) -> dialog.dismiss())
                                                    .negativeColorRes(R.color.red)
                                                    .show());
                                        } else {
                                            activity.playerUtility.playYouTubeMedia(
                                                    Utils.nextYTVideo);
                                        }
                                    } else {
                                        player.togglePlay(false);
                                        activity.runOnUiThread(() -> {
                                            sbProgress.setEnabled(true);
                                            sbProgress.setAlpha(1F);
                                        });
                                    }
                                } else { // play next video in the user playlist
                                    // Playlist mode plays nextYTVideo whenever one exists,
                                    // whatever Utils.autoplay says, and toggles playback off at
                                    // the end of the list.
                                    if (Utils.nextYTVideo != null) {
                                        activity.playerUtility.playYouTubeMedia(Utils.nextYTVideo);
                                    } else {
                                        player.togglePlay(false);
                                        activity.runOnUiThread(() -> {
                                            sbProgress.setEnabled(true);
                                            sbProgress.setAlpha(1F);
                                        });
                                    }
                                }
                            }
                        }
                        break;
                    case MediaStatus.IDLE_REASON_INTERRUPTED: // sender requested a new item
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_INTERRUPTED) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
                        }
                        break;
                    case MediaStatus.IDLE_REASON_NONE: // in the process of transitioning
                        // to or from idle
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_NONE) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING: // player is buffering
                // Buffering after playback was synced forces a resync. The receiver is paused and
                // castReady is cleared, so the next PLAYING repeats the first-play steps. A new
                // thread then pauses the controller before calling activity.playerUtility.play().
                // Without a controller for curUUID, only the runnable removal happens.
                if (lastCastPlayerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
                    activity.runnableUtility.removeUpdateFromCast();
                    if (castReady) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            castReady = false;
                            ignoreStopAnimating = false;
                            remoteMediaClient.pause();
                            new Thread(() -> {
                                controller.pause();
                                activity.playerUtility.play();
                            }).start();
                        }
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING: // normal playback
                // First PLAYING after a load or resync: the receiver is paused at once, and a
                // spinner replaces the play button while the controller seeks. lastCastPlayerState
                // is not set to PLAYING here, so the PLAYING after the next resume is taken by the
                // second branch below.
                if (!castReady) {
                    // first playback after loading: hold the cast and bring Sonos to the position
                    castReady = true;
                    // This makes the PAUSED status caused by the following pause keep the spinner
                    // instead of resetting the controls.
                    ignoreStopAnimating = true;
                    remoteMediaClient.pause();
                    activity.runOnUiThread(() -> { // must initialize GUI in the UI threads
                        ibPlay.setVisibility(View.INVISIBLE);
                        activity.helperUtility.updatePlayerNotificationPlayPause(false);
                        pbPlayer.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                activity.isSupportPIP) { // reporting players for PiP window
                            activity.updatePictureInPictureActions(true, false);
                        }
                        activity.runnableUtility.removeCatchSonosPlay();
                        activity.runnableUtility.removeCheckSonosStatus();
                        activity.runnableUtility.removeSwitchStream();
                        activity.runnableUtility.removeUpdateFromCast();
                        // The duration comes from the receiver's stream, and the position from the
                        // seek bar's current progress via getPositionValue. The controller is
                        // therefore seeked to where the seek bar shows, not to the receiver's
                        // reported position.
                        activity.playerDuration = remoteMediaClient.getStreamDuration();
                        activity.playerPosition = activity.playerUtility.
                                getPositionValue(sbProgress.getProgress());
                        // The seek happens only when audioPrepared is set and a speaker UUID is
                        // chosen. Clearing audioPrepared first means this seek runs once per
                        // preparation; otherwise only the UI and runnable resets above take
                        // effect.
                        if (activity.audioPrepared && Utils.curUUID != null) {
                            activity.audioPrepared = false;
                            activity.runnableUtility.postCatchSonosPlay();
                            Thread seek = new Thread(() -> {
                                SonosController controller =
                                        Utils.allControllers.get(Utils.curUUID);
                                if (controller != null) {
                                    // seek Sonos to the player position, retrying up to 3 times
                                    String success = controller.seek(
                                            Utils.formatMilliseconds(activity.playerPosition,
                                                    true));
                                    // Example: when every seek returns null, the first call plus
                                    // three loop calls make four attempts in all. Any non-null
                                    // result ends the loop early.
                                    for (int i = 0; success == null && i < 3; i++, success =
                                            controller.seek(Utils.formatMilliseconds(
                                                    activity.playerPosition, true))) {}
                                    // After every attempt has failed, the review flag is stored as
                                    // in the video error case. The error dialog appears only when
                                    // the activity window has focus and a YouTube video is
                                    // current.
                                    if (success == null) {
                                        activity.runOnUiThread(() -> {
                                            Utils.reviewed = true; // suppress in-app review request
                                            SharedPreferences.Editor editor =
                                                    Utils.sharedPref.edit();
                                            editor.putBoolean(getString(R.string.key_review) +
                                                    Utils.appVer, Utils.reviewed);
                                            editor.apply();
                                            if (activity.hasWindowFocus() && Utils.curYTVideo !=
                                                    null) {
                                                final int t =
                                                        Utils.darkMode ? Color.WHITE : Color.BLACK;
                                                final int b =
                                                        Utils.darkMode ? Color.BLACK : Color.WHITE;
                                                final int c =
                                                        Color.rgb(Utils.darkMode ? 155 : 100,
                                                                Utils.darkMode ? 155 : 100,
                                                                Utils.darkMode ? 155 : 100);
                                                new MaterialDialog.Builder(activity)
                                                        .titleColor(t)
                                                        .backgroundColor(b)
                                                        .contentColor(c)
                                                        .title(R.string.app_name)
                                                        .content(getString(
                                                                R.string.sonostube_error_audio)
                                                                + " [Error Code 24]")
                                                        .positiveText(R.string.sonostube_send_us)
                                                        .negativeText(R.string.sonostube_close)
                                                        .autoDismiss(false)
                                                        .cancelable(false)
                                                        .onPositive((dialog, which) -> {
                                                            StringBuilder message =
                                                                    new StringBuilder(getString(
                                                                            R.string.sonostube_error_audio)
                                                                            + " [Error Code 24]");
                                                            if (Utils.curYTVideo != null) {
                                                                message.append("\n\nYouTube: ")
                                                                        .append(Utils.curYTVideo
                                                                                .mediaId);
                                                                message.append(
                                                                        "\n\nPlayer Position: ")
                                                                        .append(activity
                                                                                .playerPosition);
                                                                message.append(
                                                                        "\n\nPlayer Duration: ")
                                                                        .append(activity
                                                                                .playerDuration);
                                                                // The report also carries the value Program.match
                                                                // finds for the expire= parameter of the stream URL,
                                                                // next to the current epoch time in seconds. Nothing
                                                                // is added when the URL is null or the pattern finds
                                                                // nothing.
                                                                if (Utils.videoStreamUrl != null) {
                                                                    String videoTimeStamp =
                                                                            Program.match(
                                                                                    ".*expire=(\\d+)(.*)",
                                                                                    Utils.videoStreamUrl);
                                                                    if (videoTimeStamp != null) {
                                                                        message.append(
                                                                                "\n\nVideo Time Stamp: ")
                                                                                .append(videoTimeStamp);
                                                                        message.append(
                                                                                "\n\nCurrent Time Stamp: ")
                                                                                .append(System
                                                                                        .currentTimeMillis()
                                                                                        / 1000L);
                                                                    }
                                                                }
                                                            } else if (Utils.curStorageVideo ==
                                                                    null) {
                                                                message.append("\n\n").append(
                                                                        getString(
                                                                                R.string.sonostube_no_video_loaded));
                                                            }
                                                            activity.sendErrorToUs(
                                                                    message.toString());
                                                            // The buttons close playback the same way as in the
                                                            // video error dialog: stopPlayer for YouTube,
                                                            // closePlayer otherwise.
                                                            if (Utils.mediaSource ==
                                                                    Utils.MediaSource.YouTube) {
                                                                activity.helperUtility.stopPlayer();
                                                            } else {
                                                                activity.helperUtility.closePlayer();
                                                            }
                                                            dialog.dismiss();
                                                        })
                                                        .onNegative((dialog, which) -> {
                                                            if (Utils.mediaSource ==
                                                                    Utils.MediaSource.YouTube) {
                                                                activity.helperUtility.stopPlayer();
                                                            } else {
                                                                activity.helperUtility.closePlayer();
                                                            }
                                                            dialog.dismiss();
                                                        })
                                                        .positiveColorRes(R.color.blue)
                                                        .negativeColorRes(R.color.red)
                                                        .show();
                                                // As in the video error case, updateConfig runs as
                                                // soon as the dialog is shown.
                                                Program.updateConfig(activity);
                                            }
                                        });
                                    }
                                }
                            });
                            seek.start();
                        }
                    });
                } else if (lastCastPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
                    // A PLAYING status once castReady is set, such as the resume after the
                    // first-play pause, shows the full playing UI and enables autoTimeSlider. It
                    // restarts the position-update and delayed status-check runnables, removing
                    // each before posting it again.
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();
                    activity.autoTimeSlider = true;
                    activity.runOnUiThread(() -> { // must initialize GUI in the UI threads
                        pbPlayer.setVisibility(View.GONE);
                        // The audio icon replaces the video picture only for storage files whose
                        // MIME type starts with audio, as decided in loadCastVideo.
                        if (Utils.bShowAudio) {
                            ivAudio.setVisibility(View.VISIBLE);
                        } else {
                            ivAudio.setVisibility(View.GONE);
                        }
                        ibPlay.setImageResource(R.mipmap.pause);
                        Utils.isPauseIcon = true;
                        ibPlay.setVisibility(View.VISIBLE);
                        activity.helperUtility.updatePlayerNotificationPlayPause(true);
                        sbProgress.setEnabled(true);
                        sbProgress.setAlpha(1F);
                        ibResync.setEnabled(true);
                        ibResync.setAlpha(1F);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                activity.isSupportPIP) { // reporting players for PiP window
                            activity.updatePictureInPictureActions(false, true);
                        }
                        activity.runnableUtility.removeUpdateFromCast(); // check playback position
                        activity.runnableUtility.postUpdateFromCast(); // check playback position
                        activity.runnableUtility.removeCheckSonosStatus();
                        activity.runnableUtility.postDelayedCheckSonosStatus();
                        // The backward and forward buttons appear only with
                        // Utils.enabledAdvancedSync. Every reset path in this class hides them
                        // again.
                        if (Utils.enabledAdvancedSync) {
                            ibBackward.setVisibility(View.VISIBLE);
                            ibForward.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED: // playback is PAUSED
                if (lastCastPlayerState != MediaStatus.PLAYER_STATE_PAUSED) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();
                    // The first PAUSED after connecting while lPlayer was visible shows the play
                    // icon and clears castReady. The next PLAYING is then treated as a first
                    // playback again.
                    if (initRemoteConnected) {
                        initRemoteConnected = false;
                        castReady = false;
                        activity.runOnUiThread(() -> {
                            ibPlay.setImageResource(R.mipmap.play);
                            Utils.isPauseIcon = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                    activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(false, false);
                            }
                        });
                    }
                    // Skips the control reset exactly once after a pause that set
                    // ignoreStopAnimating, so the spinner stays up. Any other pause hides the
                    // spinner and shows the paused controls.
                    if (ignoreStopAnimating) {
                        ignoreStopAnimating = false;
                    } else {
                        activity.runOnUiThread(() -> {
                            pbPlayer.setVisibility(View.GONE);
                            if (Utils.bShowAudio) {
                                ivAudio.setVisibility(View.VISIBLE);
                            } else {
                                ivAudio.setVisibility(View.GONE);
                            }
                            ibPlay.setImageResource(R.mipmap.play);
                            Utils.isPauseIcon = false;
                            ibPlay.setVisibility(View.VISIBLE);
                            activity.helperUtility.updatePlayerNotificationPlayPause(false);
                            ibResync.setEnabled(false);
                            ibResync.setAlpha(0.5F);
                            ibBackward.setVisibility(View.INVISIBLE);
                            ibForward.setVisibility(View.INVISIBLE);

                            // reporting players for PiP window
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                    activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(false, false);
                            }
                        });
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_UNKNOWN: // unknown state
                // Resets position and controls once when the receiver reports UNKNOWN after some
                // other state. Loads set lastCastPlayerState to UNKNOWN themselves, so an UNKNOWN
                // right after a load does nothing.
                if (lastCastPlayerState != MediaStatus.PLAYER_STATE_UNKNOWN) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();
                    activity.runOnUiThread(() -> {
                        sbProgress.setProgress(0);
                        activity.playerPosition = 0;
                        tvPosition.setText(Utils.formatMilliseconds(0, false));
                        ibPlay.setImageResource(R.mipmap.play);
                        Utils.isPauseIcon = false;
                        ibResync.setEnabled(false);
                        ibResync.setAlpha(0.5F);
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && activity.isSupportPIP) {
                            activity.updatePictureInPictureActions(false, false);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdBreakStatusUpdated() {}

    @Override
    public void onQueueStatusUpdated() {}

    @Override
    public void onPreloadStatusUpdated() {}

    @Override
    public void onSendingRemoteMediaRequest() {}

    /**
     * when metadata was modified: mute the remote stream
     */
    @Override
    public void onMetadataUpdated() {
        // Called whenever the client receives new media metadata, so each newly loaded item on the
        // receiver is muted again.
        remoteMediaClient.setStreamMute(true);
    }

    /**
     * @param event the volume key event
     * @return true if the cast context handled the volume key event
     */
    public boolean dispatchVolume(@NonNull KeyEvent event) {
        // Returns false when there is no Cast context, so the key event counts as unhandled.
        return mCastContext != null && mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event);
    }

    /**
     * pauses the video in the remote device
     */
    public void pause(boolean ignoreStopAnimating) {
        // Clearing castReady sends the next PLAYING through the first-play resync. The argument
        // decides whether the resulting PAUSED keeps the spinner (true) or resets the controls
        // (false). Both flags change even when no client is attached.
        castReady = false;
        this.ignoreStopAnimating = ignoreStopAnimating;
        if (remoteMediaClient != null) {
            remoteMediaClient.pause();
        }
    }

    /**
     * plays the video in the remote device
     */
    public void play() {
        if (remoteMediaClient != null) {
            // Resumes the receiver. When castReady is set, the resulting PLAYING status shows the
            // playing controls; otherwise it starts a first-play resync.
            remoteMediaClient.play();
        }
    }

    /**
     * stops the video in the remote device
     */
    public void stop() {
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    /**
     * @param millis determines the time in milliseconds to seek the track to
     * initiate seeking to a specific time of a stream within the remote media player
     */
    void seek(final long millis) {
        if (remoteMediaClient != null) {
            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(
                    millis).setResumeState(RemoteMediaClient.RESUME_STATE_PLAY).build();
            remoteMediaClient.seek(seekOptions);
        }
    }

    /**
     * @return true if the remote media client is playing media in a remote device
     */
    public boolean isPlaying() {
        if (remoteMediaClient != null) {
            return remoteMediaClient.isPlaying();
        }
        return false;
    }

    /**
     * @return remote media client playback position if a client exists; 0 otherwise
     */
    long getPlayerPosition() {
        if (remoteMediaClient != null) {
            // The client estimates this position in milliseconds from its last status and the time
            // elapsed since then, instead of asking the receiver.
            return remoteMediaClient.getApproximateStreamPosition();
        }
        return 0;
    }

    /**
     * @param rate playback rate of the remote media
     */
    void setPlaybackRate(double rate) {
        if (remoteMediaClient != null) {
            // The rate goes straight to the receiver; nothing local changes here.
            remoteMediaClient.setPlaybackRate(rate);
        }
    }

    public void startCast() {}

    public void stopCast() {}

    /**
     * switches playback to the cast session and loads the current YouTube video remotely
     *
     * @param castSession the connected cast session
     */
    private void onApplicationConnected(@NonNull CastSession castSession) {
        activity.runOnUiThread(() -> {
            // Cast mode is set on every call, but the client is attached only when none is. A
            // session resumed while a client is already attached therefore changes nothing else.
            Utils.playbackMode = Utils.PlaybackMode.Cast;

            if (remoteMediaClient == null) {
                mCastSession = castSession;
                // The client is stored before addListener, so onStatusUpdated, which reads the
                // field without a null test, finds it set.
                remoteMediaClient = castSession.getRemoteMediaClient();
                remoteMediaClient.addListener(this); // listen to playback updates

                // The local video is hidden and paused while the cast icon shows;
                // onApplicationDisconnected reverses these views.
                player.setVisibility(View.INVISIBLE);
                ivCast.setVisibility(View.VISIBLE);

                // pause local playback
                player.pause();

                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();
                ibPlay.setImageResource(R.mipmap.play);
                Utils.isPauseIcon = false;
                ibResync.setEnabled(false);
                ibResync.setAlpha(0.5F);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                    activity.updatePictureInPictureActions(false, false);
                }

                // The controller pause and the video load run off the UI thread. Only a current
                // YouTube video is loaded here, so a connection alone does not send a storage
                // video to the receiver.
                Thread connectionThread = new Thread() {
                    @Override
                    public void run() {
                        if (Utils.curUUID != null) {
                            SonosController controller =
                                    Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                controller.pause();
                            }
                        }
                        // This is set only when the player layout is visible, so the first PAUSED
                        // after this connection restores the play icon and clears castReady.
                        if (lPlayer.getVisibility() == View.VISIBLE) {
                            initRemoteConnected = true;
                        }
                        if (Utils.curYTVideo != null) {
                            loadCastVideo(null, Utils.curYTVideo,
                                    activity.playerPosition);
                        }
                    }
                };
                connectionThread.start();
            }
        });
    }

    /**
     * switches playback back to the local player when the cast session is gone
     */
    private void onApplicationDisconnected() {
        activity.runOnUiThread(() -> {
            // Local mode is set even when no client was attached, for example after a start
            // failure. The teardown below runs only for an attached client.
            Utils.playbackMode = Utils.PlaybackMode.Local;

            if (remoteMediaClient != null) {
                // stop remote playback
                remoteMediaClient.stop();
                // The listener is removed before the client is nulled, so onStatusUpdated stops
                // being called for this client.
                remoteMediaClient.removeListener(this);

                remoteMediaClient = null;
                mCastSession = null;
                ivCastTV.setVisibility(View.GONE);
                ivCast.setVisibility(View.GONE);
                player.setVisibility(View.VISIBLE);

                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();
                ibPlay.setImageResource(R.mipmap.play);
                Utils.isPauseIcon = false;
                ibResync.setEnabled(false);
                ibResync.setAlpha(0.5F);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                    activity.updatePictureInPictureActions(false, false);
                }

                // The controller is paused on a separate thread and initRemoteConnected is
                // cleared. castReady and the last-state fields keep their values until the next
                // load resets them.
                Thread playerThread = new Thread(() -> {
                    if (Utils.curUUID != null) {
                        SonosController controller =
                                Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.pause();
                        }
                    }
                });
                playerThread.start();
                initRemoteConnected = false;
            }
        });
    }

    /**
     * Shortcut to the activity's string resources, used for the preference key and the dialog and
     * report texts.
     */
    private String getString(int id) {
        return activity.getString(id);
    }
}
