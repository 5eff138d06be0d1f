/*
 * Inflates every XML file in src/main/res/layout under theme_dark, skipping any whose
 * package-qualified view class or layout_behavior class cannot be loaded, and requires more than
 * 40 to inflate. A second test inflates the ungrouped room row under theme_light and checks the
 * root type and id its adapter depends on.
 */
package frontier.sonostube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of res/layout inflates in the app's theme, with the structure the code relies on. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final Pattern CLASS = Pattern.compile("<([a-z]\\w*(?:\\.\\w+)+)|layout_behavior=\"([\\w.]+)\"");

    /** Layouts naming a custom view class that is not in the build yet are left for later. */
    private static boolean classesPresent(File xml) throws Exception {
        Matcher m = CLASS.matcher(new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
        while (m.find()) {
            try {
                // A null group 1 means the match was a layout_behavior value.
                Class.forName(m.group(1) != null ? m.group(1) : m.group(2));
            } catch (ClassNotFoundException e) {
                System.out.println("LayoutsTest: " + xml.getName() + " waits for " + e.getMessage());
                // The first missing class ends the scan and skips the whole file.
                return false;
            }
        }
        return true;
    }

    private static View inflate(Context context, int id) {
        // A parent with attachToRoot false applies the root's layout params without attaching it.
        return LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
    }

    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.theme_dark);
        List<String> inflated = new ArrayList<>();
        for (File xml : new File("src/main/res/layout").listFiles()) {
            // The file name gives the R.layout field, e.g. "search_view.xml" becomes search_view.
            String name = xml.getName().replace(".xml", "");
            if (!classesPresent(xml)) continue;
            int id = R.layout.class.getField(name).getInt(null);
            FrameLayout parent = new FrameLayout(context);
            // search_view is inflated straight into the parent; every other layout is inflated
            // detached and then added.
            if (name.equals("search_view")) {
                LayoutInflater.from(context).inflate(id, parent, true);
            } else {
                parent.addView(LayoutInflater.from(context).inflate(id, parent, false));
            }
            inflated.add(name);
        }
        // Guards against the skip check quietly passing the test with few layouts inflated.
        assertTrue(inflated.size() > 40);
    }

    @Test
    public void rowsHaveTheShapeTheAdaptersCastTo() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.theme_light);
        // SonosRoomAdapter casts the inflated root to TextView; the holder finds it by id.
        View ungrouped = inflate(context, R.layout.sonos_ungrouped_item);
        assertTrue(ungrouped instanceof TextView);
        assertEquals(R.id.ungrouped_title, ungrouped.getId());
    }
}
