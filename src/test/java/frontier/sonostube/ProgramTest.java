/*
 * Checks what MainPage.start and Program.readConfig leave in Utils' static fields once they have
 * read the app configuration. These are the keys, parser URLs, rate method, latest version and
 * notice. The tests also check the newer-version offer and the two first-run prompts. Each test
 * starts from MainPage.reset() and ends with MainPage.stop(), and most run inside a StandIns block
 * closed by try-with-resources. standInsWith can rewrite the catalogue and config it serves.
 * Dialogs are found through ShadowDialog by their content text: dialogSaying returns the first
 * showing match, and prompt returns the latest match of any state. until polls a condition up to
 * the given number of milliseconds and returns whether it held.
 */
package frontier.sonostube;

import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/**
 * The app configuration read at the start (keys, parsers, notice, rating), the newer-version offer, and the first-run
 * prompts of the main page (let the app run in the background, allow its notifications).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notice text the tests look for; an upper-case copy later checks that a repeated notice
     * is matched regardless of case.
     */
    private static final String NOTICE = "Stand-in servers: the catalogue holds a dozen videos.";

    @Before
    public void setUp() {
        // Utils keeps its settings in static fields that outlive a single test, so each test
        // begins from a reset.
        MainPage.reset();
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    /** The dialog shown with this text, or null. */
    private static MaterialDialog dialogSaying(String text) {
        // Only dialogs still showing count, so a dismissed notice is no longer found; this is what
        // the second half of the first test relies on.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                TextView content = ((MaterialDialog) dialog).getContentView();
                if (content != null && content.getText().toString().contains(text)) return (MaterialDialog) dialog;
            }
        return null;
    }

    @Test
    public void theConfigurationIsReadAtTheStartAndItsNoticeShownOnce() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity activity = MainPage.start();
            assertTrue(until(() -> dialogSaying(NOTICE) != null, 10000));
            // Either key may be picked, so the assertion accepts both.
            assertTrue(Arrays.asList("standin-key-1", "standin-key-2").contains(Utils.apiKey));
            assertEquals(3, Utils.maxKeyTries);
            assertEquals(Utils.RateMethod.Standard, Utils.rateMethod);
            assertEquals("https://parser-google.example/parse", Utils.parserURLGoogle);
            assertEquals("https://parser-amazon.example/parse", Utils.parserURLAmazon);
            assertEquals("google", Utils.firstChoiceParser);
            assertFalse(Utils.bLocalParser);
            // The version the config names is this one: no update is offered.
            assertEquals("3.1.3", Utils.latestVersion);
            assertEquals(NOTICE, Utils.sharedPref.getString(activity.getString(R.string.key_notice), null));
            // The negative button closes the notice before the simulated second start.
            dialogSaying(NOTICE).getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();

            // The next start of the app reads the notice it showed, and the notice is not shown again.
            Utils.initialized = false;
            Utils.currentNotice = "";
            Utils.previousNotice = Utils.sharedPref.getString(activity.getString(R.string.key_notice), "");
            MainPage.start();
            // Four API keys mark the config as read again. The half-second sleep gives a notice
            // dialog time to appear if one were going to.
            assertTrue(until(() -> Utils.apiKeys.size() == 4, 10000));
            Thread.sleep(500);
            assertEquals(null, dialogSaying(NOTICE));
        }
    }

    @Test
    public void aNewerVersionNamedByTheConfigurationOffersTheUpdate() throws Exception {
        // The catalogue passes through unchanged. The config's latest_version is replaced by exact
        // text, so any change in spacing would leave 3.1.3, and the wait would time out.
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> config.replace("\"latest_version\": \"3.1.3\"", "\"latest_version\": \"3.2.0\""))) {
            MainActivity activity = MainPage.start();
            assertTrue(until(() -> dialogSaying("3.2.0") != null, 15000));
            // The positive button is expected to open the store page for this app's package.
            dialogSaying("3.2.0").getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertNotNull(store);
            assertEquals("market://details?id=frontier.sonostube", store.getDataString());
        }
    }

    @Test
    public void aNoticeOrParserForOlderVersionsIsLeftOutAndTheRateMethodIsTaken() throws Exception {
        // The notice is capped at 3.1.2 and the parser at 3.0, both below 3.1.3, the version this
        // app reports as current. So the notice is dropped, and the parser URL is kept but not
        // switched on.
        String old = "{\"latest_version\": \"3.1.3\", \"notice\": {\"max_version\": \"3.1.2\", \"message\": \"For old versions\"},"
                + " \"rate_method\": \"push\", \"parser\": {\"max_version\": \"3.0\", \"source_us_google\": [\"https://parser-google.example/old\"]},"
                + " \"yt_keys\": [\"standin-key-1\"]}";
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> old)) {
            // Set to true first, so the test shows the config leaves it on rather than it merely
            // defaulting that way.
            Utils.bLocalParser = true;
            // Called with null and no activity, so no dialog is involved; only the Utils fields
            // are checked.
            Program.readConfig(null);
            assertEquals("", Utils.currentNotice);
            assertEquals(Utils.RateMethod.Push, Utils.rateMethod);
            // The remote parser is known but not used: the config says it is for older versions.
            assertEquals("https://parser-google.example/old", Utils.parserURLGoogle);
            assertTrue(Utils.bLocalParser);
            assertEquals("standin-key-1", Utils.apiKey);
        }
        // The notice's max_version equals the current version, so only its sameness to
        // previousNotice can keep it out.
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> "{\"rate_method\": \"no\", \"notice\": {\"max_version\": \"3.1.3\", \"message\": \"" + NOTICE.toUpperCase() + "\"}}")) {
            Utils.previousNotice = NOTICE;
            Program.readConfig(null);
            assertEquals(Utils.RateMethod.No, Utils.rateMethod);
            // The same notice again (in any case) is not shown twice.
            assertEquals("", Utils.currentNotice);
        }
    }

    /** The latest dialog with this text (the app configuration's notice may come in between). */
    private static MaterialDialog prompt(String text) {
        // Unlike dialogSaying, this keeps the last match whether or not it is still showing, and
        // it compares the whole text with equals. Comparing object identity then tells a newly
        // shown prompt from an earlier one.
        MaterialDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView() != null
                    && ((MaterialDialog) dialog).getContentView().getText().toString().equals(text))
                found = (MaterialDialog) dialog;
        return found;
    }

    @Test
    public void thePromptsShowUntilNotWantedAgain() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // A phone with a vendor's background-apps screen, and the app's notifications off.
            ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            // Registering this component makes the background-apps screen resolvable, which is
            // what leads to the first prompt.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
            // Notifications turned off are what lead to the second prompt.
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            String background = app.getString(R.string.sonostube_enable_protected_app);
            String notifications = app.getString(R.string.sonostube_enable_notification, app.getString(R.string.sonostube_playback_service));

            MainActivity main = MainPage.start();
            // Idling runs the posted work that shows the prompts.
            ShadowLooper.idleMainLooper();
            MaterialDialog first = prompt(background);
            assertTrue(first.isShowing());
            first.getActionButton(DialogAction.POSITIVE).performClick();
            // The positive button opens the registered screen; the negative button then closes the
            // prompt, and the notification prompt follows.
            assertEquals(vendor, shadowOf(main).getNextStartedActivity().getComponent());
            first.getActionButton(DialogAction.NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            MaterialDialog second = prompt(notifications);
            assertTrue(second.isShowing());
            second.getActionButton(DialogAction.POSITIVE).performClick();
            Intent settings = shadowOf(main).getNextStartedActivity();
            // The notification prompt opens this app's notification settings, naming the package
            // in the extra.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
            assertEquals("frontier.sonostube", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            second.getActionButton(DialogAction.NEGATIVE).performClick();

            // Closed, they come back at the next start; "don't show again" is kept.
            MainPage.start();
            ShadowLooper.idleMainLooper();
            // A new dialog object shows that the prompt, once closed, was shown again at this
            // start.
            assertNotSame(first, prompt(background));
            // The neutral button is "don't show again": it stores the skip flag checked below.
            prompt(background).getActionButton(DialogAction.NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_app_check), false));
            assertNotSame(second, prompt(notifications));
            prompt(notifications).getActionButton(DialogAction.NEUTRAL).performClick();
            assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_notification_check), false));
            // The latest dialogs are noted before one more start, so that assertSame proves
            // neither prompt was shown again.
            first = prompt(background);
            second = prompt(notifications);
            MainPage.start();
            ShadowLooper.idleMainLooper();
            assertSame(first, prompt(background));
            assertSame(second, prompt(notifications));
        }
    }

    @Test
    public void withoutAVendorScreenAndWithNotificationsOnNothingIsAsked() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainPage.start();
            ShadowLooper.idleMainLooper();
            // No vendor screen on this phone: the check is not made again, and notifications are on.
            assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_app_check), false));
            assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_notification_check), false));
            assertNull(prompt(app.getString(R.string.sonostube_enable_protected_app)));
            assertNull(prompt(app.getString(R.string.sonostube_enable_notification, app.getString(R.string.sonostube_playback_service))));
        }
    }
}
