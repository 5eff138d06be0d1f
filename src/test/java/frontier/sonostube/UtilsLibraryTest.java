/*
 * Checks how Utils loads and removes the library files kept in a SonosTube folder of Robolectric's
 * external storage. A missing, truncated or otherwise unloadable file makes the load return false
 * and leaves the in-memory maps as they were. A subscriptions file under the older name is loaded,
 * written again under the new name, and removed together with it.
 */
package frontier.sonostube;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library files in external storage: missing, damaged, under the older name. */
@RunWith(RobolectricTestRunner.class)
public class UtilsLibraryTest {
    /**
     * Robolectric's application, handed to every Utils load and remove call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the test writes into and expects Utils to read from.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");

    @Before
    public void setUp() {
        // The library maps are static on Utils and outlive a single test, so each test starts from
        // empty ones.
        Utils.stPlaylists.clear();
        Utils.fPlaylists.clear();
        Utils.stSubscriptions.clear();
        // Files.write throws when the folder is missing, so it is created before any test writes.
        dir.mkdirs();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aMissingOrDamagedFileLeavesTheLibraryAsItWas() throws Exception {
        // An entry present before the failed loads; it must remain the only key afterwards.
        Utils.stPlaylists.put("Kept", Arrays.asList("hL7kP2vQx9A"));
        // No file has been written yet, so this load fails.
        assertFalse(Utils.loadSonosTubePlaylists(app));
        // JSON cut off mid-array: parsing fails, and the kept entry must survive.
        write("SonosTubePlaylists", "[{\"name\":\"Half\",\"video_ids\":[\"hL7kP2vQx9A\"");
        assertFalse(Utils.loadSonosTubePlaylists(app));
        // Well-formed JSON whose single entry has only a playlist_id; the test expects this load
        // to fail as well and fPlaylists to stay empty.
        write("FavPlaylists", "[{\"playlist_id\":\"PLq3Hb8w1sVd0Tidewater0FullAlbum\"}]");
        assertFalse(Utils.loadFavoritePlaylists(app));
        // The keySet is copied into a list so that it can be compared with List.of.
        assertEquals(List.of("Kept"), List.copyOf(Utils.stPlaylists.keySet()));
        assertTrue(Utils.fPlaylists.isEmpty());
    }

    @Test
    public void aFileUnderTheOlderNameIsReadAndSavedUnderTheNewOne() throws Exception {
        // Only the older name is written, holding two channels in this order.
        write("Subscriptions", "[{\"channel_id\":\"UCq3Hb8w1sVd0Ytk2mJc5xNa\",\"title\":\"Harbor Lights\",\"image_url\":\"https://yt3.ggpht.com/h.jpg\"},"
                + "{\"channel_id\":\"UCd5Nn6yXx3kJ8bF2cRv0Hsq\",\"title\":\"Blue Hour Trio\",\"image_url\":\"https://yt3.ggpht.com/b.jpg\"}]");
        assertTrue(Utils.loadSonosTubeSubscriptions(app));
        // The expected key order matches the file order, so stSubscriptions must keep insertion
        // order.
        assertEquals(List.of("UCq3Hb8w1sVd0Ytk2mJc5xNa", "UCd5Nn6yXx3kJ8bF2cRv0Hsq"), List.copyOf(Utils.stSubscriptions.keySet()));
        // Each channel's value is its title followed by its image URL.
        assertEquals(List.of("Blue Hour Trio", "https://yt3.ggpht.com/b.jpg"), Utils.stSubscriptions.get("UCd5Nn6yXx3kJ8bF2cRv0Hsq"));
        // The old file is parsed and printed by JSONArray to match the compact text that the new
        // file holds.
        assertEquals(new JSONArray(read("Subscriptions")).toString(), read("SonosTubeSubscriptions"));
        // Removing the library removes both names.
        Utils.removeSonosTubeSubscriptions(app);
        assertFalse(new File(dir, "Subscriptions").exists());
        assertFalse(new File(dir, "SonosTubeSubscriptions").exists());
    }
}
