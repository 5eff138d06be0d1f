package frontier.sonostube.Model;

import static org.junit.Assert.assertEquals;

import frontier.sonostube.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/**
 * The speed test: the app's Python module (urlparser, through yt-dlp) finds a stream of the fixed video, and a
 * second of downloading it rates the network. With no remote parser configured, Python is the only way to a stream.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetSpeedTest {

    @Test
    public void aStreamFoundByThePythonParserRatesTheNetwork() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            Utils.networkSpeed = null;
            InternetSpeed.getInstance().testSpeed(RuntimeEnvironment.getApplication());
            for (long end = System.currentTimeMillis() + 20000; Utils.networkSpeed == null && System.currentTimeMillis() < end; )
                Thread.sleep(50);
            // a stream on this machine comes faster than 5 MB/s
            assertEquals(Utils.NetworkSpeed.High, Utils.networkSpeed);
        }
    }
}
