package frontier.sonostube.Sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import frontier.sonostube.Utils;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The rooms of a household are read from one speaker and a room's volume is set, over SOAP (the HTTP client stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SonosControllerTest {

    @Test
    public void roomsAreReadAndAVolumeIsSet() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
            assertEquals(2, Utils.allControllers.size());
            SonosController kitchen = null;
            for (SonosController controller : Utils.allControllers.values())
                if (controller.name.equals("Kitchen")) kitchen = controller;
            assertEquals(30, kitchen.getVolume());
            kitchen.setVolume(37);
            assertEquals(37, kitchen.getVolume());
        }
    }

    @Test
    public void aSpeakerThatDoesNotAnswerGivesNoTopology() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new SonosController("127.0.0.1", closedPort).getGroupTopology());
    }
}
