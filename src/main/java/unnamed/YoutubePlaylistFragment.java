/*
 * Shows a dialog fragment that lists a playlist's videos in a RecyclerView, with swipe-to-refresh
 * and load-more paging. onCreate builds the layout manager and adapter from playlistId,
 * onCreateView wires the views and listeners, and loadVideos starts a background thread for each
 * page. Paging state lives partly in this object (loading, reachedEnd, refreshing) and partly in
 * AppGlobals. There, an empty queryOverride starts from the first page and a null one is treated
 * as the end of the list. Refresh and reload both reset that shared state before loading again.
 */
package unnamed;

import android.app.Dialog;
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
import java.util.HashMap;

public class YoutubePlaylistFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    public String playlistId;
    public String playlistTitle;

    public PlaylistVideoAdapter adapter = null;
    public LinearLayoutManager layoutManager = null;
    public ProgressBar progressBar = null;
    public SwipeRefreshLayout swipeRefresh = null;
    public RecyclerView recyclerView = null;

    public ObjectWrapper itemTouchHelper = null;

    /**
     * Volatile so that reads see writes made on other threads; loadVideos sets it before starting
     * its thread and refuses to start another while it is true.
     */
    public volatile boolean loading = false;
    public volatile boolean reachedEnd = false;
    public boolean refreshing = false;

    /**
     * Static, so a saved scroll position outlives this instance and is shared by every instance;
     * -1 means nothing has been saved.
     */
    public static int savedPosition = -1, savedOffset = -1;

    public YoutubePlaylistFragment() {
    }

    public YoutubePlaylistFragment(int i) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutManager = new LinearLayoutManager(getContext());
        // Reads playlistId here, so playlistId must be set before onCreate runs.
        adapter = new PlaylistVideoAdapter(mainActivity, this, playlistId);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Window window = mainActivity.getWindow();
        WindowUtils.refreshSystemBars(window);

        // Passes the saved position and offset to layoutManager.h1 only when a position was
        // stored.
        if (savedPosition != -1) {
            layoutManager.h1(savedPosition, savedOffset);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_youtube_playlist, container, false);

        Dialog dialog = currentDialog;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The navigation bar color follows AppGlobals.autoHide, dark when it is set and
                // light otherwise; this is skipped when there is no dialog or window.
                if (AppGlobals.autoHide) {
                    WindowUtils.setNavigationBarColor(window, resources().getColor(R.color.navi_dark, null));
                } else {
                    WindowUtils.setNavigationBarColor(window, resources().getColor(R.color.navi_light, null));
                }
            }
        }

        final ImageButton playButton = (ImageButton) view.findViewById(R.id.youtube_playlist_videos_play_button);
        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.youtube_playlist_videos_close_button);
        final TextView titleTextView = (TextView) view.findViewById(R.id.youtube_playlist_videos_title);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);

        ViewStyler.styleSwipeRefresh(swipeRefresh);

        titleTextView.setTypeface(AppGlobals.regularFont);
        titleTextView.setText(playlistTitle);

        playButton.setOnClickListener(new PlaylistButtonListener(this, (byte) 0));

        closeButton.setOnClickListener(new PlaylistButtonListener(this, (byte) 1));

        progressBar = (ProgressBar) view.findViewById(R.id.youtube_playlist_videos_load);
        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_playlist_videos_list);

        // Setup RecyclerView
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.n();

        // Disable blinking animation when updating RecyclerView, which some might find annoying
        ItemAnimatorBase itemAnimator = (ItemAnimatorBase) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.changeAnimationsEnabled = false;
        }

        final InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerView.setOnTouchListener(new TouchListener2(imm, (byte) 9));

        recyclerView.j(new LoadMoreScrollListener(this, (byte) 7));

        // Wraps the adapter to attach a load-more listener; the wrapper starts hidden and is
        // attached to the list only after the listener is set.
        itemTouchHelper = ObjectWrapper.wrap(adapter);
        itemTouchHelper.setVisibleState(false);
        ((LoadMoreState) itemTouchHelper.loadMoreState).onLoadMoreListener = new PositiveClickListener(this, (byte) 24);
        itemTouchHelper.attachAdapter(recyclerView);

        return view;
    }

    /**
     * Reloads the playlist by clearing the stored query history and the query override.
     */
    @Override
    public void reloadPlaylist() {
        // A null playlistId only shows a toast. Unlike onRefresh, this leaves loading as it is, so
        // if a load is in flight, loadVideos posts its busy task instead of loading.
        if ( playlistId != null) {
            try {
                AppGlobals.historyQueries.clear();
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Ignored.
            }
            AppGlobals.queryOverride = "";
            reachedEnd = false;
            loadVideos();
        } else {
            mainActivity.showResourceToast(R.string.sonostube_playlist_not_exist);
        }
    }

    public void loadVideos() {
        // While a load is in flight, posts UI task 0 to the main thread and starts nothing.
        if (loading) {
            mainActivity.runOnUiThread(new PlaylistUiTask(this, (byte) 0));
            return;
        }
        loading = true;
        // A null queryOverride is treated as the end of the list. The toast and UI task 4 fire
        // only on the first such call because reachedEnd is then set, and loading is cleared
        // because no thread starts.
        if (AppGlobals.queryOverride == null) {
            if (!reachedEnd) {
                reachedEnd = true;
                mainActivity.showResourceToast(R.string.sonostube_no_more_videos);
                mainActivity.runOnUiThread(new PlaylistUiTask(this, (byte) 4));
            }
            loading = false;
            return;
        } else {
            // An empty queryOverride marks a first-page load; the progress bar is shown for it
            // unless a swipe refresh is running.
            if (AppGlobals.queryOverride.isEmpty() && !refreshing) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        final HashMap goht = new HashMap<>();
        final ArrayList sonosTubeVideoList = new ArrayList<>();
        // The thread receives a fresh empty list and map; loading stays true on this path.
        final Thread task = new Thread(new BackgroundTask3(this, sonosTubeVideoList, goht, (byte) 26));
        task.start();
    }

    @Override
    public void onRefresh() {
        if (playlistId != null) {
            // Clears loading first so that loadVideos starts a new load even when one is already
            // in flight.
            loading = false;
            try {
                AppGlobals.historyQueries.clear();
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Ignored.
            }
            AppGlobals.queryOverride = "";
            refreshing = true;
            reachedEnd = false;
            loadVideos();
        } else {
            mainActivity.showResourceToast(R.string.sonostube_playlist_not_exist);
            // Stops the swipe spinner, since no load is started on this path.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads and then clears fragmentShown; the search fragment is shown only when the flag was
        // already false.
        final boolean isShown = mainActivity.fragmentShown;
        mainActivity.fragmentShown = false;
        if (!isShown) {
            final String mAppLabel = AppGlobals.label;
            mainActivity.showSearchFragment();
        }
    }

}
