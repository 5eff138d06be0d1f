/*
 * Drives the app with Robolectric to check a channel page (SubscriptionFragment): its upload list,
 * subscribing to it, and the library's subscription list as it is stored, reloaded, sorted and
 * edited. setUp resets MainPage, grants storage permission, starts StandIns and the activity, and
 * waits for the first search results. The helpers read titles from RecyclerView rows once the
 * content has loaded. Tests check toasts, Utils.stSubscriptions and the stored subscriptions file,
 * and tearDown stops MainPage before closing StandIns.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPage.confirm;
import static frontier.sonostube.MainPageDriver.click;
import static frontier.sonostube.MainPageDriver.dialogView;
import static frontier.sonostube.MainPageDriver.freshProcess;
import static frontier.sonostube.MainPageDriver.launch;
import static frontier.sonostube.MainPageDriver.search;
import static frontier.sonostube.MainPage.row;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** A channel's page: its recent uploads, subscribing, and the library's subscriptions (kept, sorted, unsubscribed). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {
    private StandIns standIns;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets MainPage state instead of starting a fresh process; only the restart test makes a
        // fresh process, and it does so itself later on.
        MainPage.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standIns = StandIns.start(true);
        activity = MainPage.start();
        // Waits up to 10 s for the initial search results, so every test begins after the app's
        // first load.
        assertTrue(until(() -> !Utils.searchList.isEmpty(), 10000));
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /** The titles in a channel page's list once it has loaded. */
    private static List<String> uploads(SubscriptionFragment page) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.subscription_videos_list);
        // The load indicator turning GONE marks the end of loading; reading rows earlier could
        // find an empty or partial list.
        assertTrue(until(() -> page.getView().findViewById(R.id.subscription_videos_load).getVisibility() == View.GONE, 10000));
        List<String> titles = new ArrayList<>();
        // Collects each row's title in adapter order, so the result can be compared with an
        // ordered expected list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.video_item_title)).getText().toString());
        return titles;
    }

    /**
     * Returns the index of the first search result of kind youtube#channel, or -1 when there is
     * none, which lets callers wait on channelRow() >= 0.
     */
    private static int channelRow() {
        for (int i = 0; i < Utils.searchList.size(); i++)
            if (Utils.searchList.get(i).kind.equals("youtube#channel")) return i;
        return -1;
    }

    @Test
    public void aChannelFoundOpensItsUploadsAndIsSubscribedThenUnsubscribedInTheLibrary() throws Exception {
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Submits the query; the channel row appears only once results arrive, so its index is
        // looked up again when clicking.
        search.setQuery("copper valley band", true);
        assertTrue(until(() -> channelRow() >= 0, 10000));
        row(search.getView().findViewById(R.id.search_list), channelRow()).itemView.findViewById(R.id.channel_item_select).performClick();
        ShadowLooper.idleMainLooper();
        // Opened from search, the page is tagged Channel_Fragment; opened from the library, it is
        // tagged Subscription_Fragment.
        SubscriptionFragment channel = (SubscriptionFragment) activity.getSupportFragmentManager().findFragmentByTag("Channel_Fragment");
        List<String> expected = Arrays.asList("Copper Valley Band - Thunder Creek (Acoustic)", "Copper Valley Band - Making of Dust Road",
                "Copper Valley Band - Dust Road (Official Video)");
        // Newest first; "Don't Look Back" is blocked here (us) and left out.
        assertEquals(expected, uploads(channel));

        channel.getView().findViewById(R.id.subscription_videos_subscribe_button).performClick();
        // Confirms the subscribe dialog; the entry is keyed by channel id, and its first element
        // is the channel title.
        confirm();
        assertEquals(activity.getString(R.string.sonostube_subscribed), ShadowToast.getTextOfLatestToast());
        assertEquals("Copper Valley Band", Utils.stSubscriptions.get("UCz7Lr2fP0uQe9aWm4gTt1Kb").get(0));
        // It is stored: a new start reads it back.
        Utils.stSubscriptions.clear();
        assertTrue(Utils.loadSonosTubeSubscriptions(activity));
        assertTrue(Utils.stSubscriptions.containsKey("UCz7Lr2fP0uQe9aWm4gTt1Kb"));
        // Subscribing again to the same id shows the already-existed toast without a confirmation
        // step.
        channel.getView().findViewById(R.id.subscription_videos_subscribe_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sonostube_already_existed), ShadowToast.getTextOfLatestToast());
        channel.getView().findViewById(R.id.subscription_videos_close_button).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the page brings back the search screen it was opened from.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);

        // In the library: the channel opens from its row, and edit mode deletes it.
        activity.vBottomNav.setSelectedItemId(R.id.navigation_library);
        ShadowLooper.idleMainLooper();
        RecyclerView subscriptions = activity.findViewById(R.id.sonostube_subscriptions);
        assertTrue(until(() -> subscriptions.getAdapter().getItemCount() == 1, 5000));
        row(subscriptions, 0).itemView.findViewById(R.id.sonostube_subscription_item_select).performClick();
        ShadowLooper.idleMainLooper();
        SubscriptionFragment fromLibrary = (SubscriptionFragment) activity.getSupportFragmentManager().findFragmentByTag("Subscription_Fragment");
        // Opened from the library, the subscribe button is invisible, yet the same three uploads
        // load.
        assertEquals(View.INVISIBLE, fromLibrary.getView().findViewById(R.id.subscription_videos_subscribe_button).getVisibility());
        assertEquals(expected, uploads(fromLibrary));
        fromLibrary.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LibraryFragment);

        RecyclerView list = activity.findViewById(R.id.sonostube_subscriptions);
        // Edit mode shows each row's delete button; after confirming, memory and adapter are
        // empty, and loading returns false because nothing is left to read.
        activity.findViewById(R.id.toolbar_edit).performClick();
        ShadowLooper.idleMainLooper();
        row(list, 0).itemView.findViewById(R.id.sonostube_subscription_item_delete).performClick();
        confirm();
        assertTrue(Utils.stSubscriptions.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(Utils.loadSonosTubeSubscriptions(activity));
    }

    @Test
    public void aChannelWithoutUploadsOrWithoutAnIdSaysSo() throws Exception {
        // An id with no uploads: the list is empty once loading ends, and the no-recent-videos
        // toast appears.
        activity.setFragment(SubscriptionFragment.newInstance("UCnoSuchChannelAnywhere00", "Gone", "", false, true), "Subscription_Fragment");
        ShadowLooper.idleMainLooper();
        SubscriptionFragment gone = (SubscriptionFragment) activity.getSupportFragmentManager().findFragmentByTag("Subscription_Fragment");
        assertTrue(uploads(gone).isEmpty());
        assertEquals(activity.getString(R.string.sonostube_no_recent_videos), ShadowToast.getTextOfLatestToast());
        gone.dismiss();
        ShadowLooper.idleMainLooper();

        // Android makes the page again with no arguments, e.g. after the process was ended.
        activity.setFragment(new SubscriptionFragment(), "Subscription_Fragment");
        ShadowLooper.idleMainLooper();
        // With no arguments the page has no channel id, so it reports that the channel does not
        // exist.
        assertEquals(activity.getString(R.string.sonostube_channel_not_exist), ShadowToast.getTextOfLatestToast());
    }

    /** The titles of the library's subscription rows. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.sonostube_subscription_item_title)).getText().toString());
        return titles;
    }

    /** Subscribes to the first channel the query finds, from its page. */
    private void subscribe(String query) throws Exception {
        search(activity, query);
        int position = 0;
        // Counts the results ahead of the first channel to get that channel's row position.
        for (YouTubeMedia media : Utils.searchList) if (!media.kind.equals("youtube#channel")) position++; else break;
        click(row(activity.findViewById(R.id.search_list), position).itemView, R.id.channel_item_select);
        // Subscribe, confirm and close all act on the page tagged Channel_Fragment, which leaves
        // search on screen for the next call.
        click(dialogView(activity, "Channel_Fragment"), R.id.subscription_videos_subscribe_button);
        confirm();
        click(dialogView(activity, "Channel_Fragment"), R.id.subscription_videos_close_button);
    }

    @Test
    public void subscriptionsOutliveARestartAndAreSortedByTitle() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "SonosTube/SonosTubeSubscriptions");
        activity.backToLibrary();
        ShadowLooper.idleMainLooper();
        // With no subscriptions yet, sorting only shows a toast saying there are none.
        click(activity.findViewById(R.id.container), R.id.sort_subscription_button);
        assertEquals(activity.getString(R.string.sonostube_no_sonostube_subscriptions), ShadowToast.getTextOfLatestToast());
        // Harbor is added before the trio, so insertion order differs from title order.
        subscribe("harbor");
        subscribe("trio");

        // A new process lists them in the order they were added.
        activity.finish();
        // Finishing, starting a fresh process and launching again acts as a restart, so the list
        // can only come back from the stored file.
        freshProcess();
        activity = launch().get();
        // Waits up to 20 s for subscriptions to be loaded and for more than three search results.
        assertTrue(until(() -> Utils.bLoadedSonosTubeSubscriptions && Utils.searchList.size() > 3, 20000));
        activity.backToLibrary();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.sonostube_subscriptions);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Reloaded rows keep insertion order: Harbor Lights, then Blue Hour Trio.
        assertEquals(Arrays.asList("Harbor Lights", "Blue Hour Trio"), titles(list));

        click(activity.findViewById(R.id.container), R.id.sort_subscription_button);
        // Confirming the sort orders the list by title, B before H, both on screen and in the
        // stored file; the file is checked by comparing where each name first appears in its text.
        confirm();
        assertEquals(Arrays.asList("Blue Hour Trio", "Harbor Lights"), titles(list));
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.indexOf("Blue Hour") < stored.indexOf("Harbor"));
    }
}
