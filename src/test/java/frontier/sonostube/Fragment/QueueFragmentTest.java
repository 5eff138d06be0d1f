/*
 * Exercises the queue dialog opened from a search result row and the up-next list it fills.
 * Utils.detailList is the queue, and Utils.curYTVideo and Utils.nextYTVideo are the playing and
 * following entries. setUp appends a 55-video playlist to the StandIns catalogue, launches the
 * main page and waits for results and rooms. The tests then tap queue actions, edit the up-next
 * list by drag and delete, save it as a playlist, or scroll it to load more. Row 0 of the up-next
 * list is its header, so queue entry i sits at row i + 1.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPageDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.VideoHolder;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The queue dialog of a result row: play now, play next, add to the end, replace the queue. */
@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {
    private StandIns standIns;
    private MainActivity main;
    private RecyclerView results;

    /** A YouTube playlist of 55 videos, more than one page of 50. */
    private static final String LONG_LIST = "PLd5Nn6yXx3kLongMix00000000000";

    @Before
    public void setUp() throws Exception {
        freshProcess();
        StringBuilder longList = new StringBuilder();
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 55; i++) {
            // Ids run from qL000000001 to qL000000055, with nine zero-padded digits.
            ids.add(String.format("qL%09d", i));
            // One catalogue line per video; its number i appears in the title and the description.
            longList.append(String.format("video|qL%09d|UCd5Nn6yXx3kJ8bF2cRv0Hsq|Long Mix %d|10|200|1|0|3|sd||none||Part %d.%n", i, i, i));
        }
        // The playlist line carries all 55 ids, joined by commas in order.
        longList.append("playlist|" + LONG_LIST + "|UCd5Nn6yXx3kJ8bF2cRv0Hsq|Long Mix|3|" + String.join(",", ids) + "|All parts.\n");
        // The catalogue function appends the extra lines; the config function returns its input
        // unchanged.
        standIns = MainPage.standInsWith(catalogue -> catalogue + longList, config -> config);
        main = launch().get();
        results = main.findViewById(R.id.search_list);
        // The search page shows the trending videos; the rooms are found on the network.
        await(() -> Utils.searchList.size() > 3 && !Utils.allControllers.isEmpty(), 20000);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /** Opens the queue dialog of the result at this position, returning its view. */
    private View queue(int position) {
        VideoHolder row = row(results, position);
        row.ibQueue.performClick();
        // Tapping the row's queue button shows the dialog under the tag "Queue_Fragment".
        return dialogView(main, "Queue_Fragment");
    }

    private List<String> queued() {
        List<String> ids = new ArrayList<>();
        // Kept in queue order, so comparing with a List checks both membership and order.
        for (YouTubeMedia media : Utils.detailList) ids.add(media.mediaId);
        return ids;
    }

    @Test
    public void resultsArePlayedNowQueuedNextAtTheEndOrReplaceTheQueue() throws Exception {
        Utils.activated = true;  // paid, set by the test
        String v0 = Utils.searchList.get(0).mediaId, v1 = Utils.searchList.get(1).mediaId, v2 = Utils.searchList.get(2).mediaId;

        // With the player closed, only "play now" is offered.
        View dialog = queue(0);
        // Play next and replace need an open player, so before the first play both rows are GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.play_next_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.replace_queue_title).getVisibility());
        click(dialog, R.id.play_now_title);
        await(() -> Utils.isOpenedPlayer && Utils.curYTVideo != null, 5000);
        assertEquals(v0, Utils.curYTVideo.mediaId);
        // Play now switches the list mode to Queue and starts a queue that holds only v0.
        assertEquals(Utils.ListMode.Queue, Utils.selListMode);
        assertEquals(List.of(v0), queued());

        dialog = queue(1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.add_end_queue_title).getVisibility());
        // Play next inserts v1 right after the playing v0, so v1 becomes the following video.
        click(dialog, R.id.play_next_title);
        assertEquals(List.of(v0, v1), queued());
        assertEquals(v1, Utils.nextYTVideo.mediaId);

        click(queue(2), R.id.add_end_queue_title);
        // Add to the end appends after v1.
        assertEquals(List.of(v0, v1, v2), queued());
        // The up-next list shows them under its header.
        RecyclerView upNext = main.findViewById(R.id.detail_list);
        // v2 is queue entry 2, so it sits at row 3, below the header.
        assertEquals(Utils.searchList.get(2).title, ((VideoHolder) row(upNext, 3)).tvTitle.getText().toString());

        // A harmless mistake: the video that plays is asked to play now again.
        click(queue(0), R.id.play_now_title);
        assertEquals(main.getString(R.string.sonostube_already_playing), ShadowToast.getTextOfLatestToast());
        // Asking to play the current video again leaves the queue untouched.
        assertEquals(List.of(v0, v1, v2), queued());

        // Next plays v1; v0, queued before it, is asked to play next: it moves behind v1, which
        // now stands first.
        main.ibNext.performClick();
        await(() -> Utils.curYTVideo != null && Utils.curYTVideo.mediaId.equals(v1), 5000);
        click(queue(0), R.id.play_next_title);
        // v0 moves behind the new current v1, giving v1, v0, v2.
        assertEquals(List.of(v1, v0, v2), queued());
        // The position fields follow the reordering: v1 is now 0 and v0 is now 1.
        assertEquals(0, Utils.curYTVideo.position);
        assertEquals(1, Utils.nextYTVideo.position);

        click(queue(2), R.id.replace_queue_title);
        await(() -> Utils.curYTVideo != null && Utils.curYTVideo.mediaId.equals(v2), 5000);
        // Replace drops the whole queue and plays v2 alone.
        assertEquals(List.of(v2), queued());
    }

    @Test
    @Config(qualifiers = "h1200dp")  // a tall screen, so a dragged row stays clear of the list's edges
    public void queueIsReorderedTrimmedAndSavedAsAPlaylist() throws Exception {
        Utils.activated = true;  // paid, set by the test
        click(queue(0), R.id.play_now_title);
        await(() -> Utils.isOpenedPlayer && Utils.curYTVideo != null, 5000);
        // After v0 starts, v1, v2 and v3 are added to the end in turn.
        for (int i = 1; i <= 3; i++) click(queue(i), R.id.add_end_queue_title);
        String v0 = Utils.searchList.get(0).mediaId, v1 = Utils.searchList.get(1).mediaId,
                v2 = Utils.searchList.get(2).mediaId, v3 = Utils.searchList.get(3).mediaId;
        assertEquals(List.of(v0, v1, v2, v3), queued());

        RecyclerView upNext = main.findViewById(R.id.detail_list);
        View header = row(upNext, 0).itemView;
        // The header's edit button turns on edit mode, which shows each row's delete button.
        click(header, R.id.queue_edit);
        assertTrue(Utils.bInEditDetail);
        // Row 2 is queue entry 1, which is v1.
        VideoHolder second = row(upNext, 2);
        assertEquals(View.VISIBLE, second.ibDelete.getVisibility());
        // Drag the second video below the third.
        drag(upNext, second.itemView, second.itemView.getHeight() * 1.2f);
        // A drag of 1.2 row heights carries v1 past v2, so the queue becomes v0, v2, v1, v3.
        assertEquals(List.of(v0, v2, v1, v3), queued());
        // v2 now follows the playing v0, so it is the next video.
        assertEquals(v2, Utils.nextYTVideo.mediaId);
        // The first video dragged up onto the header stays first.
        VideoHolder first = row(upNext, 1);
        drag(upNext, first.itemView, -first.itemView.getHeight() * 1.2f);
        // Dragged up by 1.2 rows it would cross the header, but the order stays as it was.
        assertEquals(List.of(v0, v2, v1, v3), queued());

        // The dragged video's delete removes it, not what was first in its place.
        VideoHolder moved = row(upNext, 3);
        assertEquals(Utils.searchList.get(1).title, moved.tvTitle.getText().toString());
        moved.ibDelete.performClick();
        // Idled so the removal is applied before the queue is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(v0, v2, v3), queued());

        // Saving a playlist needs writes to external storage to be allowed.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The save button sits on the header row.
        click(row(upNext, 0).itemView, R.id.queue_save);
        View create = dialogView(main, "Create_Fragment");
        ((EditText) create.findViewById(R.id.create_name)).setText("Evening");
        click(create, R.id.create_ok);
        // The playlist holds the queue's ids in their edited order.
        assertEquals(List.of(v0, v2, v3), Utils.stPlaylists.get("Evening"));
    }

    @Test
    public void aLongPlaylistLoadsMoreWhileTheQueueIsScrolled() throws Exception {
        Utils.activated = true;  // paid, set by the test
        // A stored playlist of 55 ids: five videos, 45 that no longer exist, five more.
        List<String> ids = new ArrayList<>(List.of("hL7kP2vQx9A", "hL3mR8wZt1B", "cV2bN7xKa4E", "cV4fH6qDd6G", "bH6tJ2yHh8J"));
        // Ids gone0000000 to gone0000044 fill indexes 5 to 49.
        for (int i = 0; i < 45; i++) ids.add(String.format("gone%07d", i));
        ids.addAll(List.of("bH3pZ5uJj9K", "bH8sX1iKk0L", "bH2dC7oLl1M", "cV1wK9rFg7H", "zJ7hUvU-d2Q"));
        // The library reads its playlists from this file, as a JSON array of objects with name and
        // video_ids.
        File file = new File(Environment.getExternalStorageDirectory(), "SonosTube/SonosTubePlaylists");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONArray().put(new JSONObject().put("name", "Long").put("video_ids", new JSONArray(ids)))
                .toString().getBytes(StandardCharsets.UTF_8));
        // Granted so the library page can read the file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        RecyclerView playlists = main.findViewById(R.id.sonostube_playlists);
        // One stored playlist, so one row.
        await(() -> playlists.getChildCount() == 1, 5000);
        click(row(playlists, 0).itemView, R.id.sonostube_playlist_item_select);
        RecyclerView videos = dialogView(main, "SonosTube_Playlist_Fragment").findViewById(R.id.sonostube_playlist_videos_list);
        // The first 50 ids are looked up and only five of them exist, so the dialog lists five.
        await(() -> videos.getAdapter().getItemCount() == 5, 10000);
        click(dialogView(main, "SonosTube_Playlist_Fragment"), R.id.sonostube_playlist_videos_play_button);
        await(() -> Utils.isOpenedPlayer && Utils.curYTVideo != null, 5000);
        assertEquals(ids.subList(0, 5), queued());
        // detailLoadPoint is the index of the first id not yet looked up: 50 after one batch.
        assertEquals(50, Utils.detailLoadPoint);

        // Scrolling down the up-next list fetches the next 50 ids.
        RecyclerView upNext = main.findViewById(R.id.detail_list);
        upNext.scrollBy(0, 2000);
        await(() -> Utils.detailList.size() == 10, 10000);
        // Indexes 50 to 54 are the five found in the second batch, appended after the first five.
        assertEquals(ids.subList(50, 55), queued().subList(5, 10));
        // -1 once every id has been looked up.
        assertEquals(-1, Utils.detailLoadPoint);
        upNext.scrollBy(0, 2000);
        // A further scroll past the end only brings the toast.
        await(() -> main.getString(R.string.sonostube_no_more_videos).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aLongYouTubePlaylistLoadsItsNextPageWhileTheQueueIsScrolled() throws Exception {
        Utils.activated = true;  // paid, set by the test
        // Opened straight from the test with the playlist id and a title.
        main.setFragment(YouTubePlaylistFragment.newInstance(LONG_LIST, "Long Mix"), "YouTube_Playlist_Fragment");
        View page = dialogView(main, "YouTube_Playlist_Fragment");
        RecyclerView videos = page.findViewById(R.id.youtube_playlist_videos_list);
        // At least the first page of 50 must be listed before Play is tapped.
        await(() -> videos.getAdapter().getItemCount() >= 50, 10000);
        click(page, R.id.youtube_playlist_videos_play_button);
        await(() -> Utils.isOpenedPlayer && Utils.curYTVideo != null, 5000);
        assertEquals("qL000000001", Utils.curYTVideo.mediaId);
        // The queue starts with only the first page.
        assertEquals(50, Utils.detailList.size());

        // Scrolling down the up-next list fetches the playlist's next page.
        RecyclerView upNext = main.findViewById(R.id.detail_list);
        upNext.scrollBy(0, 20000);
        // The second page adds the remaining five: 50 + 5 = 55.
        await(() -> Utils.detailList.size() == 55, 10000);
        assertEquals("qL000000055", Utils.detailList.get(54).mediaId);
        // No page token is left after the last page.
        assertNull(Utils.detailPageToken);
        upNext.scrollBy(0, 20000);
        await(() -> main.getString(R.string.sonostube_no_more_videos).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
