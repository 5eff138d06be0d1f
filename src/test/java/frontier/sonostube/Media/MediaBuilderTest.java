package frontier.sonostube.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.InfoFragment;
import frontier.sonostube.MainPage;
import frontier.sonostube.MainPageDriver;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import unnamed.SupportHelper;
import unnamed.TimeRange;

/** A search result's row plays only behind the licence check: unlocked, or inside the free trial that the first play starts. */
@RunWith(RobolectricTestRunner.class)
public class MediaBuilderTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String EXPIRED = "01-1-1900 00:00:00 AM";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private MainActivity main;
    private RecyclerView results;

    @Before
    public void startMainPageWithResults() throws Exception {
        MainPage.reset();
        standIns = StandIns.start(true);
        Utils.allControllers.clear();
        Utils.curYTVideo = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c2a9b7f3e41");
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        Utils.curUUID = Utils.allControllers.keySet().iterator().next();
        main = MainPage.start();
        results = main.findViewById(R.id.search_list);
        // The results, and the configuration's notice, which is shown once it is read.
        for (long end = System.currentTimeMillis() + 20000; (row(2) == null || ShadowDialog.getLatestDialog() == null) && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @After
    public void stop() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    private VideoHolder row(int position) {
        RecyclerView.ViewHolder holder = results.findViewHolderForAdapterPosition(position);
        return holder instanceof VideoHolder ? (VideoHolder) holder : null;
    }

    private String clickRow(int position) {
        ShadowDialog.reset();
        row(position).rlSelect.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private static void press(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** What the app wrote to the Realtime Database replacement under LimitDate/<month>/<device>. */
    @SuppressWarnings("unchecked")
    private static Object trialRecord() throws Exception {
        Field root = FirebaseDatabase.class.getDeclaredField("root");
        root.setAccessible(true);
        Map<String, Object> months = (Map<String, Object>) ((Map<String, Object>) root.get(FirebaseDatabase.getInstance())).get("LimitDate");
        return ((Map<String, Object>) months.get(Utils.curYearMonth)).get(Utils.uniDevId);
    }

    @Test
    public void theFirstPlayStartsTheTrialWhichPlaysUntilTwoDaysHavePassed() throws Exception {
        assertNull(Utils.limitDate);
        String first = Utils.searchList.get(0).mediaId;

        // The first play records the start in the preferences and the database, and plays once the notice is read.
        assertEquals(app.getString(R.string.sonostube_free_trial), clickRow(0));
        String start = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US).format(Utils.limitDate);
        assertEquals(start, Utils.sharedPref.getString(app.getString(R.string.key_limit_date), null));
        assertEquals(start, trialRecord());
        assertNull(Utils.curYTVideo);
        press(DialogAction.POSITIVE);
        assertEquals(first, Utils.curYTVideo.mediaId);
        // The player's heading shows the video's description at a tap on Description and hides it at a second.
        ContentHolder heading = MainPageDriver.row(main.findViewById(R.id.detail_list), 0);
        heading.ibDescription.performClick();
        assertEquals(View.VISIBLE, heading.tvContentDescription.getVisibility());
        assertEquals(Utils.curYTVideo.description, heading.tvContentDescription.getText().toString());
        heading.ibDescription.performClick();
        assertEquals(View.GONE, heading.tvContentDescription.getVisibility());

        // Inside the trial the next one plays at once.
        assertNull(clickRow(1));
        assertEquals(Utils.searchList.get(1).mediaId, Utils.curYTVideo.mediaId);

        // Three days on (the clock moved: the recorded start lies three days back) the row refuses, marks
        // both records expired and offers the info page with the purchase.
        Utils.limitDate = new Date(Utils.limitDate.getTime() - 3 * DAY);
        YouTubeMedia playing = Utils.curYTVideo;
        assertEquals(app.getString(R.string.sonostube_free_trial_over), clickRow(2));
        assertEquals(EXPIRED, Utils.sharedPref.getString(app.getString(R.string.key_limit_date), null));
        assertEquals(EXPIRED, trialRecord());
        press(DialogAction.POSITIVE);
        assertSame(playing, Utils.curYTVideo);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
    }

    @Test
    public void withoutDeviceIdOrAfterAReinstallThatRestoresAnOldStartNothingPlays() throws Exception {
        // A device that gives no id cannot keep the trial record: the row sends to the info page.
        String device = Utils.uniDevId;
        Utils.uniDevId = null;
        assertEquals(app.getString(R.string.sonostube_unlock_service), clickRow(0));
        assertNull(Utils.limitDate);
        press(DialogAction.POSITIVE);
        assertNull(Utils.curYTVideo);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
        main.vBottomNav.setSelectedItemId(R.id.navigation_search);
        ShadowLooper.idleMainLooper();
        Utils.uniDevId = device;

        // Reinstalled: no preferences, but Block Store hands back a start three days old. The row
        // refuses instead of starting a second trial.
        long start = System.currentTimeMillis() - 3 * DAY;
        SupportHelper.updateTimeRange(app, new TimeRange(start, start + DAY));
        assertEquals(start, Utils.sharedPref.getLong(app.getString(R.string.key_trial_start), 0L));
        assertEquals(app.getString(R.string.sonostube_free_trial_over), clickRow(0));
        assertNull(Utils.curYTVideo);
    }
}
