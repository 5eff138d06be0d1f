package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The rooms' grouping, changed elsewhere (another phone, the speaker's own app), is kept current while the main page runs. */
@RunWith(RobolectricTestRunner.class)
public class RunnableUtilityTest {
    private static final String LIVING = "RINCON_000E58A0B1C201400", KITCHEN = "RINCON_000E58A0B1C301400";

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    @Test
    public void aGroupingMadeElsewhereMovesTheChoiceToTheGroupAndSplittingShowsTheRoomsAgain() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            Utils.curUUID = KITCHEN;
            main.updateGroupTitle();
            Button rooms = main.findViewById(R.id.sonos_group_button);
            MainPage.runUntil(100, () -> false);
            assertEquals("Kitchen", rooms.getText().toString());

            // Elsewhere the kitchen joins the living room: the next check (every 5 s) moves the
            // choice to the group's coordinator, saves it and says so.
            SonosController kitchen = new SonosController(standIns.sonosHost, standIns.sonosPort2);
            kitchen.addToGroup(LIVING);
            assertTrue(MainPage.runUntil(15000, () -> LIVING.equals(Utils.curUUID) && Utils.allGroups.containsKey(LIVING)));
            assertEquals(List.of(LIVING, KITCHEN), Utils.allGroups.get(LIVING));
            assertEquals(LIVING, Utils.sharedPref.getString(main.getString(R.string.key_cur_uuid), null));
            assertTrue(MainPage.runUntil(1000, () -> rooms.getText().toString().equals("Living Room + Kitchen")));
            assertEquals(main.getString(R.string.sonostube_group_change), ShadowToast.getTextOfLatestToast());

            // The kitchen leaves again: both rooms are single, the living room stays chosen.
            kitchen.removeFromGroup();
            assertTrue(MainPage.runUntil(15000, () -> Utils.allGroups.isEmpty() && Utils.allSingles.size() == 2));
            assertEquals(LIVING, Utils.curUUID);
            assertTrue(MainPage.runUntil(1000, () -> rooms.getText().toString().equals("Living Room")));
        }
    }
}
