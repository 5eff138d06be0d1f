package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Cast.CustomMediaRouteDialogFactory;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * Casting the video to a TV while the room plays the sound. No Cast device (nor the Cast module of Play services)
 * is here: the session and its remote media client are the test's; the room is the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CastUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private MainActivity main;
    private CastUtility cast;

    @Before
    public void startMainPage() throws Exception {
        standIns = StandIns.start(true);
        Utils.allControllers.clear();
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        for (SonosController room : Utils.allControllers.values())
            if (room.name.equals("Kitchen")) Utils.curUUID = room.uuid;
        main = MainPage.start();
        ShadowToast.reset();
        cast = new CastUtility(main);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() throws Exception {
        Utils.playbackMode = Utils.PlaybackMode.Local;
        MainPage.stop();
        standIns.close();
    }

    @Test
    public void withoutTheCastModuleTheButtonStillLooksForDefaultReceiversAndTheAppSaysCastIsMissing() {
        // Play services' Cast module is not on this machine: the helper says so and leaves the context out.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cast: "));
        assertFalse(cast.dispatchVolume(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        cast.resumeCast();
        cast.pauseCast();

        // The search page's cast item (its menu, made again now that there is a cast helper) finds the TVs that run
        // the default media receiver, with the app's route dialogs.
        main.castUtility = cast;
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.search_toolbar);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.action_cast));
        assertTrue(provider.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)));
        assertTrue(provider.getDialogFactory() instanceof CustomMediaRouteDialogFactory);
    }

    @Test
    public void aStartedSessionPausesTheRoomAndLoadsTheVideoOnTheTv() throws Exception {
        SonosController kitchen = Utils.allControllers.get(Utils.curUUID);
        String stream = standIns.webBase + "/media/cV2bN7xKa4E/18.mp4";
        assertTrue(kitchen.play(stream, "") != null);
        Utils.curYTVideo = new YouTubeMedia("cV2bN7xKa4E", "youtube#video", "Dust Road", "4:23", "10", "Copper Valley Band",
                "The title song", "hd", "760400", "900", standIns.webBase + "/vi/cV2bN7xKa4E/mqdefault.jpg", null);
        Utils.videoStreamUrl = stream;
        main.playerPosition = 12000;

        RemoteMediaClient tv = mock(RemoteMediaClient.class);
        CastSession session = mock(CastSession.class);
        when(session.getRemoteMediaClient()).thenReturn(tv);
        CastDevice device = mock(CastDevice.class);
        when(device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)).thenReturn(true);
        when(session.getCastDevice()).thenReturn(device);

        cast.onSessionStarted(session, "session-1");
        ShadowLooper.idleMainLooper();
        assertEquals(Utils.PlaybackMode.Cast, Utils.playbackMode);
        ArgumentCaptor<MediaInfo> media = ArgumentCaptor.forClass(MediaInfo.class);
        ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
        // The room is paused and the video loaded from the connection's own thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && mockingDetails(tv).getInvocations()
                .stream().noneMatch(call -> call.getMethod().getName().equals("load")); Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        verify(tv).load(media.capture(), options.capture());
        assertEquals(stream, media.getValue().getContentId());
        assertEquals("video/mp4", media.getValue().getContentType());
        assertEquals(263000, media.getValue().getStreamDuration());
        assertTrue(options.getValue().getAutoplay());
        assertEquals(12000, options.getValue().getPlayPosition());
        assertEquals("PAUSED", kitchen.getPlaybackStatus());

        // The TV shows the picture only: its sound goes off with each new item.
        cast.onMetadataUpdated();
        verify(tv).setStreamMute(true);

        // The session ends: the TV stops and the phone's player is back.
        cast.onSessionEnded(session, 0);
        ShadowLooper.idleMainLooper();
        verify(tv).stop();
        assertEquals(Utils.PlaybackMode.Local, Utils.playbackMode);

        // A speaker that has no screen: the app says it casts only to video devices.
        when(device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)).thenReturn(false);
        cast.onSessionStarted(session, "session-2");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sonostube_only_support_video_cast),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
