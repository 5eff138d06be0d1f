/*
 * Drives the library's in-app web page under Robolectric and checks what its import button offers
 * and does for each kind of address. setUp clears static app state, starts the StandIns servers
 * and the main activity, waits for an API key, and opens the web page from the library tab. browse
 * loads an address, advances the main looper one second so the page's address check runs, then
 * waits for the button's label. The tests click the button and check Utils.fPlaylists,
 * Utils.stSubscriptions, toasts and the fragment in the container. tearDown stops the main page
 * before closing StandIns.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPage.confirm;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The in-app YouTube page of the library: the import button for the video, playlist or channel shown. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private StandIns standIns;
    private MainActivity activity;
    private WebView web;
    private Button importButton;

    @Before
    public void setUp() throws Exception {
        // Must run before start(): an apiKey left by an earlier test would satisfy the wait below
        // at once.
        MainPage.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standIns = StandIns.start(true);
        activity = MainPage.start();
        // until idles the main looper every 20 ms for up to 10 s; reset() cleared apiKey, so a
        // non-null value comes from this start.
        assertTrue(until(() -> Utils.apiKey != null, 10000));
        activity.vBottomNav.setSelectedItemId(R.id.navigation_library);
        // Commits the tab switch so youtube_import_title exists for the click below.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.youtube_import_title).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebFragment);
        web = activity.findViewById(R.id.web_view);
        importButton = activity.findViewById(R.id.import_youtube_media);
        // The page starts on the www address, while the tests browse m.youtube.com addresses.
        assertEquals("https://www.youtube.com", web.getUrl());
        // The page watches the address once a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /** The user browses to the address; the import button shows what it would import. */
    private void browse(String url, int label) throws Exception {
        web.loadUrl(url);
        // Advancing one second lets the once-a-second address check see the new URL; until then
        // allows up to 5 s more for the button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Both visibility and the exact resource text must match; a visible button with a stale
        // label from the previous address does not pass.
        assertTrue(until(() -> importButton.getVisibility() == View.VISIBLE && importButton.getText().toString().equals(activity.getString(label)), 5000));
    }

    @Test
    public void theImportButtonAddsTheVideoImportsThePlaylistAndSubscribesToTheChannelShown() throws Exception {
        browse("https://m.youtube.com/watch?v=hL7kP2vQx9A&t=10", R.string.sonostube_add_video);
        importButton.performClick();
        // No playlist of the app's own yet: making one is offered, for this video.
        assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentByTag("Create_Fragment") != null, 5000));

        browse("https://m.youtube.com/playlist?list=PLz7Lr2fP0uQeDustRoadSessions00", R.string.sonostube_import_playlist);
        importButton.performClick();
        // Presses the positive button of the import's confirmation dialog; without it nothing is
        // stored.
        confirm();
        assertTrue(until(() -> Utils.fPlaylists.containsKey("PLz7Lr2fP0uQeDustRoadSessions00"), 5000));
        // A favourite playlist is stored as a two-item list: title, then thumbnail URL.
        assertEquals(Arrays.asList("Dust Road Sessions", "https://i.ytimg.com/vi/cV2bN7xKa4E/mqdefault.jpg"), Utils.fPlaylists.get("PLz7Lr2fP0uQeDustRoadSessions00"));

        // A user address is turned into the channel first.
        browse("https://m.youtube.com/user/coppervalley", R.string.sonostube_subscribe_channel);
        importButton.performClick();
        confirm();
        assertTrue(until(() -> Utils.stSubscriptions.containsKey("UCz7Lr2fP0uQe9aWm4gTt1Kb"), 5000));
        assertEquals("Copper Valley Band", Utils.stSubscriptions.get("UCz7Lr2fP0uQe9aWm4gTt1Kb").get(0));
        // Reading subscriptions back from storage must succeed right after the subscribe.
        assertTrue(Utils.loadSonosTubeSubscriptions(activity));

        // Back walks the page's history; on the start page it returns to the library.
        shadowOf(web).setCanGoBack(true);
        // With canGoBack forced true, back calls goBack once instead of leaving the page.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // canGoBack is still true here, so the return to LibraryFragment is decided by the start
        // address.
        web.loadUrl("https://m.youtube.com/");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LibraryFragment);
    }

    @Test
    public void videosThatCannotPlayHereAreRefusedAndTheStartPageHasNoButton() throws Exception {
        // Each row pairs a video id with the toast resource expected on click; Object[] holds both
        // types, hence the cast below.
        Object[][] refused = {{"zZ9noSuchVid", R.string.sonostube_private_deleted_video_not_supported},
                {"hL5gT1eWq3D", R.string.sonostube_live_video_not_supported},
                {"cV8jM3pLs5F", R.string.sonostube_region_restricted_video_not_supported}};
        for (Object[] video : refused) {
            // Each refused video still shows the add label; refusal comes only on click.
            browse("https://www.youtube.com/watch?v=" + video[0], R.string.sonostube_add_video);
            importButton.performClick();
            String toast = activity.getString((Integer) video[1]);
            assertTrue(until(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
        // None of the three clicks opened the create-playlist page.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Create_Fragment"));
        web.loadUrl("https://m.youtube.com/");
        // One second for the address check to run on the start page before the button is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, importButton.getVisibility());
    }
}
