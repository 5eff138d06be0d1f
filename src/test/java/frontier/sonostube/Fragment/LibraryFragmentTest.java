/*
 * Tests the library page's playlists under Robolectric, driving the activity with the static
 * helpers imported from MainPageDriver. Each test calls freshProcess and starts StandIns before it
 * runs; start() launches the activity and waits until the search list holds more than three
 * results, which the tests then add to playlists. Playlists are checked in three places: the
 * titles of the library rows through rows(), the map Utils.stPlaylists from name to video ids, and
 * the JSON file SonosTubePlaylists on external storage. Dialogs are reached by their fragment
 * tags, and recreate() rebuilds the activity to check what open dialogs keep.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPageDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The library page: the app's playlists (create, add to, rename, delete, sort), its storage gate. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The file the page saves to; the tests read it to check what was written and whether it was
     * deleted.
     */
    private final File playlistsFile = new File(Environment.getExternalStorageDirectory(), "SonosTube/SonosTubePlaylists");

    @Before
    public void setUp() throws Exception {
        freshProcess();
        standIns = StandIns.start(true);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    private void start() throws Exception {
        controller = launch();
        main = controller.get();
        // Waits, with 20000 as the limit, for more than three search results; the tests use
        // results 0 and 1.
        await(() -> Utils.searchList.size() > 3, 20000);
    }

    private RecyclerView library(int listId) {
        // Moving to the library before findViewById makes the lookup hit that page's list.
        main.backToLibrary();
        ShadowLooper.idleMainLooper();
        return main.findViewById(listId);
    }

    private List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the title of each row in adapter order, so the returned list matches the order
        // shown on the page.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.sonostube_playlist_item_title)).getText().toString());
        return titles;
    }

    /** Types the name into the create (or rename) dialog and presses OK. */
    private void name(String tag, String name) {
        // The create and rename dialogs share the ids create_name and create_ok, so one helper
        // serves both tags.
        View dialog = dialogView(main, tag);
        ((EditText) dialog.findViewById(R.id.create_name)).setText(name);
        click(dialog, R.id.create_ok);
    }

    private void addResultTo(int result, String playlist) {
        main.backToSearch();
        ShadowLooper.idleMainLooper();
        VideoHolder row = row(main.findViewById(R.id.search_list), result);
        // With no playlists yet, this press opens the create dialog rather than the chooser, so a
        // null playlist returns here and leaves that dialog to the caller.
        row.ibAddToList.performClick();
        if (playlist == null) return;
        RecyclerView choices = dialogView(main, "Add_Playlist_Fragment").findViewById(R.id.playlist_list);
        // Every row in the chooser whose title equals the given name is clicked.
        for (int i = 0; i < choices.getAdapter().getItemCount(); i++) {
            View choice = row(choices, i).itemView;
            if (((TextView) choice.findViewById(R.id.add_playlist_item_title)).getText().toString().equals(playlist))
                click(choice, R.id.add_playlist_item_select);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playlistsAreCreatedFilledRenamedSortedDeletedAndKeptAcrossARestart() throws Exception {
        // The storage permission is granted before start, so the library loads and saves without
        // asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        String v0 = Utils.searchList.get(0).mediaId, v1 = Utils.searchList.get(1).mediaId;

        // The first "add to a playlist" with no playlists yet creates one holding the video.
        addResultTo(0, null);
        name("Create_Fragment", "Road");
        // getRootView reaches the page's buttons that lie outside the list.
        click(library(R.id.sonostube_playlists).getRootView(), R.id.create_playlist_button);
        name("Create_Fragment", "Jazz");
        addResultTo(1, "Road");
        // Road holds result 0 from its creation and result 1 added afterwards, in that order.
        assertEquals(List.of(v0, v1), Utils.stPlaylists.get("Road"));
        // A video already in the playlist is not added twice.
        addResultTo(0, "Road");
        assertEquals(main.getString(R.string.sonostube_already_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(v0, v1), Utils.stPlaylists.get("Road"));

        RecyclerView playlists = library(R.id.sonostube_playlists);
        // Until sorted, rows keep their creation order.
        assertEquals(List.of("Road", "Jazz"), rows(playlists));
        click(row(playlists, 0).itemView, R.id.sonostube_playlist_item_select);
        click(dialogView(main, "SonosTube_Playlist_Fragment"), R.id.sonostube_playlist_videos_rename_button);
        name("Rename_Fragment", "Wayfarer");
        // The open playlist page updates its title in place after the rename.
        assertEquals("Wayfarer", ((TextView) dialogView(main, "SonosTube_Playlist_Fragment")
                .findViewById(R.id.sonostube_playlist_videos_title)).getText().toString());
        click(dialogView(main, "SonosTube_Playlist_Fragment"), R.id.sonostube_playlist_videos_close_button);

        playlists = library(R.id.sonostube_playlists);
        click(playlists.getRootView(), R.id.sort_playlist_button);
        // POSITIVE confirms the sort, which puts the names in ascending order, so Jazz comes
        // before Wayfarer.
        answer(DialogAction.POSITIVE);
        assertEquals(List.of("Jazz", "Wayfarer"), rows(playlists));
        // Edit mode shows the delete button on each row.
        click(playlists.getRootView(), R.id.toolbar_edit);
        click(row(playlists, 0).itemView, R.id.sonostube_playlist_item_delete);
        answer(DialogAction.POSITIVE);
        assertEquals(List.of("Wayfarer"), rows(playlists));
        // The whole file is one JSON array of name and video_ids objects in list order, with no
        // spaces.
        assertEquals("[{\"name\":\"Wayfarer\",\"video_ids\":[\"" + v0 + "\",\"" + v1 + "\"]}]",
                new String(Files.readAllBytes(playlistsFile.toPath()), StandardCharsets.UTF_8));

        // A new process reads them back.
        controller.pause().stop().destroy();
        freshProcess();
        start();
        assertEquals(List.of("Wayfarer"), rows(library(R.id.sonostube_playlists)));
        assertEquals(List.of(v0, v1), Utils.stPlaylists.get("Wayfarer"));
    }

    /** The system recreates the page (a rotation): each open dialog is built anew from its arguments. */
    private void recreate() {
        // The old instance is destroyed, so main must be fetched again from the controller.
        controller.recreate();
        main = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recreatedDialogsAndPlaylistPagesKeepTheirVideoAndPlaylist() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        String v0 = Utils.searchList.get(0).mediaId;
        addResultTo(0, null);
        // Recreated while the create dialog is open; it must still know its video afterwards.
        recreate();
        name("Create_Fragment", "Road");
        assertEquals(List.of(v0), Utils.stPlaylists.get("Road"));
        String v1 = Utils.searchList.get(1).mediaId;
        addResultTo(1, null);
        recreate();
        // After recreation the chooser still carries result 1, and picking its only row, Road,
        // adds that result.
        click(row(dialogView(main, "Add_Playlist_Fragment").findViewById(R.id.playlist_list), 0).itemView, R.id.add_playlist_item_select);
        assertEquals(List.of(v0, v1), Utils.stPlaylists.get("Road"));

        click(row(library(R.id.sonostube_playlists), 0).itemView, R.id.sonostube_playlist_item_select);
        recreate();
        View page = dialogView(main, "SonosTube_Playlist_Fragment");
        assertEquals("Road", ((TextView) page.findViewById(R.id.sonostube_playlist_videos_title)).getText().toString());
        click(page, R.id.sonostube_playlist_videos_rename_button);
        recreate();
        // The rename dialog comes back filled with the current name.
        assertEquals("Road", ((EditText) dialogView(main, "Rename_Fragment").findViewById(R.id.create_name)).getText().toString());
        name("Rename_Fragment", "Wayfarer");
        assertEquals(List.of(v0, v1), Utils.stPlaylists.get("Wayfarer"));
        assertEquals("Wayfarer", ((TextView) dialogView(main, "SonosTube_Playlist_Fragment")
                .findViewById(R.id.sonostube_playlist_videos_title)).getText().toString());
    }

    @Test
    public void namesAreCheckedAndTheDraggedOrderStays() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        RecyclerView playlists = library(R.id.sonostube_playlists);
        View page = playlists.getRootView();
        // Sorting nothing says so.
        click(page, R.id.sort_playlist_button);
        assertEquals(main.getString(R.string.sonostube_no_sonostube_playlists), ShadowToast.getTextOfLatestToast());
        click(page, R.id.create_playlist_button);
        name("Create_Fragment", "");
        // An empty name is refused with a message dialog, which NEGATIVE dismisses.
        assertEquals(main.getString(R.string.sonostube_empty_playlist_name), messageText());
        answer(DialogAction.NEGATIVE);
        // The second "B" is refused as a duplicate, so only three playlists remain.
        for (String name : new String[] {"A", "B", "C", "B"}) {
            click(page, R.id.create_playlist_button);
            name("Create_Fragment", name);
        }
        assertEquals(main.getString(R.string.sonostube_already_existed), messageText());
        answer(DialogAction.NEGATIVE);
        assertEquals(List.of("A", "B", "C"), rows(playlists));
        // A rename to an empty, the same or a taken name keeps the dialog and the name.
        click(row(playlists, 0).itemView, R.id.sonostube_playlist_item_select);
        click(dialogView(main, "SonosTube_Playlist_Fragment"), R.id.sonostube_playlist_videos_rename_button);
        String[] names = {"", "A", "B"};
        // names and says pair up by index: an empty name gives the empty-name toast, "A" (the
        // current name) gives no-change, and "B" gives already-existed; the dialog stays open, so
        // each try reuses it.
        int[] says = {R.string.sonostube_empty_playlist_name, R.string.sonostube_no_change, R.string.sonostube_already_existed};
        for (int i = 0; i < names.length; i++) {
            name("Rename_Fragment", names[i]);
            assertEquals(main.getString(says[i]), ShadowToast.getTextOfLatestToast());
        }
        click(dialogView(main, "Rename_Fragment"), R.id.create_cancel);
        click(dialogView(main, "SonosTube_Playlist_Fragment"), R.id.sonostube_playlist_videos_close_button);
        playlists = library(R.id.sonostube_playlists);
        assertEquals(List.of("A", "B", "C"), rows(playlists));

        // In edit mode a long press drags "A" below "B"; adding a video to "C" keeps that order.
        click(page, R.id.toolbar_edit);
        View first = row(playlists, 0).itemView;
        // Moving the first row down by 1.1 of its height carries it just past the second row, so A
        // and B trade places.
        drag(playlists, first, first.getHeight() * 1.1f);
        assertEquals(List.of("B", "A", "C"), rows(playlists));
        click(page, R.id.toolbar_edit);
        // Adding a video rewrites the file; the dragged order must survive in both the list and
        // the file.
        addResultTo(0, "C");
        assertEquals(List.of("B", "A", "C"), rows(library(R.id.sonostube_playlists)));
        // The regex only checks that the three names appear in this order within the file text.
        assertTrue(new String(Files.readAllBytes(playlistsFile.toPath()), StandardCharsets.UTF_8).matches(".*\"B\".*\"A\".*\"C\".*"));

        // Deleting the last playlist removes the file.
        playlists = library(R.id.sonostube_playlists);
        click(page, R.id.toolbar_edit);
        // A row's drag handle moves it at once, with no long press: "B" goes below "A".
        first = row(playlists, 0).itemView;
        drag(playlists, first.findViewById(R.id.sonostube_playlist_item_detail_move), first.getHeight() * 1.1f, false);
        // This second swap restores A, B, C.
        assertEquals(List.of("A", "B", "C"), rows(playlists));
        // Row 0 is deleted each time, so three passes empty the list whatever the order.
        for (int i = 0; i < 3; i++) {
            click(row(playlists, 0).itemView, R.id.sonostube_playlist_item_delete);
            answer(DialogAction.POSITIVE);
        }
        assertTrue(Utils.stPlaylists.isEmpty());
        // Once the last playlist is gone, the file itself is removed.
        assertFalse(playlistsFile.exists());
    }

    @Test
    public void theLibraryWaitsForTheStoragePermission() throws Exception {
        // A stored playlist is written before start, and no permission is granted in this test.
        playlistsFile.getParentFile().mkdirs();
        Files.write(playlistsFile.toPath(), "[{\"name\":\"Stored\",\"video_ids\":[\"hL7kP2vQx9A\"]}]".getBytes(StandardCharsets.UTF_8));
        start();
        RecyclerView playlists = library(R.id.sonostube_playlists);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing from the file is shown while the permission is missing.
        assertEquals(0, playlists.getAdapter().getItemCount());
        // Without the permission, creating a playlist only asks for it again.
        click(playlists.getRootView(), R.id.create_playlist_button);
        // No create dialog was opened, so the lookup by tag finds nothing.
        assertNull(dialogView(main, "Create_Fragment"));

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, as the system would deliver it; the page then
        // reads the stored file, and await waits up to 5000 ms for the row to appear.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> playlists.getAdapter().getItemCount() == 1, 5000);
        assertEquals(List.of("Stored"), rows(playlists));
    }

    @Test
    public void theStorageRowPicksAFileFromThePhoneAndPlaysIt() throws Exception {
        File clip = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp3");
        // Runs the ffmpeg command to write a two-second sine tone as the clip; a non-zero exit
        // code fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", clip.getPath()).start().waitFor());
        start();
        click(library(R.id.sonostube_playlists).getRootView(), R.id.storage_play_title);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker asks for audio and video MIME types.
        assertArrayEquals(new String[] {"audio/*", "video/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // Cancelling the picker plays nothing; a picked file plays.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves curStorageVideo null.
        assertNull(Utils.curStorageVideo);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Playback starts asynchronously; once it does, the player is open with the picked file's
        // URI.
        await(() -> Utils.curStorageVideo != null, 10000);
        assertEquals(Uri.fromFile(clip), Utils.curStorageVideo.videoUri);
        assertTrue(Utils.isOpenedPlayer);
        controller.pause().stop().destroy();  // stops its conversion
    }
}
