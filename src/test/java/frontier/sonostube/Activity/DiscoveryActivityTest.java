package frontier.sonostube.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;

import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The start: the app starts, the discovery page finds the rooms and opens the main page; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test; each starts as a fresh process would.
        Utils.allControllers.clear();
        Utils.savedIPs = Collections.synchronizedList(new ArrayList<>());
        Utils.mainDevice = null;
        Utils.sonosing = false;
        Utils.ip = null;
        Utils.ipAddressPrefix = null;
        standIns = StandIns.start(true);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        MainActivity.inPictureInPicture = false;
        standIns.close();
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The phone is on a Wi-Fi network with this machine's address; Android would bind the UPnP service. */
    private void onWifi() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(manager).setLinkProperties(network, properties);
        SonosUpnpService service = Robolectric.setupService(SonosUpnpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class), service.onBind(null));
    }

    private static ActivityController<DiscoveryActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(DiscoveryActivity.class, launcher).setup();
    }

    /** Lets the main thread and the page's background work run until the page starts another, or the time is up. */
    private static Intent nextStarted(DiscoveryActivity page, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    @Test
    public void appStartsThenTheRoomsFoundOnTheNetworkOpenTheMainPage() throws Exception {
        // App.onCreate ran: preferences, fonts and the saved port are in place.
        assertNotNull(Utils.sharedPref);
        assertNotNull(Utils.boldPanton);
        assertEquals(1400, Utils.savedPort);
        onWifi();
        DiscoveryActivity page = launch().get();
        assertEquals("127.0.0.1", Utils.ip);
        assertEquals(View.VISIBLE, page.infoText.getVisibility());

        Intent next = nextStarted(page, 15000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals(2, Utils.allControllers.size());
        assertNotNull(Utils.curUUID);
        // The addresses are saved for the next start, and the search let go of the UPnP service.
        assertTrue(Utils.sharedPref.getStringSet(app.getString(R.string.key_saved_ips), null).contains(standIns.sonosHost));
        assertEquals(standIns.sonosPort, Utils.sharedPref.getInt(app.getString(R.string.key_saved_port), 0));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // The main page opens with the rooms known and starts no search of its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(MainActivity.activityVisible);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        main.finish();
    }

    @Test
    public void aSavedAddressIsAskedBeforeTheNetwork() throws Exception {
        onWifi();
        System.setProperty("standin.ssdp", "127.0.0.1:" + closedPort());
        Utils.savedIPs.add(standIns.sonosHost);
        Utils.savedPort = standIns.sonosPort;
        DiscoveryActivity page = launch().get();

        Intent next = nextStarted(page, 5000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, Utils.allControllers.size());
        // No player came through the network search.
        assertNull(Utils.mainDevice);
    }

    @Test
    public void noRoomAnswersThenTheAddressPanelShowsAndChecksWhatIsTyped() throws Exception {
        onWifi();
        System.setProperty("standin.ssdp", "127.0.0.1:" + closedPort());
        Utils.savedIPs.add("127.0.0.1");
        Utils.savedPort = closedPort();
        DiscoveryActivity page = launch().get();

        // The search gives up after its 6 s on the network: the address panel shows with this
        // network's first three parts, and the next try is timed.
        for (long end = System.currentTimeMillis() + 9000; page.pageView == null || page.pageView.getVisibility() != View.VISIBLE; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(View.VISIBLE, page.pageView.getVisibility());
        assertEquals(View.GONE, page.searchView.getVisibility());
        assertEquals("127", page.ip1Input.getText().toString());
        assertEquals("0", page.ip3Input.getText().toString());
        assertEquals(1, page.retryIndex);
        assertFalse(page.searching);

        page.ip1Input.setText("300");
        page.ip4Input.setText("1");
        page.discoverAgain(null);
        assertEquals(app.getString(R.string.sonostube_ip_1st_not_0_255), ShadowToast.getTextOfLatestToast());

        // A typed address where no room answers (Sonos's port 1400 is closed here) is refused too.
        page.ip1Input.setText("127");
        page.discoverAgain(null);
        for (int i = 0; i < 100 && !app.getString(R.string.sonostube_try_ip).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.sonostube_try_ip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void anAddressTypedWhereARoomAnswersOnSonosPortOpensTheMainPage() throws Exception {
        // The rooms listen on Sonos's own ports, where the typed address is asked; the search finds nothing.
        standIns.close();
        System.setProperty("standin.sonos.port", "1400");
        try {
            standIns = StandIns.start(true);
        } catch (BindException e) {
            throw new AssertionError("Sonos's port 1400 (or 1401) cannot be had on this machine: " + e.getMessage());
        } finally {
            System.clearProperty("standin.sonos.port");
        }
        onWifi();
        System.setProperty("standin.ssdp", "127.0.0.1:" + closedPort());
        DiscoveryActivity page = launch().get();
        for (long end = System.currentTimeMillis() + 9000; page.pageView == null || page.pageView.getVisibility() != View.VISIBLE; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        // The panel holds this network's first three parts; the fourth is typed.
        page.ip4Input.setText("1");
        page.discoverAgain(null);
        Intent next = nextStarted(page, 5000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, Utils.allControllers.size());
        assertEquals(1400, Utils.sharedPref.getInt(app.getString(R.string.key_saved_port), 0));
    }

    @Test
    public void withoutWifiTheOfflinePanelShowsUntilWifiComes() throws Exception {
        DiscoveryActivity page = launch().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sonostube_discovery_info_no_wifi), page.infoText.getText().toString());
        assertEquals(View.VISIBLE, page.offlineImage.getVisibility());
        assertFalse(page.searching);

        onWifi();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onAvailable(manager.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sonostube_discovery_info_discovering), page.infoText.getText().toString());
        assertEquals(View.INVISIBLE, page.offlineImage.getVisibility());
        assertTrue(page.searching);
    }

    @Test
    public void theLauncherBringsBackTheMainPageFromPictureInPictureAndElseOnlyCloses() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Utils.activated = true;
        Utils.enabledPIP = true;
        MainActivity main = MainPage.start(standIns);
        YouTubeMedia video = new YouTubeMedia("hL7kP2vQx9A", "youtube#video");
        video.title = "first";
        main.playerUtility.playYouTubeMedia(video);
        assertEquals(View.VISIBLE, main.lPlayer.getVisibility());
        // Home with the player open: the page goes into picture-in-picture, which Android reports back.
        main.onUserLeaveHint();
        assertTrue(main.isInPictureInPictureMode());
        main.onPictureInPictureModeChanged(true, main.getResources().getConfiguration());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the main page started (its permission request)
        }

        // The launcher icon, tapped while the app's task runs: the main page comes to the front.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<DiscoveryActivity> again = Robolectric.buildActivity(DiscoveryActivity.class, launcher);
        shadowOf(again.get()).setIsTaskRoot(false);
        DiscoveryActivity page = again.create().get();
        assertTrue(page.isFinishing());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Out of picture-in-picture, the launcher's copy only closes, and no second search starts.
        main.onPictureInPictureModeChanged(false, main.getResources().getConfiguration());
        again = Robolectric.buildActivity(DiscoveryActivity.class, launcher);
        shadowOf(again.get()).setIsTaskRoot(false);
        page = again.create().get();
        assertTrue(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
