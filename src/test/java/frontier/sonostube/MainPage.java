package frontier.sonostube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosUpnpService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** Test helper: the main page started as the program starts it, against the stand-ins. */
public final class MainPage {

    private static ServiceController<PlayerService> service;
    /** The main pages this test started, which stop() closes. */
    private static final List<ActivityController<MainActivity>> pages = new ArrayList<>();

    private MainPage() {}

    /** Static state outlives a test; each test starts as a fresh process would. */
    public static void reset() {
        Utils.initialized = false;
        Utils.searchHistory.clear();
        Utils.searchQ = null;
        Utils.userQueried = false;
        Utils.allControllers.clear();
        Utils.curUUID = null;
        Utils.mainDevice = null;
        Utils.sonosing = false;
        Utils.apiKey = null;
        Utils.apiKeys.clear();
        Utils.apiKeyWeights.clear();
        Utils.currentNotice = "";
        Utils.latestVersion = "0";
        Utils.selTopicId = "trend";
        Utils.activated = false;
        Utils.limitDate = null;
        Utils.autoplay = true;
        Utils.selListMode = null;
        Utils.curYTVideo = Utils.preYTVideo = Utils.nextYTVideo = null;
        Utils.detailList.clear();
        Utils.autoplayHistory.clear();
        Utils.stSubscriptions.clear();
        Utils.fPlaylists.clear();
        Utils.stPlaylists.clear();
        Utils.bLoadedSonosTubeSubscriptions = Utils.bLoadedFavoritePlaylists = Utils.bLoadedSonosTubePlaylists = false;
        // The application's start gave the phone's country; a GeoIP answer replaces it later.
        Utils.ipRegionCode = Utils.regionCode;
        // No results yet: an earlier test's list would pass for this start's chart, and the search
        // page's saved queries would take this test's first query for a later one.
        Utils.searchList.clear();
        Utils.mediaIdSet.clear();
        Utils.pageToken = "";
        try {
            Field queryPages = SearchFragment.class.getDeclaredField("queryPageMap");
            queryPages.setAccessible(true);
            ((Map<?, ?>) queryPages.get(null)).clear();
            for (String position : new String[] {"index", "top"}) {
                Field field = SearchFragment.class.getDeclaredField(position);
                field.setAccessible(true);
                field.setInt(null, -1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the main page; the Sonos search service is bound as Android would bind it. */
    public static MainActivity start() {
        return MainPageDriver.launch().get();
    }

    /** A main page the test starts; stop() closes it. */
    static ActivityController<MainActivity> started(ActivityController<MainActivity> controller) {
        pages.add(controller);
        return controller;
    }

    /** Runs the main looper until the condition holds (the app works on its own threads), at most millis. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The list row at the position, laid out on a tall screen. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the stand-ins on a copy of their data, the catalogue and the app config changed. */
    public static StandIns standInsWith(UnaryOperator<String> catalogue, UnaryOperator<String> config) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        dir.toFile().deleteOnExit();
        Path data = Paths.get("stubs/standin");
        Files.writeString(dir.resolve("catalogue.txt"), catalogue.apply(Files.readString(data.resolve("catalogue.txt"))), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("app_config.json"), config.apply(Files.readString(data.resolve("app_config.json"))), StandardCharsets.UTF_8);
        System.setProperty("standin.dir", dir.toString());
        try {
            return StandIns.start(true);
        } finally {
            System.clearProperty("standin.dir");
            dir.resolve("catalogue.txt").toFile().deleteOnExit();
            dir.resolve("app_config.json").toFile().deleteOnExit();
        }
    }

    /**
     * Android binds the room search's service and gives the player's view its surface; Robolectric
     * does neither by itself.
     */
    public static MainActivity start(ActivityController<MainActivity> controller) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        MainActivity main = started(controller).setup().get();
        main.player.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        return main;
    }

    /**
     * The main page with the stand-in household known, its first room current and this machine's
     * address, as the discovery page leaves them; the search page starts as on a first start.
     */
    public static MainActivity start(StandIns standIns) {
        Utils.savedIPs = Collections.synchronizedList(new ArrayList<>(Collections.singletonList(standIns.sonosHost)));
        Utils.savedPort = standIns.sonosPort;
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        Utils.curUUID = Utils.allSingles.get(0);
        Utils.onAlarms = Utils.allControllers.get(Utils.curUUID).listAlarms();
        Utils.ip = "127.0.0.1";
        Utils.initialized = false;
        Utils.isOpenedPlayer = false;
        Utils.curYTVideo = null;
        Utils.curStorageVideo = null;
        // A fresh process has no local broadcast manager; the one kept from an earlier test would still
        // hand the notification's commands to that test's pages.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Closes the main pages, which lets go of the shared player, and the windows still open over them,
     * and stops the player service that runUntil started, with its server on the phone's port.
     */
    public static void stop() throws InterruptedException {
        List<ActivityController<MainActivity>> open = new ArrayList<>(pages);
        pages.clear();
        for (ActivityController<MainActivity> page : open)
            if (!page.get().isDestroyed()) page.pause().stop().destroy();
        // Android closes a finished activity's windows with it (the player's tips, dialogs); Robolectric
        // removes only the activity's own, and a layout pass of the others would run in the next test's
        // start, before its application exists.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View window : windows.getWindowViews()) windows.removeView(window, true);
        if (service != null) service.destroy();
        service = null;
        // The server lets go of the port on its own thread; the next test's server needs it.
        awaitPort(false);
    }

    /** Waits up to 5 s for the phone's port to be listening (or free); true if it is listening at the end. */
    private static boolean awaitPort(boolean listening) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            boolean open;
            try (Socket ignored = new Socket("127.0.0.1", Utils.Port)) {
                open = true;
            } catch (IOException closed) {
                open = false;
            }
            if (open == listening || System.currentTimeMillis() > end) return open;
        }
    }

    /** Runs the main thread and the page's background work until done holds or the time is up. */
    public static boolean runUntil(long millis, BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Android creates a started service before the main thread's later work; stopped, it goes
            // and lets go of its port.
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null && service != null && stopped.getComponent().getClassName().equals(PlayerService.class.getName())) {
                service.destroy();
                service = null;
                awaitPort(false);
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(PlayerService.class.getName())) {
                // A running service is handed the new start; none runs twice.
                if (service != null) service.withIntent(started).startCommand(0, 1);
                else {
                    // The rooms fetch from the phone's fixed port: another program holding it would answer them instead.
                    if (awaitPort(false)) throw new AssertionError("port " + Utils.Port + " is held by another program");
                    service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
                    awaitPort(true);
                }
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** The room's transport as the speaker reports it: {state, position "h:mm:ss", track URI}. */
    public static String[] room(StandIns standIns, SonosController room) throws Exception {
        String info = soap(standIns, room, "GetTransportInfo") + soap(standIns, room, "GetPositionInfo");
        return new String[] {tag(info, "CurrentTransportState"), tag(info, "RelTime"), tag(info, "TrackURI")};
    }

    private static String soap(StandIns standIns, SonosController room, String action) throws Exception {
        int port = room.name.equals("Living Room") ? standIns.sonosPort : standIns.sonosPort2;
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + room.ip + ":" + port + "/MediaRenderer/AVTransport/Control")
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("SOAPACTION", "urn:schemas-upnp-org:service:AVTransport:1#" + action);
        c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID></u:" + action
                + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }
}
