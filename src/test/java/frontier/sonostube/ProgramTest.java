package frontier.sonostube;

import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The app configuration read at the start (keys, parsers, notice, rating) and the newer-version offer. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    private static final String NOTICE = "Stand-in servers: the catalogue holds a dozen videos.";

    @Before
    public void setUp() {
        MainPage.reset();
    }

    /** The dialog shown with this text, or null. */
    private static MaterialDialog dialogSaying(String text) {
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
            dialogSaying(NOTICE).getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();

            // The next start of the app reads the notice it showed, and the notice is not shown again.
            Utils.initialized = false;
            Utils.currentNotice = "";
            Utils.previousNotice = Utils.sharedPref.getString(activity.getString(R.string.key_notice), "");
            MainPage.start();
            assertTrue(until(() -> Utils.apiKeys.size() == 4, 10000));
            Thread.sleep(500);
            assertEquals(null, dialogSaying(NOTICE));
        }
    }

    @Test
    public void aNewerVersionNamedByTheConfigurationOffersTheUpdate() throws Exception {
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> config.replace("\"latest_version\": \"3.1.3\"", "\"latest_version\": \"3.2.0\""))) {
            MainActivity activity = MainPage.start();
            assertTrue(until(() -> dialogSaying("3.2.0") != null, 15000));
            dialogSaying("3.2.0").getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertNotNull(store);
            assertEquals("market://details?id=frontier.sonostube", store.getDataString());
        }
    }

    @Test
    public void aNoticeOrParserForOlderVersionsIsLeftOutAndTheRateMethodIsTaken() throws Exception {
        String old = "{\"latest_version\": \"3.1.3\", \"notice\": {\"max_version\": \"3.1.2\", \"message\": \"For old versions\"},"
                + " \"rate_method\": \"push\", \"parser\": {\"max_version\": \"3.0\", \"source_us_google\": [\"https://parser-google.example/old\"]},"
                + " \"yt_keys\": [\"standin-key-1\"]}";
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> old)) {
            Utils.bLocalParser = true;
            Program.readConfig(null);
            assertEquals("", Utils.currentNotice);
            assertEquals(Utils.RateMethod.Push, Utils.rateMethod);
            // The remote parser is known but not used: the config says it is for older versions.
            assertEquals("https://parser-google.example/old", Utils.parserURLGoogle);
            assertTrue(Utils.bLocalParser);
            assertEquals("standin-key-1", Utils.apiKey);
        }
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue, config -> "{\"rate_method\": \"no\", \"notice\": {\"max_version\": \"3.1.3\", \"message\": \"" + NOTICE.toUpperCase() + "\"}}")) {
            Utils.previousNotice = NOTICE;
            Program.readConfig(null);
            assertEquals(Utils.RateMethod.No, Utils.rateMethod);
            // The same notice again (in any case) is not shown twice.
            assertEquals("", Utils.currentNotice);
        }
    }
}
