/*
 * Tests the info page of MainActivity under Robolectric, with StandIns started before each test
 * and closed after it. setUp loads the group topology and the rooms from the host and port that
 * StandIns provides, grants the phone-state permission, starts the page through MainPage.start and
 * moves to the info page; tearDown stops the page and resets Utils.langCode. Most checks click a
 * view and then read what the activity started: next() drains the main looper and takes the next
 * started intent, and mail() unwraps a chooser into its ACTION_SEND intent. Several tests change
 * static fields of Utils and set them back afterwards.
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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The info page: feedback to support (with the log), rating, the about links and the translation page. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(true);
        // Both Sonos calls must return true; a failure stops setUp before the test body runs.
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        // Calls permission granted at an earlier start: the start asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main = MainPage.start();
        assertTrue(new SonosRegistryListener(main).loadRooms(standIns.sonosHost, standIns.sonosPort));
        main.selectInfo();
        ShadowLooper.idleMainLooper();
        // Every test starts from this state: the container holds an InfoFragment once the looper
        // has been idled.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
        // The language chosen at a start stays in Utils; the next test's start is a fresh one.
        Utils.langCode = "en";
    }

    private Intent next() {
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each call yields the next one,
        // and null once none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The e-mail inside a chooser. */
    private static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    @Test
    public void feedbackReachesSupportAndAnErrorReportCarriesTheLog() throws Exception {
        main.findViewById(R.id.contact_us).performClick();
        Intent contact = mail(next());
        assertEquals("support@mailbox.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is the feedback format string filled with the app version.
        assertEquals(app.getString(R.string.sonostube_x_feedback, "3.1.3"), contact.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = contact.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(app.getString(R.string.sonostube_app_version) + ": 3.1.3"));
        // The body must show the lifetime service as locked.
        assertTrue(text.contains(app.getString(R.string.sonostube_lifetime_service) + ": " + app.getString(R.string.sonostube_locked)));

        // A video the site does not have: its error dialog sends the report with the app's log.
        Dialog before = ShadowDialog.getLatestDialog();
        main.playerUtility.playYouTubeMedia(new YouTubeMedia("zzzzzzzzzzz", "youtube#video"));
        // Polls for up to 20000 ms in 20 ms steps, idling the looper each round so that queued
        // callbacks can show the error dialog; if none appears, the cast below gets the old dialog
        // and the checks that follow fail.
        for (long end = System.currentTimeMillis() + 20000; ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sonostube_send_us), error.getActionButton(DialogAction.POSITIVE).getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        Intent report = mail(next());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("YouTube: zzzzzzzzzzz"));
        Uri log = report.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is sent as a content URI, and the read-grant flag lets the receiving app open
        // it.
        assertEquals("content://frontier.sonostube.files/report/SonosTube-log.txt", log.toString());
        assertTrue((report.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file behind that URI lies in the cache directory under report/, and its text must
        // contain "started on".
        String lines = new String(Files.readAllBytes(new File(app.getCacheDir(), "report/SonosTube-log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("started on"));

        // No e-mail app on the phone: the page says so.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.contact_us).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sonostube_no_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewOpensTheStorePageOrAsksFirst() {
        // The standard way opens the store app, or its web page where no store app is installed.
        main.findViewById(R.id.review).performClick();
        // Activities are not checked yet, so the market URI is started as it is.
        assertEquals("market://details?id=frontier.sonostube", next().getDataString());
        // From here on, unresolved intents fail and only a browser for https is registered, so the
        // second click falls back to the web page.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.findViewById(R.id.review).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=frontier.sonostube", next().getDataString());

        // Asked for by the app configuration: a prompt first; rating is remembered for this version.
        Utils.rateMethod = Utils.RateMethod.Push;
        Utils.billingStore = Utils.BillingStore.Amazon;
        main.findViewById(R.id.review).performClick();
        ShadowLooper.idleMainLooper();
        RateFragment rate = (RateFragment) main.getSupportFragmentManager().findFragmentByTag("Rate_Fragment");
        MaterialDialog ask = (MaterialDialog) rate.getDialog();
        assertEquals(app.getString(R.string.sonostube_rate_request), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube", next().getDataString());
        assertTrue(Utils.reviewed);
        // The stored flag's key is the key_review text with the version string appended, for
        // example that text followed by 3.1.3.
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_review) + "3.1.3", false));
        Utils.billingStore = Utils.BillingStore.Google;
        Utils.rateMethod = Utils.RateMethod.Standard;
    }

    @Test
    public void theSearchPageAsksForARatingOnceTheCounterIsReachedUnlessRated() {
        Utils.rateMethod = Utils.RateMethod.Push;
        try {
            // With reviewed set to true, the search page must not add a RateFragment, even under
            // Push.
            Utils.reviewed = true;
            main.backToSearch();
            ShadowLooper.idleMainLooper();
            assertNull(main.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));

            Utils.reviewed = false;
            // canReview equal to canReviewMax counts as the counter being reached: with 22 and 22
            // the prompt appears, and canReview is then reset to 0.
            Utils.canReview = Utils.canReviewMax = 22;
            // Going to info and back gives a fresh arrival at the search page, where the check
            // runs.
            main.selectInfo();
            main.backToSearch();
            ShadowLooper.idleMainLooper();
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));
            assertEquals(0, Utils.canReview);
        } finally {
            // The finally block restores Standard even when an assertion fails.
            Utils.rateMethod = Utils.RateMethod.Standard;
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinks() {
        assertEquals("3.1.3", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
        // ids and pages are parallel arrays: clicking ids[i] must open pages[i] as ACTION_VIEW.
        int[] ids = {R.id.official_website, R.id.privacy_policy, R.id.intercomwifi_container, R.id.sonoswebs_container};
        String[] pages = {"http://www.website.example", "https://company.example/privacy-policy",
                "https://play.google.com/store/apps/details?id=frontier.intercomwifi", "https://play.google.com/store/apps/details?id=frontier.sonoswebs"};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            Intent page = next();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }

    @Test
    public void theTranslationPageSendsTheRevisedTexts() {
        // A phone set to German: the next start offers the German translation.
        Locale.setDefault(Locale.GERMAN);
        // Rerunning the application's onCreate makes the start read the German default locale; the
        // trip to search and back rebuilds the info page with the translation button.
        app.onCreate();
        main.backToSearch();
        ShadowLooper.idleMainLooper();
        main.selectInfo();
        ShadowLooper.idleMainLooper();
        Button feedback = main.findViewById(R.id.lang_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("Verbesserung der deutschen \u00dcbersetzung", feedback.getText().toString());
        feedback.performClick();
        ShadowLooper.idleMainLooper();
        LangFragment page = (LangFragment) main.getSupportFragmentManager().findFragmentByTag("Lang_Fragment");
        View view = page.requireView();
        RecyclerView list = view.findViewById(R.id.lang_list);
        // A RecyclerView creates no child rows until it is measured and laid out; the 100000-pixel
        // height lets enough rows exist for getChildAt below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        // One row for each entry of Utils.langTrans.
        assertEquals(Utils.langTrans.size(), list.getAdapter().getItemCount());
        assertTrue(Utils.langTrans.containsKey(app.getString(R.string.sonostube_rate_request)));

        // Nothing revised: nothing to send.
        view.findViewById(R.id.lang_send_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sonostube_no_revisions), ShadowToast.getTextOfLatestToast());
        // No mail was started, so there is no started activity to take.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Row 1 is used; ticking its checkbox marks it as revised, and the edit field holds the
        // new text.
        View row = list.getChildAt(1);
        String english = ((TextView) row.findViewById(R.id.lang_item_eng)).getText().toString();
        ((CheckBox) row.findViewById(R.id.lang_item_checkbox)).performClick();
        ((EditText) row.findViewById(R.id.lang_item_edit)).setText("Neu");
        view.findViewById(R.id.lang_send_button).performClick();
        Intent mail = mail(next());
        assertEquals("German: SonosTube 3.1.3 (Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each revision is written as the English text, a line reading "-->", the new text and
        // then a blank line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(english + "\n-->\nNeu\n\n"));

        view.findViewById(R.id.lang_close_button).performClick();
        ShadowLooper.idleMainLooper();
        // Closing clears Utils.checkedTrans and returns the container to the info page.
        assertTrue(Utils.checkedTrans.isEmpty());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
    }
}
