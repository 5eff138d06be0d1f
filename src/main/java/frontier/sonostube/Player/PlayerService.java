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

import androidx.media3.exoplayer.ExoPlayer;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import unnamed.AppGlobals;
import unnamed.AudioAttributesHelper;
import unnamed.Authenticator;
import unnamed.ChannelKeyPair;
import unnamed.CommonUtil;
import unnamed.HttpResponse3;
import unnamed.HttpServer;
import unnamed.Logger3;
import unnamed.MediaAction;
import unnamed.MediaTaskRunnable;
import unnamed.NotificationCompatBuilder;
import unnamed.PlaybackListener;
import unnamed.PlaybackManager;
import unnamed.PlayerListener2;
import unnamed.Route;
import unnamed.RouteDispatcher;
import unnamed.ServeTask;
import unnamed.SessionCallback;
import unnamed.TaggedCallback;
import unnamed.TaskDispatcher2;
import unnamed.TaskScheduler;
import unnamed.AppRegistry;

public class PlayerService extends Service {

    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public PendingIntent contentIntent = null;
    public HttpServer httpServer = null;

    public PlayerListener2 notificationController = null;
    public Pair artworkCache = null;
    public static PlayerService instance;
    public static volatile PlaybackManager sharedPlayer;
    public MediaSession mediaSession = null;
    public final PlaybackListener playerListener = new PlaybackListener(this, (byte)1
    );
    public static MediaAction createBroadcastAction(Context c, int n, String action, int order) {
        PendingIntent broadcast = PendingIntent.getBroadcast(c, n, new Intent(action).setPackage(c.getPackageName()), 335544320);
        return new MediaAction(order, broadcast, action);
    }
    public final void updateMediaSession() {
        MediaSession session = mediaSession;
        if (session == null) {
            return;
        }
        ExoPlayer p = VideoPlayer.getPlayer();
        long pos = 0;
        long dur = -1;
        if (p != null) {
            pos = Math.max(0, p.getCurrentPosition());
            dur = p.getDuration();
        }
        boolean playing = AppGlobals.showThumbnails;
        long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE;
        if (AppGlobals.compactView) {
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        if (AppGlobals.subtitlesOn) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ?
                                PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        pos,
                        playing ? 1.0f : 0f)
                .build());
        String currentId = AppGlobals.currentItem != null ? AppGlobals.currentItem.id :
                (AppGlobals.primaryPlayer != null ? AppGlobals.primaryPlayer.id : null);

