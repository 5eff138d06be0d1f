package frontier.sonostube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Sonos.SonosUpnpService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** Test helper: the main page started as the program starts it, against the stand-ins. */
public final class MainPage {

    private MainPage() {}

    /** Static state outlives a test; each test starts as a fresh process would. */
    public static void reset() {
        Utils.initialized = false;
        Utils.searchHistory.clear();
        Utils.searchQ = null;
        Utils.userQueried = false;
        Utils.allControllers.clear();
        Utils.curUUID = null;
        Utils.mainDevice = null;
        Utils.sonosing = false;
        Utils.apiKey = null;
        Utils.apiKeys.clear();
        Utils.apiKeyWeights.clear();
        Utils.currentNotice = "";
        Utils.latestVersion = "0";
        Utils.selTopicId = "trend";
        Utils.activated = false;
        Utils.limitDate = null;
        Utils.autoplay = true;
        Utils.selListMode = null;
        Utils.curYTVideo = Utils.preYTVideo = Utils.nextYTVideo = null;
        Utils.detailList.clear();
        Utils.autoplayHistory.clear();
        Utils.stSubscriptions.clear();
        Utils.fPlaylists.clear();
        Utils.stPlaylists.clear();
        Utils.bLoadedSonosTubeSubscriptions = Utils.bLoadedFavoritePlaylists = Utils.bLoadedSonosTubePlaylists = false;
    }

    /** Starts the main page; the Sonos search service is bound as Android would bind it. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (the app works on its own threads), at most millis. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The list row at the position, laid out on a tall screen. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the stand-ins on a copy of their data, the catalogue and the app config changed. */
    public static StandIns standInsWith(UnaryOperator<String> catalogue, UnaryOperator<String> config) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        dir.toFile().deleteOnExit();
        Path data = Paths.get("stubs/standin");
        Files.writeString(dir.resolve("catalogue.txt"), catalogue.apply(Files.readString(data.resolve("catalogue.txt"))), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("app_config.json"), config.apply(Files.readString(data.resolve("app_config.json"))), StandardCharsets.UTF_8);
        System.setProperty("standin.dir", dir.toString());
        try {
            return StandIns.start(true);
        } finally {
            System.clearProperty("standin.dir");
            dir.resolve("catalogue.txt").toFile().deleteOnExit();
            dir.resolve("app_config.json").toFile().deleteOnExit();
        }
    }
}
