/*
 * Runs the settings page of a MainActivity built against StandIns, with the Sonos rooms loaded as
 * the discovery page would leave them. setUp resets the shared Utils and Dropbox sign-in state and
 * reads the group topology. It then grants the permissions and features the page checks, binds
 * SonosUpnpService, builds the activity, loads the rooms and switches to the settings tab. The
 * tests tap buttons and switches, answer MaterialDialog prompts with press, and poll background
 * work with waitFor, which idles the main looper while it waits. The Dropbox tests sign in through
 * the SDK's AuthActivity and check the files by reading them back with the app's own client.
 */
package frontier.sonostube.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.android.AuthActivity;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.HostMap;
import standin.StandIns;

/**
 * The settings page, on the main page with the stand-in speaker's rooms: rediscovering and discovering the Sonos
 * system, the sleep timer with its volume fade, the switches, reset, clearing the player cache, and the library's upload
 * to and download from Dropbox (the web stand-in's sign-in page and files).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The application whose package manager, permissions and resources the tests set and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    /**
     * Kept to drive the activity's lifecycle: pause and resume around the sign-in, userLeaving for
     * picture in picture, and destroy in tearDown.
     */
    private ActivityController<MainActivity> page;
    private MainActivity main;
    /**
     * The controller found under Utils.curUUID once the rooms are loaded.
     */
    private SonosController room;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(true);
        // A fresh process: no Dropbox client or sign-in result yet.
        Utils.dropboxClient = null;
        // A static field, so without this it would keep the result of an earlier test's sign-in.
        AuthActivity.result = null;
        // The rooms as the discovery page leaves them: topology, addresses, volumes and EQ read.
        Utils.savedIPs = Collections.synchronizedList(new ArrayList<>());
        // Cleared here; room is read under the value curUUID has after loadRooms.
        Utils.curUUID = null;
        // A separate controller on the StandIns speaker must read the topology before the page
        // starts.
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        // Reported as supported so the picture-in-picture switch is shown and can take effect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Calls permission granted at an earlier start: the start asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Binding SonosUpnpService returns the binder of a service that Robolectric set up, so the
        // page gets a working binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        // setup() takes the activity through create, start and resume.
        page = Robolectric.buildActivity(MainActivity.class).setup();
        main = page.get();
        // Loads the rooms of the StandIns speaker into Utils.allControllers.
        assertTrue(new SonosRegistryListener(main).loadRooms(standIns.sonosHost, standIns.sonosPort));
        room = Utils.allControllers.get(Utils.curUUID);
        main.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        // Idled so the tab switch has replaced the fragment before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closed with the windows still open over it, as the other main-page tests close theirs.
        if (!main.isDestroyed()) page.pause().stop().destroy();
        MainPage.stop();
        standIns.close();
        // The language chosen at a start stays in Utils; the next test's start is a fresh one.
        Utils.langCode = "en";
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms, running main-looper tasks for 20 ms each round, until the condition
        // holds or millis pass. On timeout it returns quietly, so callers assert the condition
        // afterwards.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private MaterialDialog click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the latest dialog shown, cast to MaterialDialog; if the click opened none, an
        // earlier dialog can be returned.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        // Idled so the dialog's callback has run before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    private void playOnTheRoom() throws InterruptedException {
        // The room is given an audio URL on the StandIns web server; a null result fails the test.
        assertNotNull(room.play(standIns.webBase + "/media/hL7kP2vQx9A/140.m4a", ""));
        // Playback starts in the background, so the state is polled for up to 10 s and then
        // asserted.
        waitFor(() -> room.getPlaybackStatus().equals("PLAYING"), 10000);
        assertEquals("PLAYING", room.getPlaybackStatus());
    }

    @Test
    public void rediscoverPausesTheRoomForgetsTheAddressesAndOpensTheDiscoveryPage() throws Exception {
        playOnTheRoom();
        // Playing on the room left its address in savedIPs.
        assertFalse(Utils.savedIPs.isEmpty());

        // Cancel leaves everything as it was.
        MaterialDialog dialog = click(R.id.rediscover_sonos_system_button);
        // The prompt is the button's label followed by a question mark.
        assertEquals(app.getString(R.string.sonostube_rediscover_sonos_system) + "?", dialog.getContentView().getText().toString());
        press(dialog, DialogAction.NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancel starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(Utils.savedIPs.isEmpty());

        press(click(R.id.rediscover_sonos_system_button), DialogAction.POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Confirming opens the discovery page.
        assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Utils.savedIPs.isEmpty());
        // The saved addresses and port are removed from shared preferences as well as from memory.
        assertNull(Utils.sharedPref.getStringSet(app.getString(R.string.key_saved_ips), null));
        assertFalse(Utils.sharedPref.contains(app.getString(R.string.key_saved_port)));
        // The room is paused in the background, so its state is polled.
        waitFor(() -> room.getPlaybackStatus().equals("PAUSED"), 5000);
        assertEquals("PAUSED", room.getPlaybackStatus());
    }

    @Test
    public void discoverMySonosSearchesTheNetworkAgainUntilASystemAnswers() throws Exception {
        // Both are cleared so that only the new search can set them again.
        Utils.mainDevice = null;
        Utils.allControllers.clear();
        main.findViewById(R.id.discover_my_sonos_button).performClick();
        ShadowLooper.idleMainLooper();
        RediscoveryFragment searching = (RediscoveryFragment) main.getSupportFragmentManager().findFragmentByTag("Rediscover_Sonos_Fragment");
        assertNotNull(searching);
        // A dialog shows while the network is searched.
        assertTrue(searching.getDialog().isShowing());

        waitFor(() -> app.getString(R.string.sonostube_sonos_system_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(app.getString(R.string.sonostube_sonos_system_updated), ShadowToast.getTextOfLatestToast());
        assertNotNull(Utils.mainDevice);
        // Both rooms of the StandIns speaker are found again.
        assertEquals(2, Utils.allControllers.size());
        // The searching dialog is dismissed once a system answers.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Rediscover_Sonos_Fragment"));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not at its superclasses; a missing
        // name throws.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast: the caller's target type decides T, and a wrong type fails where the
        // value is used.
        return (T) field.get(owner);
    }

    @Test
    public void theSleepTimerFadesTheVolumeEachMinuteThenStopsTheRoom() throws Exception {
        playOnTheRoom();
        // The volume is set both on the room and in Utils.volumes, from which the fade steps down.
        assertTrue(room.setVolume(30) != null);
        Utils.volumes.put(room.uuid, 30);
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Switch fade = main.findViewById(R.id.sleep_timer_decrease_volume);
        fade.performClick();
        // The fade switch is kept in Utils and in shared preferences.
        assertTrue(Utils.enabledDevolume);
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_volume_decrease), false));

        // 15 minutes; the first step from off asks, and Cancel turns the timer off again.
        NumberPicker picker = main.findViewById(R.id.sleep_timer_time);
        // Value 1 is 15 minutes; setValue does not call the change listener, so the test calls it
        // itself with old 0 and new 1.
        picker.setValue(1);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        ShadowLooper.idleMainLooper();
        // Cancel on the first step from off returns the picker to 0 and leaves no timer.
        press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.NEGATIVE);
        assertEquals(0, picker.getValue());
        // tUpdate is the page's private timer; null means none is scheduled.
        assertNull(field(settings, "tUpdate"));

        picker.setValue(1);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sonostube_set_sleep), dialog.getContentView().getText().toString());
        press(dialog, DialogAction.POSITIVE);
        assertNotNull(field(settings, "tUpdate"));
        // Fade per minute: a volume of 30 over 15 minutes gives 2.0.
        assertEquals(2.0, Utils.devolumePerMin, 1e-9);
        // The page built again meanwhile (dark mode turned off) shows the running timer.
        main.findViewById(R.id.dark_mode).performClick();
        // Turning dark mode off rebuilds the page, so the picker is looked up again.
        ShadowLooper.idleMainLooper();
        picker = main.findViewById(R.id.sleep_timer_time);
        // The rebuilt picker still shows 15 minutes while the timer runs.
        assertEquals(1, picker.getValue());

        // The timer's minutes, ticked here: 30 over 15 minutes is 2 less each minute.
        for (int minute = 1; minute < 15; minute++) {
            // Minute 1 expects 28 and minute 14 expects 2, as each tick takes 2 off.
            final int expected = 30 - 2 * minute;
            ((TimerTask) field(settings, "ttUpdate")).run();
            // The tick sets the volume in the background, so Utils.volumes is polled before the
            // room itself is read.
            waitFor(() -> Integer.valueOf(expected).equals(Utils.volumes.get(room.uuid)), 5000);
            assertEquals(expected, room.getVolume());
        }
        // After 14 ticks the room still plays at volume 2.
        assertEquals("PLAYING", room.getPlaybackStatus());
        ((TimerTask) field(settings, "ttUpdate")).run();
        // The 15th tick stops the room instead of lowering the volume.
        waitFor(() -> room.getPlaybackStatus().equals("STOPPED"), 5000);
        assertEquals("STOPPED", room.getPlaybackStatus());
        // The picker, now the rebuilt one, is back at 0 and the timer is gone.
        assertEquals(0, picker.getValue());
        assertNull(field(settings, "tUpdate"));
    }

    @Test
    public void theSwitchesAreStoredAndTakeEffect() {
        // Picture in picture: off, leaving the app with the player open stays on the page; on, the player goes to a
        // small window.
        Switch pip = main.findViewById(R.id.enable_pip);
        // Shown because setUp reported the feature, and on by default.
        assertEquals(View.VISIBLE, pip.getVisibility());
        assertTrue(pip.isChecked());
        pip.performClick();
        assertFalse(Utils.enabledPIP);
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_pip), true));
        // The player is made visible, as when it is open, before the user leaves the app.
        main.lPlayer.setVisibility(View.VISIBLE);
        page.userLeaving();
        // With the switch off, leaving does not enter picture in picture.
        assertFalse(main.isInPictureInPictureMode());
        pip.performClick();
        page.userLeaving();
        assertTrue(main.isInPictureInPictureMode());

        Switch call = main.findViewById(R.id.pause_call);
        call.performClick();
        // pause_call starts off, so one click turns it on.
        assertTrue(Utils.pauseWhenCall);
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_pause_call), false));

        // Advanced sync is stored, and the next start reads it back.
        ((Switch) main.findViewById(R.id.advanced_sync)).performClick();
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_advanced_sync), false));
        // The in-memory flag is cleared, and the application's onCreate reads the stored true
        // back.
        Utils.enabledAdvancedSync = false;
        app.onCreate();
        assertTrue(Utils.enabledAdvancedSync);

        // Dark mode (on at the first start) off: the light theme's colours, and the page is built again.
        assertTrue(Utils.darkMode);
        Switch dark = main.findViewById(R.id.dark_mode);
        dark.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Utils.darkMode);
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_dark_mode), true));
        // The bottom bar takes the light background colour.
        assertEquals(Color.rgb(240, 240, 240), ((ColorDrawable) main.vBottomNav.getBackground()).getColor());
        assertFalse(((Switch) main.findViewById(R.id.dark_mode)).isChecked());
        // The page was rebuilt: the switch found now is another view, and it is unchecked.
        assertTrue(main.findViewById(R.id.dark_mode) != dark);
        main.findViewById(R.id.dark_mode).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.darkMode);
        // Back on, the dark background colour returns.
        assertEquals(Color.rgb(22, 22, 22), ((ColorDrawable) main.vBottomNav.getBackground()).getColor());
    }

    @Test
    public void resetPutsEverySettingBackAndForgetsTheDropboxToken() {
        // A token stored as after a sign-in; the reset must remove it.
        Utils.sharedPref.edit().putString(app.getString(R.string.key_dropbox_token), "a-token").apply();
        // One click on each switch flips it from its start value: PiP and dark mode go off, and
        // the other three go on.
        for (int id : new int[] {R.id.enable_pip, R.id.pause_call, R.id.advanced_sync, R.id.sleep_timer_decrease_volume, R.id.dark_mode})
            main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Values with no switch clicked here are set directly.
        Utils.videoDelay = 1.5f;
        Utils.autoplay = false;
        // Confirms the five flips before the reset.
        assertTrue(Utils.pauseWhenCall && Utils.enabledAdvancedSync && Utils.enabledDevolume && !Utils.enabledPIP && !Utils.darkMode);

        MaterialDialog dialog = click(R.id.reset_sonostube_button);
        assertEquals(app.getString(R.string.sonostube_reset_sonostube) + "?", dialog.getContentView().getText().toString());
        // Confirming the reset restores the defaults checked below, both in Utils and in shared
        // preferences.
        press(dialog, DialogAction.POSITIVE);
        ShadowLooper.idleMainLooper();
        // After the reset, PiP and autoplay are on; pause on call, advanced sync, fade, dark mode
        // and disableAlarm are off.
        assertTrue(Utils.enabledPIP && Utils.autoplay);
        assertFalse(Utils.pauseWhenCall || Utils.enabledAdvancedSync || Utils.enabledDevolume || Utils.darkMode || Utils.disableAlarm);
        assertEquals(0f, Utils.videoDelay, 0f);
        // The preferred media type is auto and englishUI is 0.
        assertEquals("auto", Utils.preferredMediaType);
        assertEquals(0, Utils.englishUI);
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_pip), false));
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_pause_call), true));
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_advanced_sync), true));
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_enable_volume_decrease), true));
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_dark_mode), true));
        // Read with a default of 1, so only a stored 0 passes.
        assertEquals(0f, Utils.sharedPref.getFloat(app.getString(R.string.key_video_delay), 1f), 0f);
        // The Dropbox token is removed and the static sign-in result is cleared.
        assertFalse(Utils.sharedPref.contains(app.getString(R.string.key_dropbox_token)));
        assertNull(AuthActivity.result);
        // The page shows the defaults.
        assertTrue(((Switch) main.findViewById(R.id.enable_pip)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.pause_call)).isChecked());
        // The delay is shown with one decimal followed by an s.
        assertEquals("0.0s", ((TextView) main.findViewById(R.id.video_delay_number)).getText().toString());
    }

    @Test
    public void clearingThePlayerCacheEmptiesItsFolderOnlyWhenConfirmed() throws Exception {
        File tmp = new File(main.getFilesDir(), "tmp");
        // mkdirs returning true shows that the folder did not exist before.
        assertTrue(tmp.mkdirs());
        for (String name : new String[] {"hL7kP2vQx9A.mp4", "hL7kP2vQx9A.mp3"})
            assertTrue(new File(tmp, name).createNewFile());

        MaterialDialog dialog = click(R.id.reset_storage_media_player_button);
        assertEquals(app.getString(R.string.sonostube_clear_player_cache) + "?", dialog.getContentView().getText().toString());
        press(dialog, DialogAction.NEGATIVE);
        // Cancel leaves both files.
        assertEquals(2, tmp.listFiles().length);

        press(click(R.id.reset_storage_media_player_button), DialogAction.POSITIVE);
        // Confirming deletes the folder's files; the folder itself remains, since listFiles can
        // still be read.
        assertEquals(0, tmp.listFiles().length);
    }

    /**
     * Names and exact JSON contents of the three library files; the Dropbox tests compare bytes
     * against these strings.
     */
    private static final String[][] LIBRARY = {
            {"SonosTubePlaylists", "[{\"name\":\"Evening\",\"video_ids\":[\"bH6tJ2yHh8J\",\"hL7kP2vQx9A\"]}]"},
            {"SonosTubeSubscriptions", "[{\"channel_id\":\"UCz7Lr2fP0uQe9aWm4gTt1Kb\",\"title\":\"Copper Valley Band\",\"image_url\":\"https://yt3.ggpht.com/cvb\"}]"},
            {"FavPlaylists", "[{\"playlist_id\":\"PLd5Nn6yXx3kLateNightJazz000000\",\"title\":\"Late Night Jazz\",\"image_url\":\"https://i.ytimg.com/vi/bH6tJ2yHh8J/hqdefault.jpg\"}]"}};

    private static File libraryFile(String name) {
        // The files sit in the SonosTube folder on external storage; an empty name gives the
        // folder itself.
        return new File(Environment.getExternalStorageDirectory(), "SonosTube/" + name);
    }

    /** The library as an earlier start left it (storage allowed): a playlist, a subscription, a favourite playlist; the library page reads it. */
    private void storedLibrary() throws Exception {
        // Creates the SonosTube folder before the files are written.
        libraryFile("").mkdirs();
        for (String[] file : LIBRARY)
            Files.writeString(libraryFile(file[0]).toPath(), file[1]);
        // Granted so the library page may read the files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Read by none yet, as in a fresh process (an earlier test's lists would shrink under the
        // library page's layout while the files load).
        Utils.stPlaylists.clear();
        Utils.stSubscriptions.clear();
        Utils.fPlaylists.clear();
        // Setting the loaded flags to false makes the library page read the files again.
        Utils.bLoadedSonosTubePlaylists = Utils.bLoadedSonosTubeSubscriptions = Utils.bLoadedFavoritePlaylists = false;
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        // Waits for all three files to be read.
        waitFor(() -> Utils.bLoadedSonosTubePlaylists && Utils.bLoadedSonosTubeSubscriptions && Utils.bLoadedFavoritePlaylists, 5000);
        assertEquals(List.of("Evening"), titles(main.findViewById(R.id.sonostube_playlists)));
        // The subscription and the favourite playlist are keyed by their ids.
        assertTrue(Utils.stSubscriptions.containsKey("UCz7Lr2fP0uQe9aWm4gTt1Kb") && Utils.fPlaylists.containsKey("PLd5Nn6yXx3kLateNightJazz000000"));
    }

    private static List<String> titles(RecyclerView playlists) {
        List<String> titles = new ArrayList<>();
        // One title per adapter item, in order; an empty adapter gives an empty list.
        for (int i = 0; i < playlists.getAdapter().getItemCount(); i++)
            titles.add(((TextView) MainPage.row(playlists, i).itemView.findViewById(R.id.sonostube_playlist_item_title)).getText().toString());
        return titles;
    }

    /**
     * The Dropbox SDK's sign-in as the phone runs it: its AuthActivity opens the sign-in page in the browser, the web
     * stand-in answers it as a user who allows the app, and the browser hands the redirect back to the activity.
     */
    private void signIn() throws Exception {
        // The Dropbox action started the SDK's AuthActivity instead of going on at once.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        // Paused as when another activity covers it, and resumed once the sign-in ends.
        page.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started).setup();
        // AuthActivity passes the sign-in address on to the browser as the intent's data.
        String signInPage = shadowOf(auth.get()).getNextStartedActivity().getDataString();
        assertTrue(signInPage, signInPage.startsWith("https://www.dropbox.com/1/connect?"));
        HttpURLConnection browser = (HttpURLConnection) new URL(HostMap.map(signInPage)).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the 302 and its Location header can be read.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        // The Location goes back to AuthActivity as the browser's view intent, delivered between a
        // pause and a resume.
        auth.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))).resume();
        // AuthActivity finishes once it has read the result.
        assertTrue(auth.get().isFinishing());
        auth.pause().stop().destroy();
        page.resume();
        // On resume, the page goes on with the action that asked for the sign-in; the tests then
        // find its prompt.
        ShadowLooper.idleMainLooper();
    }

    /** The file as the app's Dropbox client reads it back, or null. */
    private static byte[] inDropbox(String name) {
        // try-with-resources closes the download after reading.
        try (DbxDownloader<?> download = Utils.dropboxClient.files().download("/" + name)) {
            return download.getInputStream().readAllBytes();
        } catch (Exception e) {
            // Any failure, such as a file that is not found, gives null.
            return null;
        }
    }

    @Test
    public void theLibraryIsUploadedToDropboxAfterTheSignInAndDownloadedBack() throws Exception {
        storedLibrary();
        main.backToSettings();
        ShadowLooper.idleMainLooper();

        // No token yet: the upload signs in first, then asks.
        main.findViewById(R.id.push_data_button).performClick();
        signIn();
        // The sign-in stored a token in shared preferences.
        assertNotNull(Utils.sharedPref.getString(app.getString(R.string.key_dropbox_token), null));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sonostube_dropbox_push_confirm), dialog.getContentView().getText().toString());
        press(dialog, DialogAction.POSITIVE);
        // The toast comes as soon as the upload is confirmed; the files are checked as they
        // arrive.
        assertEquals(app.getString(R.string.sonostube_dropbox_pushed), ShadowToast.getTextOfLatestToast());
        // Each file in Dropbox must match its LIBRARY content byte for byte, as UTF-8.
        BooleanSupplier uploaded = () -> Arrays.stream(LIBRARY).allMatch(f -> Arrays.equals(f[1].getBytes(StandardCharsets.UTF_8), inDropbox(f[0])));
        waitFor(uploaded, 10000);
        assertTrue(uploaded.getAsBoolean());

        // The playlist is deleted from the library.
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        RecyclerView playlists = main.findViewById(R.id.sonostube_playlists);
        // Edit mode shows the rows' delete buttons; the second click turns it off again.
        main.findViewById(R.id.toolbar_edit).performClick();
        MainPage.row(playlists, 0).itemView.findViewById(R.id.sonostube_playlist_item_delete).performClick();
        ShadowLooper.idleMainLooper();
        // The delete asks first.
        MainPage.confirm();
        main.findViewById(R.id.toolbar_edit).performClick();
        assertEquals(List.of(), titles(playlists));
        // Deleting the last playlist removes its file.
        assertFalse(libraryFile("SonosTubePlaylists").exists());

        // The download, with the token stored, asks at once and brings the library back.
        main.backToSettings();
        ShadowLooper.idleMainLooper();
        dialog = click(R.id.pull_data_button);
        // With the token stored, no sign-in activity starts and the prompt shows at once.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.sonostube_dropbox_pull_confirm), dialog.getContentView().getText().toString());
        press(dialog, DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.sonostube_dropbox_pulled), ShadowToast.getTextOfLatestToast());
        // The download fills Utils.stPlaylists in the background.
        waitFor(() -> Utils.stPlaylists.containsKey("Evening"), 10000);
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Evening"), titles(main.findViewById(R.id.sonostube_playlists)));
        // The file is written back with exactly the uploaded content.
        assertEquals(LIBRARY[0][1], Files.readString(libraryFile("SonosTubePlaylists").toPath()));
    }

    @Test
    public void aDownloadBeforeAnyUploadFindsNothingAndLeavesTheLibraryAsItWas() throws Exception {
        storedLibrary();
        main.backToSettings();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.pull_data_button).performClick();
        // No token is stored in this test, so the download also signs in first.
        signIn();
        press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        // The app tells it as done; Dropbox answers each file with not found, which the app then shows.
        assertEquals(app.getString(R.string.sonostube_dropbox_pulled), ShadowToast.getTextOfLatestToast());
        // Nothing was uploaded, so Dropbox holds no such file.
        assertNull(inDropbox("SonosTubePlaylists"));
        // True once any local file differs from its LIBRARY content or cannot be read.
        BooleanSupplier changed = () -> Arrays.stream(LIBRARY).anyMatch(f -> {
            try {
                return !Files.readString(libraryFile(f[0]).toPath()).equals(f[1]);
            } catch (IOException e) {
                return true;
            }
        });
        // The three downloads end well within this time.
        waitFor(changed, 3000);
        // The wait must end by timeout, meaning no file changed.
        assertFalse(changed.getAsBoolean());
        ShadowLooper.idleMainLooper();
        // The failure reaches the user as a toast naming Dropbox's not_found error.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not_found"));
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Evening"), titles(main.findViewById(R.id.sonostube_playlists)));
        // The library lists and maps are as storedLibrary left them.
        assertTrue(Utils.stSubscriptions.containsKey("UCz7Lr2fP0uQe9aWm4gTt1Kb") && Utils.fPlaylists.containsKey("PLd5Nn6yXx3kLateNightJazz000000"));
    }

    @Test
    public void onAPhoneInAnotherLanguageTheEnglishSwitchChangesTheLanguage() {
        // With English as the language, the English switch is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.english_ui).getVisibility());
        // A phone set to German: the next start chooses German.
        Locale.setDefault(Locale.GERMAN);
        // onCreate reads the locale again: German sets langCode to de and englishUI to 1.
        app.onCreate();
        assertEquals("de", Utils.langCode);
        assertEquals(1, Utils.englishUI);
        // A new activity is built so that it takes the new language.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.backToSettings();
        ShadowLooper.idleMainLooper();
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        Switch english = main.findViewById(R.id.english_ui);
        assertEquals(View.VISIBLE, english.getVisibility());
        // Visible, and off while the phone's language is used.
        assertFalse(english.isChecked());

        english.performClick();
        ShadowLooper.idleMainLooper();
        // Turning it on stores 0 and switches the resources to English.
        assertEquals(0, Utils.englishUI);
        assertEquals(0, Utils.sharedPref.getInt(app.getString(R.string.key_english_ui), -1));
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        Switch rebuilt = main.findViewById(R.id.english_ui);
        // The page is rebuilt: the switch is a new view, now checked.
        assertTrue(rebuilt != english && rebuilt.isChecked());
        rebuilt.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Utils.englishUI);
        // Turning it off again gives 1 and German resources.
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
    }
}
