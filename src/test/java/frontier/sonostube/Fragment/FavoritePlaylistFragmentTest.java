/*
 * Takes favourite YouTube playlists through one main page, a restart and the library, with the
 * MainPageDriver helpers (launch, search, click, answer, await, freshProcess) acting as the user.
 * Favourites go into Utils.fPlaylists and into a file under external storage, which is why setUp
 * grants write permission and why the test restarts through freshProcess to show they load back.
 * setUp and tearDown own the StandIns and the page; start() launches the page and waits until it
 * has loaded.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPageDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Favourite YouTube playlists: added from a result row, opened and played from the library, sorted, removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritePlaylistFragmentTest {
    /**
     * The stored favourites; the test reads this file to check the sort order and expects it gone
     * after the last removal.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "SonosTube/FavPlaylists");
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        standIns = StandIns.start(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    private void start() throws Exception {
        controller = launch();
        main = controller.get();
        // Waits up to 20 s for more than three search results and at least one room, so the page
        // is loaded before the test acts.
        await(() -> Utils.searchList.size() > 3 && !Utils.allControllers.isEmpty(), 20000);
    }

    /** Marks the first playlist the query finds as a favourite. */
    private void favourite(String query) throws Exception {
        search(main, query);
        int position = 0;
        // Counts the rows before the first playlist; when no result is a playlist, position ends
        // at the list's size.
        for (YouTubeMedia media : Utils.searchList) if (!media.kind.equals("youtube#playlist")) position++; else break;
        // Clicks that row's favourite button, which asks a question that the caller answers.
        click(row(main.findViewById(R.id.search_list), position).itemView, R.id.playlist_item_favorite_list);
    }

    private RecyclerView favourites() {
        // Switches to the library and idles so the favourites list is laid out before it is read.
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.favorite_playlists);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the title of every item the adapter counts, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.favorite_playlist_item_title)).getText().toString());
        return titles;
    }

    @Test
    public void aFavouritePlaylistIsKeptOpenedPlayedSortedAndRemoved() throws Exception {
        start();
        favourite("harbor");
        assertEquals(main.getString(R.string.sonostube_do_add_favorite_playlist), messageText());
        answer(DialogAction.POSITIVE);
        favourite("jazz");
        answer(DialogAction.POSITIVE);
        // Utils.fPlaylists.list holds the playlists' ids in the order they were added.
        assertEquals(List.of("PLq3Hb8w1sVd0Tidewater0FullAlbum", "PLd5Nn6yXx3kLateNightJazz000000"), List.copyOf(Utils.fPlaylists.list));

        // A new process finds them in the library.
        controller.pause().stop().destroy();
        freshProcess();
        start();
        RecyclerView list = favourites();
        await(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertEquals(List.of("Tidewater (Full Album)", "Late Night Jazz"), titles(list));

        Utils.activated = true;  // paid, set by the test
        // Selecting the second favourite opens its dialog fragment, found below by its tag.
        click(row(list, 1).itemView, R.id.favorite_playlist_item_select);
        View dialog = dialogView(main, "Favorite_Playlist_Fragment");
        RecyclerView videos = dialog.findViewById(R.id.favorite_playlist_videos_list);
        await(() -> videos.getAdapter().getItemCount() == 5, 10000);
        // Playing starts the first of the five videos, switches the list mode to YouTube and fills
        // Utils.detailList with all five.
        click(dialog, R.id.favorite_playlist_videos_play_button);
        await(() -> Utils.curYTVideo != null, 5000);
        assertEquals("bH6tJ2yHh8J", Utils.curYTVideo.mediaId);
        assertEquals(Utils.ListMode.YouTube, Utils.selListMode);
        assertEquals(5, Utils.detailList.size());
        click(dialog, R.id.favorite_playlist_videos_close_button);

        // Sorted by title, then removed; with none left the file goes.
        View page = list.getRootView();
        // Confirming the sort orders the favourites by title, in the list and in the stored file
        // alike.
        click(page, R.id.sort_favorite_playlist_button);
        answer(DialogAction.POSITIVE);
        assertEquals(List.of("Late Night Jazz", "Tidewater (Full Album)"), titles(list));
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Checks the file's order by where each title first appears in its text.
        assertTrue(stored.indexOf("Late Night") < stored.indexOf("Tidewater"));
        // Edit mode shows each row's delete button; row 0 is deleted twice because the remaining
        // row moves up into position 0.
        click(page, R.id.toolbar_edit);
        for (int i = 0; i < 2; i++) {
            click(row(list, 0).itemView, R.id.favorite_playlist_item_delete);
            answer(DialogAction.POSITIVE);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(file.exists());
        click(page, R.id.sort_favorite_playlist_button);
        // Sorting an empty list shows a toast instead of asking a question.
        assertEquals(main.getString(R.string.sonostube_no_favorite_playlists), ShadowToast.getTextOfLatestToast());
    }
}
