/*
 * Sets sound values directly on the Living Room speaker, starts the main page, and reloads the
 * rooms through SonosRegistryListener so Utils holds those values. It then opens the room's
 * EqualizerFragment through the room-list dialog, checks what the controls show, and reads changes
 * made on the controls back from the speaker. The reset button is checked to restore neutral
 * values. The waitFor helper polls while idling the main looper, and the open helper repeats the
 * clicks a user would make; a second room is opened last to check its rows stay hidden.
 */
package frontier.sonostube.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosIndex;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Utils;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** A room's sound: bass, treble, loudness, night sound, speech enhancement and reset, read from and written to the room. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerFragmentTest {

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    /**
     * Polls for up to 5 s, idling 20 ms of main-looper time and sleeping 20 ms on each pass, then
     * asserts once more, so a timeout fails with the condition still false instead of passing
     * silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A linear search by name over Utils.allControllers; a missing room throws AssertionError with
     * that name and fails the test.
     */
    private static SonosController room(String name) {
        for (SonosController room : Utils.allControllers.values())
            if (room.name.equals(name)) return room;
        throw new AssertionError(name);
    }

    /** The search page's room button opens the room list; the room's equalizer button opens its sound. */
    private static View open(MainActivity main, SonosController room) {
        main.findViewById(R.id.sonos_group_button).performClick();
        ShadowLooper.idleMainLooper();
        // The room list is the latest dialog, a MaterialDialog, whose RecyclerView rows follow the
        // order of Utils.sonosIndices.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        int position = 0;
        // Skips to the room's Controller row, because the indices also hold rows of other kinds;
        // there is no bound check, so a room that is not listed runs past the end and throws.
        while (!(Utils.sonosIndices.get(position).uuid.equals(room.uuid) && Utils.sonosIndices.get(position).sonosRow == SonosIndex.SonosRow.Controller))
            position++;
        MainPage.row(list, position).itemView.findViewById(R.id.equalizer_button).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment is found by its tag; requireView throws if its view has not been created
        // yet.
        return ((EqualizerFragment) main.getSupportFragmentManager().findFragmentByTag("Equalizer_Fragment")).requireView();
    }

    @Test
    public void theRoomsSoundIsShownChangedOnTheRoomAndReset() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
            SonosController living = room("Living Room");
            living.setBass(3);
            living.setTreble(-2);
            living.setLoudness(false);
            living.setEQ("NightMode", 1);
            MainActivity main = MainPage.start();
            // The discovery reads each room's sound.
            assertTrue(new SonosRegistryListener(main).loadRooms(standIns.sonosHost, standIns.sonosPort));
            // Looks the room up again after loadRooms, so the controller used below is the one now
            // held in Utils.allControllers.
            living = room("Living Room");

            View view = open(main, living);
            assertEquals("Living Room", ((TextView) view.findViewById(R.id.equalizer_title)).getText().toString());
            SeekBar bass = view.findViewById(R.id.equalizer_bass_bar), treble = view.findViewById(R.id.equalizer_treble_bar);
            Switch loudness = view.findViewById(R.id.equalizer_loudness);
            Switch night = view.findViewById(R.id.equalizer_night), speech = view.findViewById(R.id.equalizer_speech);
            // Progress is the value offset by 10, so 0 sits in the middle: bass 3 shows as 13 and
            // treble -2 shows as 8.
            assertEquals(13, bass.getProgress());
            assertEquals(8, treble.getProgress());
            assertEquals("-2", ((TextView) view.findViewById(R.id.equalizer_treble_number)).getText().toString());
            assertFalse(loudness.isChecked());
            // Night sound and speech enhancement show once the room answers them.
            View nightRow = view.findViewById(R.id.equalizer_night_row);
            // Waits because these rows only become visible after the room answers, unlike the
            // bars, which are already set when the view opens.
            waitFor(() -> nightRow.getVisibility() == View.VISIBLE);
            assertTrue(night.isChecked());
            assertEquals(View.VISIBLE, view.findViewById(R.id.equalizer_speech_row).getVisibility());
            assertFalse(speech.isChecked());

            SonosController room = living;
            // Progress 15 sets bass 5 and progress 4 sets treble -6, the values the wait below
            // expects on the speaker.
            bass.setProgress(15);
            treble.setProgress(4);
            loudness.performClick();
            night.performClick();
            speech.performClick();
            // Night sound goes from 1 to 0 and speech enhancement from off to 1, each toggled by
            // one click.
            waitFor(() -> room.getBass() == 5 && room.getTreble() == -6 && room.getLoudness()
                    && Integer.valueOf(0).equals(room.getEQ("NightMode")) && Integer.valueOf(1).equals(room.getEQ("DialogLevel")));
            waitFor(() -> "5".equals(((TextView) view.findViewById(R.id.equalizer_bass_number)).getText().toString()));
            assertEquals(5, Utils.basses.get(room.uuid).intValue());

            // Loudness is cleared on the speaker directly, so the loudness found on after the
            // reset comes from the reset itself.
            room.setLoudness(false);
            view.findViewById(R.id.equalizer_reset).performClick();
            // Progress 10 on both bars means bass and treble are back at 0.
            waitFor(() -> bass.getProgress() == 10 && treble.getProgress() == 10);
            waitFor(() -> room.getBass() == 0 && room.getTreble() == 0 && room.getLoudness());
            assertTrue(loudness.isChecked());

            // The other room has no night sound or speech enhancement: their rows stay hidden.
            view.findViewById(R.id.equalizer_ok).performClick();
            // Idling lets the fragment close before the room list is opened again.
            ShadowLooper.idleMainLooper();
            View kitchen = open(main, room("Kitchen"));
            // A wait cannot prove that something stays unchanged, so the test gives the room 500
            // ms to answer and then checks that the rows are still hidden.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, kitchen.findViewById(R.id.equalizer_night_row).getVisibility());
            assertEquals(View.GONE, kitchen.findViewById(R.id.equalizer_speech_row).getVisibility());
        }
    }
}
