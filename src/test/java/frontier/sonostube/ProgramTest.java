package frontier.sonostube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Sonos.SonosUpnpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The first-run prompts of the main page: let the app run in the background, allow its notifications. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(true);
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    private MainActivity start() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The latest dialog with this text (the app configuration's notice may come in between). */
    private static MaterialDialog prompt(String text) {
        MaterialDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView().getText().toString().equals(text))
                found = (MaterialDialog) dialog;
        return found;
    }

    @Test
    public void thePromptsShowUntilNotWantedAgain() {
        // A phone with a vendor's background-apps screen, and the app's notifications off.
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String background = app.getString(R.string.sonostube_enable_protected_app);
        String notifications = app.getString(R.string.sonostube_enable_notification, app.getString(R.string.sonostube_playback_service));

        MainActivity main = start();
        MaterialDialog first = prompt(background);
        assertTrue(first.isShowing());
        first.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(vendor, shadowOf(main).getNextStartedActivity().getComponent());
        first.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog second = prompt(notifications);
        assertTrue(second.isShowing());
        second.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("frontier.sonostube", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        second.getActionButton(DialogAction.NEGATIVE).performClick();

        // Closed, they come back at the next start; "don't show again" is kept.
        start();
        assertNotSame(first, prompt(background));
        prompt(background).getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_app_check), false));
        assertNotSame(second, prompt(notifications));
        prompt(notifications).getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_notification_check), false));
        first = prompt(background);
        second = prompt(notifications);
        start();
        assertSame(first, prompt(background));
        assertSame(second, prompt(notifications));
    }

    @Test
    public void withoutAVendorScreenAndWithNotificationsOnNothingIsAsked() {
        start();
        // No vendor screen on this phone: the check is not made again, and notifications are on.
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_app_check), false));
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_skip_notification_check), false));
        assertNull(prompt(app.getString(R.string.sonostube_enable_protected_app)));
        assertNull(prompt(app.getString(R.string.sonostube_enable_notification, app.getString(R.string.sonostube_playback_service))));
    }
}
