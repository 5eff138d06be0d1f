/*
 * Exercises the YouTube playlist page. setUp waits until the main page has filled both the search
 * results and the room controllers. The first test searches, lays out the results with row() so
 * the playlist's row exists, favourites it twice (added, then already existed, with a reload from
 * storage between), opens it and presses play first with Utils.activated false and then true. The
 * second opens an id with no videos through open() and checks the no-videos toast. tearDown stops
 * the main page before closing StandIns.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPage.confirm;
import static frontier.sonostube.MainPage.row;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** A YouTube playlist: opened from a search, played whole, added to the favourites. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlaylistFragmentTest {
    private StandIns standIns;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        MainPage.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standIns = StandIns.start(true);
        activity = MainPage.start();
        // The main page finds the rooms itself.
        assertTrue(until(() -> !Utils.searchList.isEmpty() && !Utils.allControllers.isEmpty(), 15000));
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /**
     * Keeps order and duplicates, so the result works with equals against an expected list and
     * with indexOf.
     */
    private static List<String> ids(List<YouTubeMedia> list) {
        List<String> ids = new ArrayList<>();
        for (YouTubeMedia media : list) ids.add(media.mediaId);
        return ids;
    }

    /** Opens a playlist page as a playlist row does, and waits for its videos. */
    private YouTubePlaylistFragment open(String id, String title) throws Exception {
        // The tag passed here is the one looked up next.
        activity.setFragment(YouTubePlaylistFragment.newInstance(id, title), "YouTube_Playlist_Fragment");
        ShadowLooper.idleMainLooper();
        YouTubePlaylistFragment page = (YouTubePlaylistFragment) activity.getSupportFragmentManager().findFragmentByTag("YouTube_Playlist_Fragment");
        // The loading view turning GONE marks the fetch as finished whether or not any videos came
        // back, which the empty-playlist test relies on.
        assertTrue(until(() -> page.getView().findViewById(R.id.youtube_playlist_videos_load).getVisibility() == View.GONE, 10000));
        return page;
    }

    @Test
    public void aPlaylistFoundIsAddedToTheFavouritesOpenedAndPlayedWhole() throws Exception {
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        search.setQuery("dust road sessions", true);
        String id = "PLz7Lr2fP0uQeDustRoadSessions00";
        // Results may arrive in more than one pass; waits until this id is among them.
        assertTrue(until(() -> ids(Utils.searchList).contains(id), 10000));
        RecyclerView results = search.getView().findViewById(R.id.search_list);
        // row() lays the list out 40000 px tall so the holder at this index is bound;
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        View playlistRow = row(results, ids(Utils.searchList).indexOf(id)).itemView;

        playlistRow.findViewById(R.id.playlist_item_favorite_list).performClick();
        confirm();
        assertEquals(activity.getString(R.string.sonostube_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Dust Road Sessions", Utils.fPlaylists.get(id).get(0));
        // Clearing and reloading shows the favourite was written to storage, not only kept in
        // memory.
        Utils.fPlaylists.clear();
        assertTrue(Utils.loadFavoritePlaylists(activity));
        assertTrue(Utils.fPlaylists.containsKey(id));
        // No confirm() here: the duplicate is refused with a toast alone.
        playlistRow.findViewById(R.id.playlist_item_favorite_list).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sonostube_already_existed), ShadowToast.getTextOfLatestToast());

        playlistRow.findViewById(R.id.playlist_item_select).performClick();
        ShadowLooper.idleMainLooper();
        YouTubePlaylistFragment page = (YouTubePlaylistFragment) activity.getSupportFragmentManager().findFragmentByTag("YouTube_Playlist_Fragment");
        RecyclerView videos = page.getView().findViewById(R.id.youtube_playlist_videos_list);
        // In the playlist's order; "Don't Look Back" is blocked here (us) and left out.
        List<String> expected = Arrays.asList("cV2bN7xKa4E", "cV4fH6qDd6G", "cV1wK9rFg7H");
        // Exactly 3 of the playlist's videos; waiting for the count avoids reading a half-filled
        // list.
        assertTrue(until(() -> videos.getAdapter().getItemCount() == 3, 10000));

        // Unpaid, the play button asks first and plays nothing.
        page.getView().findViewById(R.id.youtube_playlist_videos_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog());
        // reset() set activated false, so the dialog appears and no video starts.
        assertNull(Utils.curYTVideo);

        // Set directly, so the second press goes past the dialog.
        Utils.activated = true;
        page.getView().findViewById(R.id.youtube_playlist_videos_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Utils.ListMode.YouTube, Utils.selListMode);
        // detailList holds the playlist in order; current is the first video and next the second.
        assertEquals(expected, ids(Utils.detailList));
        assertEquals("cV2bN7xKa4E", Utils.curYTVideo.mediaId);
        assertEquals("cV4fH6qDd6G", Utils.nextYTVideo.mediaId);
    }

    @Test
    public void aPlaylistWithoutVideosHasNothingToPlay() throws Exception {
        YouTubePlaylistFragment page = open("PLnoSuchPlaylistAnywhere000000", "Gone");
        assertEquals(0, ((RecyclerView) page.getView().findViewById(R.id.youtube_playlist_videos_list)).getAdapter().getItemCount());
        // With activated true, the no-videos toast and not the dialog is what stops playback.
        Utils.activated = true;
        page.getView().findViewById(R.id.youtube_playlist_videos_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sonostube_no_videos), ShadowToast.getTextOfLatestToast());
        assertNull(Utils.curYTVideo);
    }
}
