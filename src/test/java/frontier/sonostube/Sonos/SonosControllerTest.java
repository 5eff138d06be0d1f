package frontier.sonostube.Sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import frontier.sonostube.Utils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Rooms are read, grouped and played through the app's SOAP client, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SonosControllerTest {

    @Test
    public void groupsTheRoomsAndPlaysOnTheGroup() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            SonosController first = new SonosController(standIns.sonosHost, standIns.sonosPort);
            assertTrue(first.getGroupTopology());
            assertEquals(2, Utils.allSingles.size());
            String coordinator = Utils.allSingles.get(0);
            // The second room's controller comes from Utils.allControllers, keyed by the same
            // string that allSingles lists for that room.
            SonosController other = Utils.allControllers.get(Utils.allSingles.get(1));

            assertNotNull(other.addToGroup(coordinator));
            // Element 2 of checkGroupTopology's result is read as a map from each coordinator to
            // its member list, with the coordinator first.
            Map<?, ?> groups = (Map<?, ?>) first.checkGroupTopology().get(2);
            assertEquals(List.of(coordinator, other.uuid), groups.get(coordinator));

            other.setVolume(35);
            assertEquals(35, other.getVolume());
            // The member plays its coordinator's track, once fetched, and the position advances.
            assertNotNull(first.play(standIns.webBase + "/media/hL7kP2vQx9A/140.m4a", ""));
            // Polls at most 100 times at 100 ms, about 10 s in all, for as long as the member
            // still reports BUFFERING.
            for (int i = 0; i < 100 && other.getPlaybackStatus().equals("BUFFERING"); i++)
                Thread.sleep(100);
            assertEquals("PLAYING", other.getPlaybackStatus());
            // Sleeping 1.1 s leaves 100 ms of slack over the 1000 ms position asserted next.
            Thread.sleep(1100);
            assertTrue(other.currentTrackTime() >= 1000);
        }
    }
}
