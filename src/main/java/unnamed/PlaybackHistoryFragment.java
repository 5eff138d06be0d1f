/*
 * Shows the playback history as a RecyclerView list, with pull-to-refresh and swipe-to-delete.
 * onCreate builds the layout manager and adapter, which onCreateView then wires into the inflated
 * list, so onCreate must run first. Each onStart empties the adapter and starts a load, and a
 * pull-to-refresh starts the same load. The class-level scroll position is restored on resume.
 * onPause clears the global filter flag and either consumes the activity's fragmentShown flag or
 * asks the activity to show settings.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.R;

import java.util.ArrayList;

public class PlaybackHistoryFragment extends BaseFragment implements Refreshable {

    /**
     * Static, so the position outlives each instance; -1 means there is nothing to restore, and
     * onResume scrolls only when it differs.
     */
    public static int savedScrollPosition = -1;
    public static int savedScrollOffset = -1;
    public DeviceListAdapter historyAdapter = null;
    public LinearLayoutManager layoutManager = null;
    public ProgressBar loadingProgressBar = null;
    public SwipeRefreshLayout swipeRefreshLayout = null;
    public RecyclerView videosRecyclerView = null;
    /**
     * Set by onRefresh and read by loadHistory to keep the progress bar hidden while the swipe
     * spinner is already visible; nothing here resets it.
     */
    public boolean refreshRequested = false;

    @Override
    public final void onResume() {
        this.called = true;
        Checks2.updateSystemBars(this.activity.getWindow());
        // Relies on layoutManager from onCreate; the saved offset is passed together with the
        // position.
        if (savedScrollPosition != -1) {
            this.layoutManager.scrollToPositionWithOffset(
                    savedScrollPosition,
                    savedScrollOffset
            );
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutManager = new LinearLayoutManager(this.activity);
        this.historyAdapter = new DeviceListAdapter(this.activity, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        var root = inflater.inflate(R.layout.fragment_playback_history, container, false);
        // Does nothing unless the fragment has a dialog with a window.
        this.applyNavigationBarColor();
        var clearButton = (ImageButton) root.findViewById(R.id.play_history_videos_clear_button);
        var closeButton = (ImageButton) root.findViewById(R.id.play_history_videos_close_button);
        var sortButton = (ImageButton) root.findViewById(R.id.play_history_videos_edit_button);
        this.swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        CommonUtil.applySwipeRefreshTheme(this.swipeRefreshLayout);
        var title = (TextView) root.findViewById(R.id.play_history_videos_title);
        title.setTypeface(AppGlobals.regularFont);
        // The same listener class serves both buttons, and its tag tells them apart: 0 for clear
        // and 1 for close.
        clearButton.setOnClickListener(new ClearHistoryClickListener(this, (byte) 0));
        // The sort button gets itself passed in with tag 7.
        sortButton.setOnClickListener(new ClickDispatcher(this, sortButton, (byte) 7));
        closeButton.setOnClickListener(new ClearHistoryClickListener(this, (byte) 1));
        this.loadingProgressBar = (ProgressBar) root.findViewById(R.id.play_history_videos_load);
        this.videosRecyclerView = (RecyclerView) root.findViewById(R.id.play_history_videos_list);
        this.videosRecyclerView.setHasFixedSize(false);
        this.videosRecyclerView.setLayoutManager(this.layoutManager);
        this.videosRecyclerView.setAdapter(this.historyAdapter);
        this.videosRecyclerView.n();
        // The null check covers a list with no item animator; when one is present, change
        // animations are turned off.
        var animator = (TranslateItemAnimator) this.videosRecyclerView.getItemAnimator();
        if (animator != null) {
            animator.supportsChangeAnimations = false;
        }
        // Swipe-to-delete works on the same adapter the list shows, so removals act directly on
        // the displayed items.
        var swipeHandler = new SwipeDeleteCallback(this.historyAdapter, this.activity);
        var itemTouchHelper = new SwipeHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(this.videosRecyclerView);
        var imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The touch listener is given the input method manager, with tag 5.
        this.videosRecyclerView.setOnTouchListener(new TouchListener2(imm, (byte) 5));
        this.videosRecyclerView.j(new ScrollListener2(this, (byte) 3));
        return root;
    }

    private void applyNavigationBarColor() {
        if (this.dialog == null) {
            return;
        }

        Window window = this.dialog.getWindow();
        if (window == null) {
            return;
        }

        // The global autoHide flag picks the dark navigation colour, and the light one otherwise.
        if (AppGlobals.autoHide) {
            Checks2.setNavigationBarColor(window, this.getResources().getColor(R.color.navi_dark, null));
        } else {
            Checks2.setNavigationBarColor(window, this.getResources().getColor(R.color.navi_light, null));
        }
    }

    @Override
    public final void onStart() {
        // The raw cast assumes items is an ArrayList; an ArrayIndexOutOfBoundsException during
        // clearing is swallowed so that the start sequence still runs.
        try {
            ((ArrayList) this.historyAdapter.items).clear();
        } catch (ArrayIndexOutOfBoundsException exc) {
        }
        this.videosRecyclerView.getRecycledViewPool().a();
        // The adapter is refreshed while empty, and then a fresh load begins.
        this.historyAdapter.refreshItems();
        this.loadHistory();
    }

    public final void loadHistory() {
        // The progress bar is only shown when the load was not started by a pull-to-refresh.
        if (!this.refreshRequested) {
            this.loadingProgressBar.setVisibility(View.VISIBLE);
        }
        // Every call hands a new empty list to VideoListLoader with tag 0 and runs it on its own
        // new thread, so the UI thread does not wait for it.
        ArrayList items = new ArrayList<>();
        var fileParser = new VideoListLoader(this, items, (byte) 0);
        var workerThread = new Thread(fileParser);
        workerThread.start();
    }

    @Override
    public final void onRefresh() {
        this.refreshRequested = true;
        this.loadHistory();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The filter flag is reset every time the fragment pauses.
        AppGlobals.hasActiveFilter = false;
        // A true fragmentShown is consumed here and settings are not opened; only a false flag
        // leads to showSettings.
        if (this.activity.fragmentShown) {
            this.activity.fragmentShown = false;
        } else {
            this.activity.showSettings();
        }
    }
}