        MediaMetadata.Builder m = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        p != null ? (AppGlobals.currentItem != null ? AppGlobals.currentItem.title :
                                (AppGlobals.primaryPlayer != null ? AppGlobals.primaryPlayer.title :
                                        getApplicationContext().getString(R.string.sonostube_playback_service))) : "")
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        p != null ? (AppGlobals.currentItem != null ? AppGlobals.currentItem.channel :
                                (AppGlobals.primaryPlayer != null ? getApplicationContext().getString(R.string.sonostube_storage_media) :
                                        getApplicationContext().getString(R.string.sonostube_service_note))) : null);

        if (dur > 0)
            m.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        // Artwork is only attached when it belongs to the item currently shown
        if (artworkCache != null && ((String) artworkCache.first).equals(currentId))
            m.putBitmap(MediaMetadata.METADATA_KEY_ART, (Bitmap) artworkCache.second);
        session.setMetadata(m.build());
    }
    public final void serveUri(HttpResponse3 response, Uri uri) {
        try {
            ParcelFileDescriptor pfd;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
                pfd = ParcelFileDescriptor.open(new File(uri.getPath()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            else pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                if (pfd.getStatSize() > 0) {
                    response.sendBody(new ParcelFileDescriptor
                                    .AutoCloseInputStream(pfd),
                            pfd.getStatSize());
                    return;
                } else {
                    pfd.close();
                }
            }
            // Fall back to a plain stream when the size is unknown
            InputStream in = getContentResolver().openInputStream(uri);
            if (in != null)
                response.sendBody(in, in.available());
        } catch (IOException | RuntimeException e) {
            String message = "Http: a file couldn't be served (" + e.getClass().getSimpleName();
            ConcurrentHashMap cache = AppRegistry.cache;
            Logger3.d(message + ")");
            response.statusCode = 404;
            response.finish();
        }
    }

    public static void postMainThreadMessage(final String message) {
        (new Handler(Looper.getMainLooper())).post(new TaskDispatcher2(message, (byte)10));
    }
    public static void postRefresh() {
        (new Handler(Looper.getMainLooper())).post(new MediaTaskRunnable((byte)10));
    }


    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        {
            NotificationChannel nc = new NotificationChannel("com.sonostube.player",
                    getApplicationContext().getString(R.string.sonostube_playback_service),
                    NotificationManager.IMPORTANCE_NONE);
            nc.enableLights(false);
            nc.enableVibration(false);
            nc.setVibrationPattern(new long[]{0});
            nc.setSound(null, null);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(nc);
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 252,
                    intent, 201326592);

            NotificationCompatBuilder notificationBuilder = new NotificationCompatBuilder(getApplicationContext(), "com.sonostube.player");
            notificationBuilder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(
                    getApplicationContext().getString(R.string.sonostube_playback_service));
            notificationBuilder.contentText = NotificationCompatBuilder.limitCharSequenceLength(
                    getApplicationContext().getString(R.string.sonostube_service_note));
            notificationBuilder.notification.icon = R.mipmap.ic_launcher;
            notificationBuilder.notification.when = System.currentTimeMillis();
            notificationBuilder.category = Notification.CATEGORY_SERVICE;
            notificationBuilder.notification.vibrate = new long[]{0};
            notificationBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
            notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            notificationBuilder.notification.sound = null;
            notificationBuilder.notification.audioStreamType = -1;
            notificationBuilder.notification.audioAttributes = AudioAttributesHelper.build(
                    AudioAttributesHelper.setUsage(
                            AudioAttributesHelper.setContentType(AudioAttributesHelper.createBuilder(), 4), 5));
            notificationBuilder.usesChronometer = false;
            notificationBuilder.showChronometer = true;
            notificationBuilder.chronometerCountDown = false;
            notificationBuilder.visibility = Notification.VISIBILITY_SECRET;
            notificationBuilder.contentIntent = contentIntent;

            notification = notificationBuilder.build();

            HttpServer server = new HttpServer();
            server.channels = new ArrayList<>();
            server.dispatcher = new RouteDispatcher(server);
            httpServer = server;
            // Every request path is handed to the same file handler
            TaggedCallback callback = new TaggedCallback(this, (byte)5);
            Route route = new Route();
            route.pattern = Pattern.compile("^/(.*)");
            route.callback = callback;
            synchronized (server.routes) {
                server.routes.add(route);
            }

            HttpServer httpServer = PlayerService.this.httpServer;

            {
                short port = AppGlobals.serverPort;
                TaskScheduler scheduler = TaskScheduler.DEFAULT;
                RouteDispatcher dispatcher = httpServer.dispatcher;
                scheduler.submit((new ServeTask(scheduler, port, dispatcher, new Authenticator((byte)9
                )))
                );
                mediaSession = new MediaSession(getApplicationContext(), "SonosTube");
                mediaSession.setSessionActivity(contentIntent);
                mediaSession.setCallback(new SessionCallback());
                mediaSession.setActive(true);


                ExoPlayer player = VideoPlayer.getPlayer();
                if (player != null) {
                    player.addListener(playerListener);
                }
                updateMediaSession();


                notificationController = new PlayerListener2(getApplicationContext(), this, this, this);
                if (notificationController.smallIcon != R.mipmap.ic_launcher) {
                    notificationController.smallIcon = R.mipmap.ic_launcher;
                    notificationController.update();
                }
                if (mediaSession != null) {
                    MediaSession.Token sessionToken = mediaSession.getSessionToken();
                    if (!Objects.equals(notificationController.sessionToken, sessionToken)) {
                        notificationController.sessionToken = sessionToken;
                        notificationController.update();
                    }
                }
                notificationController.setPlayer(VideoPlayer.getPlayer());

                if (notificationController.showPlayPause) {
                    notificationController.showPlayPause = false;
                    notificationController.update();
                }
                if (notificationController.showPrevious) {
                    notificationController.showPrevious = false;
                    notificationController.update();
                }
                if (notificationController.showNext) {
                    notificationController.showNext = false;
                    notificationController.update();
                }
                if (notificationController.showRewind) {
                    notificationController.showRewind = false;
                    notificationController.update();
                }
                if (notificationController.showSeekBar) {
                    notificationController.showSeekBar = false;
                    notificationController.update();
                }
                if (!notificationController.showFastForward) {
                    notificationController.showFastForward = true;
                    notificationController.update();
                }

                if (notificationController.progressMode != -2) {
                    notificationController.progressMode = -2;
                    notificationController.update();
                }
                if (!notificationController.showTimestamp) {
                    notificationController.showTimestamp = true;
                    notificationController.update();
                }
                int accentColor = getResources().getColor(R.color.red_light, null);
                if (notificationController.accentColor != accentColor) {
                    notificationController.accentColor = accentColor;
                    notificationController.update();
                }
                if (!notificationController.showClose) {
                    notificationController.showClose = true;
                    notificationController.update();
                }
                if (notificationController.showCast) {
                    notificationController.showCast = false;
                    notificationController.update();
                }

                if(notification !=null){

                    startForeground(252,notification);
                }
                }
            }
        }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        stopForeground(1);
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
        HttpServer httpServer = this.httpServer;
        if (httpServer != null) {
            ArrayList channels = httpServer.channels;
            if (channels != null) {
                int size = channels.size();
                int index = 0;

                while (index < size) {
                    ChannelKeyPair cp = (ChannelKeyPair) channels.get(index);
                    index++;
                    CommonUtil.closeQuietly(cp.channel);

                    try {
                        cp.key.cancel();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        this.httpServer = null;
        if (notificationManager != null) {
            notificationManager.cancel(252);
        }
        if (instance == this) instance = null;


    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
