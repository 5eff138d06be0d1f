/*
 * Keeps a foreground service that mirrors the app's playback to an Android media session and a
 * media notification, and serves local media over HTTP. onCreate builds the notification channel,
 * a placeholder notification, the HTTP server on Utils.Port, the MediaSession and a
 * PlayerNotificationManager bound to VideoPlayer's ExoPlayer, then goes foreground; onDestroy
 * takes these down again. Titles, artwork, play state and the button set are all read from static
 * state in Utils, so callers change that state and then call postRefresh to redraw both the
 * notification and the session. Notification buttons come back as local broadcasts through
 * postMainThreadMessage, which does nothing unless the static instance is set.
 */
package frontier.sonostube.Player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerNotificationManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Activity.MainActivityUtility.HelperUtility;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Logger3;
import unnamed.SessionCallback;
import unnamed.TaggedCallback;

/**
 * Foreground service while the player is open: the media notification and session, and the HTTP
 * server on port Utils.Port that the Sonos rooms pull the current item from.
 */
public class PlayerService extends Service implements PlayerNotificationManager.MediaDescriptionAdapter,
        PlayerNotificationManager.CustomActionReceiver, PlayerNotificationManager.NotificationListener {

    /**
     * Used to create the channel in onCreate and to cancel notification 252 in onDestroy.
     */
    public NotificationManager notificationManager = null;
    /**
     * Placeholder notification for the first startForeground, before PlayerNotificationManager
     * posts its own under the same id.
     */
    public Notification notification = null;
    /**
     * Opens MainActivity; the same PendingIntent is shared by the placeholder notification, the
     * media session and createCurrentContentIntent.
     */
    public PendingIntent contentIntent = null;
    public AsyncHttpServer httpServer = null;

    public PlayerNotificationManager notificationController = null;
    /**
     * Raw Pair of (mediaId, Bitmap), so every read casts; the bitmap is only shown while its id
     * equals currentId().
     */
    public Pair artworkCache = null;
    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below do nothing while it is
     * null.
     */
    public static PlayerService instance;
    public static volatile HelperUtility sharedPlayer;
    public MediaSession mediaSession = null;
    /**
     * Any batch of player events rebuilds the session state; added in onCreate and removed in
     * onDestroy so the player does not keep calling into a destroyed service.
     */
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            updateMediaSession();
        }
    };
    /**
     * The broadcast's intent action and the button title are both the action string, and the
     * intent is limited to this package; the last argument is used as the icon resource.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
     * intent.
     */
    public static NotificationCompat.Action createBroadcastAction(Context c, int n, String action, int order) {
        PendingIntent broadcast = PendingIntent.getBroadcast(c, n, new Intent(action).setPackage(c.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action(order, action, broadcast);
    }
    /**
     * Rebuilds the full playback state and metadata on every call; a no-op before onCreate creates
     * the session and after onDestroy drops it.
     */
    public final void updateMediaSession() {
        MediaSession session = mediaSession;
        if (session == null) {
            return;
        }
        ExoPlayer p = VideoPlayer.getPlayer();
        // With no player the position is 0 and the duration -1, so no duration is published.
        long pos = 0;
        long dur = -1;
        if (p != null) {
            pos = Math.max(0, p.getCurrentPosition());
            dur = p.getDuration();
        }
        // The playing flag follows Utils.isPauseIcon rather than ExoPlayer, the same flag
        // getCustomActions uses to pick Play or Pause.
        boolean playing = Utils.isPauseIcon;
        // Stop, pause, play and play/pause are always advertised; skip actions only when the
        // notification shows those buttons.
        long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE;
        if (Utils.showNotificationPrev) {
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        if (Utils.showNotificationNext) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        // Speed 1.0 while playing and 0 while paused tells controllers whether to advance the
        // position from pos on their own.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ?
                                PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        pos,
                        playing ? 1.0f : 0f)
                .build());
        String currentId = currentId();

        // With no player the title is an empty string and the artist null.
        MediaMetadata.Builder m = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        p != null ? getCurrentContentTitle(p).toString() : "")
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        p != null ? getCurrentContentText(p) : null);

        // ExoPlayer reports an unknown duration as a negative value, which this test leaves out
        // along with zero.
        if (dur > 0)
            m.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        // Artwork is only attached when it belongs to the item currently shown
        if (artworkCache != null && ((String) artworkCache.first).equals(currentId))
            m.putBitmap(MediaMetadata.METADATA_KEY_ART, (Bitmap) artworkCache.second);
        session.setMetadata(m.build());
    }

    /**
     * A YouTube item wins over a stored item; null when neither is set.
     */
    private static String currentId() {
        return Utils.curYTVideo != null ? Utils.curYTVideo.mediaId :
                (Utils.curStorageVideo != null ? Utils.curStorageVideo.mediaId : null);
    }

    /**
     * Falls back from the YouTube title to the stored item's title to the service name string.
     */
    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        return Utils.curYTVideo != null ? Utils.curYTVideo.title :
                (Utils.curStorageVideo != null ? Utils.curStorageVideo.title :
                        getApplicationContext().getString(R.string.sonostube_playback_service));
    }

    @Override
    public String getCurrentContentText(Player player) {
        return Utils.curYTVideo != null ? Utils.curYTVideo.source :
                (Utils.curStorageVideo != null ? getApplicationContext().getString(R.string.sonostube_storage_media) :
                        getApplicationContext().getString(R.string.sonostube_service_note));
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        return contentIntent;
    }

    /**
     * A stored item shows its thumbnail; a YouTube item's picture is loaded once and kept in
     * artworkCache under its id.
     */
    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // Captured here so the async load below keys its bitmap to the item that asked for it.
        YouTubeMedia media = Utils.curYTVideo;
        // A stored item's thumbnail replaces the cache on every call, with no loading.
        if (Utils.curStorageVideo != null && Utils.curStorageVideo.thumbnail != null) {
            artworkCache = new Pair<>(Utils.curStorageVideo.mediaId, Utils.curStorageVideo.thumbnail);
        } else if (media != null && media.imgURL != null && (artworkCache == null || !media.mediaId.equals(artworkCache.first))) {
            // Loads asynchronously; this method returns before onResourceReady runs.
            Glide.with(getApplicationContext()).asBitmap().load(media.imgURL).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // Caches the bitmap, hands it to the notification, then refreshes the session
                    // so its metadata gains the art too.
                    artworkCache = new Pair<>(media.mediaId, bitmap);
                    callback.onBitmap(bitmap);
                    updateMediaSession();
                }

                @Override
                public void onLoadCleared(android.graphics.drawable.Drawable placeholder) { }
            });
        }
        // For example, after switching from item A to item B the cache still holds A, so null is
        // returned until B's bitmap arrives through the callback.
        return artworkCache != null && artworkCache.first.equals(currentId()) ? (Bitmap) artworkCache.second : null;
    }

    /**
     * The notification's buttons: their broadcasts come back through onCustomAction.
     */
    @Override
    public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
        // Keys must match the names getCustomActions returns. All five share instanceId as request
        // code, yet stay distinct PendingIntents because their intent actions differ.
        Map<String, NotificationCompat.Action> actions = new HashMap<>();
        actions.put("Prev", createBroadcastAction(context, instanceId, "Prev", android.R.drawable.ic_media_previous));
        actions.put("Play", createBroadcastAction(context, instanceId, "Play", android.R.drawable.ic_media_play));
        actions.put("Pause", createBroadcastAction(context, instanceId, "Pause", android.R.drawable.ic_media_pause));
        actions.put("Next", createBroadcastAction(context, instanceId, "Next", android.R.drawable.ic_media_next));
        actions.put("Close", createBroadcastAction(context, instanceId, "Close", android.R.drawable.ic_menu_close_clear_cancel));
        return actions;
    }

    @Override
    public List<String> getCustomActions(Player player) {
        // List order is the button order; Close is always last and always present, and Pause is
        // shown while isPauseIcon is true, otherwise Play.
        List<String> shown = new ArrayList<>();
        if (Utils.showNotificationPrev) shown.add("Prev");
        if (Utils.showNotificationPlayPause) shown.add(Utils.isPauseIcon ? "Pause" : "Play");
        if (Utils.showNotificationNext) shown.add("Next");
        shown.add("Close");
        return shown;
    }

    @Override
    public void onCustomAction(Player player, String action, Intent intent) {
        Logger3.d("Service_onCustomAction: " + action);
        // The action name is forwarded unchanged.
        postMainThreadMessage(action);
    }

    /**
     * Keeps the service in the foreground with the media notification, which HelperUtility reposts.
     */
    @Override
    public void onNotificationPosted(int notificationId, Notification posted, boolean ongoing) {
        // The latest notification is kept in Utils; only ongoing ones promote the service, a
        // non-ongoing one leaves its foreground state as it was.
        Utils.playerNotification = posted;
        if (ongoing) startForeground(notificationId, posted);
    }

    /**
     * Streams the content at uri into the HTTP response; file: URIs are opened directly, any other
     * scheme through the ContentResolver.
     */
    public final void serveUri(AsyncHttpServerResponse response, Uri uri) {
        try {
            ParcelFileDescriptor pfd;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
                pfd = ParcelFileDescriptor.open(new File(uri.getPath()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            else pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                // The AutoCloseInputStream closes the descriptor when the response finishes
                // reading it.
                if (pfd.getStatSize() > 0) {
                    response.sendStream(new ParcelFileDescriptor
                                    .AutoCloseInputStream(pfd),
                            pfd.getStatSize());
                    return;
                } else {
                    // A size of 0 or an unknown size closes the descriptor and falls through to
                    // the counting path.
                    pfd.close();
                }
            }
            // Fall back to a plain stream when the size is unknown
            long length = 0;
            // First pass reads the whole stream only to count its bytes; length stays 0 if no
            // stream opens.
            try (InputStream counter = getContentResolver().openInputStream(uri)) {
                if (counter != null) {
                    byte[] buf = new byte[65536];
                    for (int r; (r = counter.read(buf)) != -1; ) length += r;
                }
            }
            // Second, fresh stream is the one actually sent, so the content is read twice on this
            // path.
            InputStream in = getContentResolver().openInputStream(uri);
            if (in != null)
                response.sendStream(in, length);
        } catch (IOException | RuntimeException e) {
            // Only the exception's class name is logged, and the client gets an empty 404.
            String message = "Http: a file couldn't be served (" + e.getClass().getSimpleName();
            Logger3.d(message + ")");
            response.code(404);
            response.end();
        }
    }

    /**
     * Hands a notification or media-session command ("Play", "Pause", "Prev", "Next", "Close") to
     * HelperUtility.onReceive, which registers for NOTIFICATION_ACTION.
     */
    public static void postMainThreadMessage(final String message) {
        // Read once into a local so a concurrent onDestroy clearing instance cannot strike between
        // the check and the use; the broadcast stays inside this process and is dropped while the
        // service is not running.
        PlayerService service = instance;
        if (service != null) LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("NOTIFICATION_ACTION").putExtra("NOTIFICATION_MESSAGE", message));
    }
    /**
     * Callable from any thread: the work is posted to the main looper, and instance is read when
     * the runnable runs. invalidate makes PlayerNotificationManager rebuild the notification and
     * query the adapter methods above again.
     */
    public static void postRefresh() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            PlayerService service = instance;
            if (service != null) {
                if (service.notificationController != null) service.notificationController.invalidate();
                service.updateMediaSession();
            }
        });
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set first so postRefresh and postMainThreadMessage reach this service while the rest of
        // setup runs.
        instance = this;

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        {
            // Channel id must match the ids given to the builder and to PlayerNotificationManager
            // below; low importance with no lights, vibration or sound.
            NotificationChannel nc = new NotificationChannel("com.sonostube.player",
                    getApplicationContext().getString(R.string.sonostube_playback_service),
                    NotificationManager.IMPORTANCE_LOW);
            nc.enableLights(false);
            nc.enableVibration(false);
            nc.setVibrationPattern(new long[]{0});
            nc.setSound(null, null);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(nc);
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 252,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.sonostube.player");
            notificationBuilder.setContentTitle(
                    getApplicationContext().getString(R.string.sonostube_playback_service));
            notificationBuilder.setContentText(
                    getApplicationContext().getString(R.string.sonostube_service_note));
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setVibrate(new long[]{0});
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            // Silent: default stream with sonification/notification audio attributes
            notificationBuilder.setSound(null);
            notificationBuilder.setUsesChronometer(false);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setChronometerCountDown(false);
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            notificationBuilder.setContentIntent(contentIntent);

            notification = notificationBuilder.build();

            AsyncHttpServer server = new AsyncHttpServer();
            httpServer = server;
            // Every request path is handed to the same file handler
            TaggedCallback callback = new TaggedCallback(this, (byte)5);
            // The pattern matches any path on GET.
            server.get("/(.*)", callback);

            AsyncHttpServer httpServer = PlayerService.this.httpServer;

            {
                httpServer.listen(AsyncServer.getDefault(), Utils.Port);
                mediaSession = new MediaSession(getApplicationContext(), "SonosTube");
                mediaSession.setSessionActivity(contentIntent);
                mediaSession.setCallback(new SessionCallback());
                mediaSession.setActive(true);


                // If no player exists yet, no listener is attached and the session only changes
                // through postRefresh.
                ExoPlayer player = VideoPlayer.getPlayer();
                if (player != null) {
                    player.addListener(playerListener);
                }
                updateMediaSession();


                // Uses the same notification id 252 as the placeholder, so its notification takes
                // that one's place; this service acts as description adapter, action receiver and
                // listener.
                notificationController = new PlayerNotificationManager.Builder(getApplicationContext(), 252, "com.sonostube.player")
                        .setMediaDescriptionAdapter(this).setCustomActionReceiver(this).setNotificationListener(this).build();
                notificationController.setSmallIcon(R.mipmap.ic_launcher);
                if (mediaSession != null) {
                    // The token links the notification to the session, so system media controls
                    // act on this session.
                    notificationController.setMediaSessionToken(mediaSession.getSessionToken());
                }
                notificationController.setPlayer(VideoPlayer.getPlayer());

                // Play/pause, previous and next are the custom actions, which go through the app
                // and keep the Sonos room in step.
                notificationController.setUsePlayPauseActions(false);
                notificationController.setUsePreviousAction(false);
                notificationController.setUseNextAction(false);
                notificationController.setUseRewindAction(false);
                notificationController.setColorized(false);
                notificationController.setUseFastForwardAction(true);

                notificationController.setPriority(NotificationCompat.PRIORITY_MIN);
                notificationController.setUseChronometer(true);
                int accentColor = getResources().getColor(R.color.red_light, null);
                notificationController.setColor(accentColor);
                notificationController.setUseStopAction(true);
                notificationController.setShowPlayButtonIfPlaybackIsSuppressed(false);

                if(notification !=null){

                    // Goes foreground at once with the placeholder, before the player notification
                    // has been posted.
                    startForeground(252,notification);
                }
                }
            }
        }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        // Flag 1 is STOP_FOREGROUND_REMOVE, so the notification is removed as well.
        stopForeground(1);
        // Detaching the player stops PlayerNotificationManager from tracking it.
        if (notificationController != null) notificationController.setPlayer(null);
        notificationController = null;
        ExoPlayer player = VideoPlayer.getPlayer();
        if (player != null)
            player.removeListener(playerListener);
        if (mediaSession != null){
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        AsyncHttpServer httpServer = this.httpServer;
        if (httpServer != null) {
            httpServer.stop();
        }

        this.httpServer = null;
        if (notificationManager != null) {
            notificationManager.cancel(252);
        }
        // Cleared only if it still points here, so a newer instance already set is kept.
        if (instance == this) instance = null;


    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }
}
