/*
 * Drives the running app through Robolectric to check the app's playlist dialog. setUp starts from
 * a fresh process and writes a stored playlists file holding "Evening" (three ids) and an empty
 * "Later". It then grants storage permission, launches the app and waits until it has loaded. The
 * open helper reaches a playlist from the library screen. Tests read their results from static
 * Utils fields, and tearDown stops MainPage before closing StandIns.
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

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.VideoHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** An app playlist opened from the library: its videos load, it plays whole or one video, it is edited. */
@RunWith(RobolectricTestRunner.class)
public class SonosTubePlaylistFragmentTest {
    /**
     * Ids of "Evening" in stored order; assertions use their positions, so the first, second and
     * third ids are rows 0, 1 and 2 of the dialog.
     */
    private static final List<String> EVENING = List.of("bH6tJ2yHh8J", "hL7kP2vQx9A", "cV4fH6qDd6G");
    private StandIns standIns;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the file is written and the app launched, so the launch sees exactly the
        // playlists written below.
        freshProcess();
        standIns = StandIns.start(true);
        // Stored by an earlier session: "Evening" and an empty "Later".
        File file = new File(Environment.getExternalStorageDirectory(), "SonosTube/SonosTubePlaylists");
        // Creates the SonosTube folder so the write below succeeds when it does not exist yet.
        file.getParentFile().mkdirs();
        // Stores a JSON array of objects with a name and a video_ids array, in library order:
        // Evening is row 0 and Later is row 1.
        Files.write(file.toPath(), new JSONArray()
                .put(new JSONObject().put("name", "Evening").put("video_ids", new JSONArray(EVENING)))
                .put(new JSONObject().put("name", "Later").put("video_ids", new JSONArray()))
                .toString().getBytes(StandardCharsets.UTF_8));
        // Granted before launch, so the permission is already held when the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = launch().get();
        // Waits up to 20 s until playlists are loaded, an API key is set and at least one
        // controller is known, since the tests depend on all three.
        await(() -> Utils.bLoadedSonosTubePlaylists && Utils.apiKey != null && !Utils.allControllers.isEmpty(), 20000);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /** Opens the playlist in this library row and waits for its videos; returns the dialog's view. */
    private View open(int position, int videos) throws Exception {
        // Returns to the library so the playlist list is on screen, and idles the main looper so
        // its rows are bound before the click.
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        click(row(main.findViewById(R.id.sonostube_playlists), position).itemView, R.id.sonostube_playlist_item_select);
        View dialog = dialogView(main, "SonosTube_Playlist_Fragment");
        RecyclerView list = dialog.findViewById(R.id.sonostube_playlist_videos_list);
        // The rows are filled in asynchronously; for an empty playlist, passing 0 returns as soon
        // as the adapter is empty.
        await(() -> list.getAdapter().getItemCount() == videos, 10000);
        return dialog;
    }

    @Test
    public void aPlaylistPlaysWholeOrFromTheChosenVideo() throws Exception {
        // Activation lets play start at once; the second test leaves this flag alone and gets the
        // unlock prompt instead.
        Utils.activated = true;  // paid, set by the test
        View dialog = open(0, 3);
        RecyclerView list = dialog.findViewById(R.id.sonostube_playlist_videos_list);
        assertEquals("Blue Hour Trio - Autumn Leaves at Midnight", ((VideoHolder) row(list, 0)).tvTitle.getText().toString());

        // Playing the whole playlist starts at the first id and records the SonosTube list mode,
        // the playlist name and all three videos as the detail list.
        click(dialog, R.id.sonostube_playlist_videos_play_button);
        await(() -> Utils.curYTVideo != null, 5000);
        assertEquals(EVENING.get(0), Utils.curYTVideo.mediaId);
        assertEquals(Utils.ListMode.SonosTube, Utils.selListMode);
        assertEquals("Evening", Utils.detailPlaylistName);
        assertEquals(3, Utils.detailList.size());

        // One video: the third row.
        ((VideoHolder) row(list, 2)).rlSelect.performClick();
        // Choosing row 2 plays the third id, and the previous video becomes the second id, the one
        // just before it in the playlist.
        await(() -> Utils.curYTVideo != null && Utils.curYTVideo.mediaId.equals(EVENING.get(2)), 5000);
        assertEquals(EVENING.get(1), Utils.preYTVideo.mediaId);
    }

    @Test
    public void editsReachTheStoredPlaylistAlsoAfterARename() throws Exception {
        View dialog = open(0, 3);
        click(dialog, R.id.sonostube_playlist_videos_rename_button);
        // Renaming to "Night" replaces the name in place, so it keeps its position ahead of
        // "Later".
        View rename = dialogView(main, "Rename_Fragment");
        ((EditText) rename.findViewById(R.id.create_name)).setText("Night");
        click(rename, R.id.create_ok);
        assertEquals(List.of("Night", "Later"), List.copyOf(Utils.stPlaylists.list));

        click(dialog, R.id.sonostube_playlist_videos_edit_button);
        RecyclerView list = dialog.findViewById(R.id.sonostube_playlist_videos_list);
        View first = row(list, 0).itemView;
        // Drags row 0 down by 1.1 row heights, just past the second row, so the stored order under
        // the new name becomes [second, first, third].
        drag(list, first, first.getHeight() * 1.1f);
        assertEquals(List.of(EVENING.get(1), EVENING.get(0), EVENING.get(2)), Utils.stPlaylists.get("Night"));
        // The moved video's delete removes it, not what was first in its place.
        click(row(list, 0).itemView, R.id.video_item_delete);
        // Confirms the delete; removing row 0 (the second id) from [second, first, third] leaves
        // [first, third], and the adapter shrinks to two rows.
        answer(DialogAction.POSITIVE);
        assertEquals(List.of(EVENING.get(0), EVENING.get(2)), Utils.stPlaylists.get("Night"));
        assertEquals(2, list.getAdapter().getItemCount());

        // Unpaid, playing is refused until the service is unlocked.
        click(dialog, R.id.sonostube_playlist_videos_play_button);
        // Without activation, the play button shows the unlock message, and answering negative
        // leaves nothing playing.
        assertEquals(main.getString(R.string.sonostube_unlock_service), messageText());
        answer(DialogAction.NEGATIVE);
        assertNull(Utils.curYTVideo);

        // An empty playlist says so.
        click(dialog, R.id.sonostube_playlist_videos_close_button);
        // Opening "Later" at row 1 with zero videos shows the no-videos toast.
        open(1, 0);
        assertEquals(main.getString(R.string.sonostube_no_videos), ShadowToast.getTextOfLatestToast());
    }
}
