package frontier.sonostube.YouTube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import frontier.sonostube.MainPage;
import frontier.sonostube.Utils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The video API calls: a refused key is swapped for another one of the configuration. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    @Test
    public void aRefusedKeyIsSwappedForAnotherAndAnUnknownUserHasNoChannel() throws Exception {
        MainPage.reset();
        try (StandIns standIns = StandIns.start(true)) {
            Utils.apiKeys.addAll(Arrays.asList("revoked-key", "standin-key-2"));
            // The refused key weighs nothing, so a new pick is the other one.
            Utils.apiKeyWeights.addAll(Arrays.asList(0, 1));
            Utils.apiKey = "revoked-key";
            Utils.maxKeyTries = 3;
            JSONObject chart = YouTube.fetchTrends("global");
            assertNotNull(chart);
            assertEquals("standin-key-2", Utils.apiKey);
            assertEquals("hL3mR8wZt1B", chart.getJSONArray("items").getJSONObject(0).getString("id"));

            assertEquals("UCd5Nn6yXx3kJ8bF2cRv0Hsq", YouTube.getChannelId("bluehourtrio"));
            assertNull(YouTube.getChannelId("nosuchuser"));
        }
    }
}
