package frontier.sonostube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.Sonos.SonosUpnpService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the main page as a fresh process would and drives its lists and dialogs (test helper). */
public final class MainPageDriver {
    private MainPageDriver() {}

    /** Static state outlives a test: put back what a new process starts with. */
    public static void freshProcess() {
        MainPage.reset();
        Utils.allSingles.clear();
        Utils.allGroups.clear();
        Utils.bInEdit = Utils.bInEditDetail = false;
        Utils.curStorageVideo = null;
        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        Utils.isOpenedPlayer = false;
        Utils.playbackHistory.clear();
    }

    /** Starts the main page; MainPage.stop() closes it. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: hand it the Sonos discovery service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        return MainPage.started(Robolectric.buildActivity(MainActivity.class)).setup();
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Submits a query on the search page and waits for its results. */
    public static void search(MainActivity main, String query) throws InterruptedException {
        main.backToSearch();
        ShadowLooper.idleMainLooper();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Utils.searchList.clear();
        ((SearchFragment) page).setQuery(query, true);
        await(() -> !Utils.searchList.isEmpty(), 10000);
    }

    public static View dialogView(MainActivity main, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.isRemoving() ? null : dialog.getView();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message dialog on top, or null; with its text and buttons. */
    public static MaterialDialog message() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    public static String messageText() {
        MaterialDialog dialog = message();
        return dialog == null || dialog.getContentView() == null ? null : dialog.getContentView().getText().toString();
    }

    public static void answer(DialogAction action) {
        message().getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static <T extends RecyclerView.ViewHolder> T row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked") T holder = (T) list.findViewHolderForAdapterPosition(position);
        return holder;
    }

    public static void drag(RecyclerView list, View row, float dy) {
        drag(list, row, dy, true);
    }

    /** Presses on the view (a row, or a row's drag handle), holds it until the long press picks it up if hold says so, drags it by dy and lets go. */
    public static void drag(RecyclerView list, View view, float dy, boolean hold) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold)
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
