/*
 * Plays two search results on a room, then checks that their ids are kept in Utils.playbackHistory
 * newest first and stored in shared preferences as one string joined with "®". A second start of
 * the page opens the history dialog from the settings page. There, playing the older entry moves
 * it to the front, a row's delete (after a confirm) drops one entry, and the clear button (also
 * confirmed) empties both the list and the stored string. setUp begins from a fresh process with
 * the stored history key removed, and tearDown stops the page before closing the StandIns.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPageDriver.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.VideoHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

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

/** The playback history: what played on the room is listed newest first, played again, removed, cleared. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHistoryFragmentTest {
    private StandIns standIns;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // Removed before the first start, so the first assertions see only the two plays made by
        // this test.
        Utils.sharedPref.edit().remove(RuntimeEnvironment.getApplication().getString(R.string.key_playback_history)).commit();
        standIns = StandIns.start(true);
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    private void start() throws Exception {
        main = MainPage.start(standIns);
        // Results 0 and 1 are played, and a room must be known to play them on, so both conditions
        // are awaited before any tap.
        await(() -> Utils.searchList.size() > 3 && !Utils.allControllers.isEmpty(), 20000);
    }

    private String stored() {
        // The raw stored value, or null when the key is absent; it is compared with the in-memory
        // list after each change.
        return Utils.sharedPref.getString(main.getString(R.string.key_playback_history), null);
    }

    private void playResult(int position) throws Exception {
        // Read before the tap, so the check below waits for this row's own video to reach the
        // front of the history.
        String id = Utils.searchList.get(position).mediaId;
        ((VideoHolder) row(main.findViewById(R.id.search_list), position)).rlSelect.performClick();
        // Recorded once the room has taken the stream from the phone's server.
        assertTrue(MainPage.runUntil(30000, () -> !Utils.playbackHistory.isEmpty() && Utils.playbackHistory.get(0).equals(id)));
    }

    private View openHistory() {
        main.backToSettings();
        // The settings page holds the entry that opens the history; idling lets the page switch
        // finish before the tap.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.playback_history_container).performClick();
        return dialogView(main, "Playback_History_Fragment");
    }

    @Test
    public void playedVideosAreListedPlayedAgainRemovedAndCleared() throws Exception {
        start();
        Utils.activated = true;  // paid, set by the test
        String v0 = Utils.searchList.get(0).mediaId, v1 = Utils.searchList.get(1).mediaId;
        playResult(0);
        playResult(1);
        // v1 was played last, so it stands first.
        assertEquals(List.of(v1, v0), Utils.playbackHistory);
        // With v1 played after v0, the stored string is v1, then "®", then v0, with nothing after
        // the last id.
        assertEquals(v1 + "®" + v0, stored());

        // The next start of the page lists them, newest first; the older one plays again and moves up.
        MainPage.stop();
        // Shared preferences are not cleared again, so this start reads the two stored ids back.
        start();
        Utils.activated = true;
        View history = openHistory();
        RecyclerView list = history.findViewById(R.id.play_history_videos_list);
        await(() -> list.getAdapter().getItemCount() == 2, 10000);
        // Row 1 is the older entry, v0, whose title is that of search result 0.
        assertEquals(Utils.searchList.get(0).title, ((VideoHolder) row(list, 1)).tvTitle.getText().toString());
        ((VideoHolder) row(list, 1)).rlSelect.performClick();
        assertTrue(MainPage.runUntil(30000, () -> Utils.playbackHistory.get(0).equals(v0)));
        // Playing v0 again moves it to the front rather than adding a second copy, so there are
        // still two ids.
        assertEquals(v0 + "®" + v1, stored());

        click(history, R.id.play_history_videos_close_button);
        // Opened again so the list shows the new order, v0 then v1.
        history = openHistory();
        RecyclerView again = history.findViewById(R.id.play_history_videos_list);
        await(() -> again.getAdapter().getItemCount() == 2, 10000);
        click(history, R.id.play_history_videos_edit_button);
        // In edit mode row 1 is now v1; its delete asks first, and the positive answer removes it.
        click(row(again, 1).itemView, R.id.video_item_delete);
        answer(DialogAction.POSITIVE);
        assertEquals(List.of(v0), Utils.playbackHistory);
        assertEquals(v0, stored());

        click(history, R.id.play_history_videos_clear_button);
        answer(DialogAction.POSITIVE);
        assertTrue(Utils.playbackHistory.isEmpty());
        // Clearing stores an empty string rather than removing the key.
        assertEquals("", stored());
        click(history, R.id.play_history_videos_close_button);
        // A harmless mistake: opening the empty history.
        openHistory();
        // With no entries the history is not listed; a toast says so instead.
        assertEquals(main.getString(R.string.sonostube_no_playback_history), ShadowToast.getTextOfLatestToast());
    }
}
