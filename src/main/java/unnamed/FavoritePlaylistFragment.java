/*
 * Shows one playlist's videos in a RecyclerView with swipe-to-refresh, play and close buttons.
 * reload and onRefresh reset the shared query state in AppGlobals and call loadMore, which uses
 * the volatile loading flag to allow only one load at a time and starts BackgroundTask3 on a new
 * thread. A null AppGlobals.queryOverride marks the end of results, while an empty one marks a
 * first page. onCreate builds the layout manager and adapter that onCreateView attaches, so
 * playlistId must be set before onCreate and title before onCreateView. A static scroll position,
 * shared by all instances, is reapplied on each resume.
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
import java.util.HashMap;

public class FavoritePlaylistFragment extends BaseFragment implements Refreshable {

    /**
     * Value -1 means no position is saved, and onResume then leaves the list where it is.
     */
    public static int savedScrollIndex = -1;
    public static int savedScrollOffset = -1;
    public String playlistId;
    public String title;
    public PlaylistAdapter videoAdapter;
    public LinearLayoutManager layoutManager;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView videoList;
    public ObjectWrapper touchHelper;
    /**
     * Volatile, so a value written on one thread is seen by the others.
     */
    public volatile boolean loading;
    public volatile boolean noMoreVideos;
    /**
     * Marks a swipe-driven load, so loadMore does not show the progress bar on top of the swipe
     * spinner.
     */
    public boolean refreshing;

    public FavoritePlaylistFragment() {
        videoAdapter = null;
        layoutManager = null;
        progressBar = null;
        swipeRefresh = null;
        videoList = null;
        touchHelper = null;
        loading = false;
        noMoreVideos = false;
        refreshing = false;
    }

    /**
     * Leaves every field at its Java default, which matches the values the no-argument constructor
     * assigns.
     */
    public FavoritePlaylistFragment(int i) {}

    @Override
    public final void onResume() {
        called = true;

        Checks2.applyWindowInsets(activity.getWindow());

        // Restore the saved scroll position, if any
        if (savedScrollIndex != -1) {
            layoutManager.h1(savedScrollIndex, savedScrollOffset);
        }
    }

    @Override
    public final void reload() {
        if (playlistId != null) {
            try {
                // An ArrayIndexOutOfBoundsException from clear is swallowed, so the reload still
                // goes ahead.
                AppGlobals.historyQueries.clear();
            } catch (ArrayIndexOutOfBoundsException exception) { }

            // An empty string makes loadMore fetch a first page and show the progress bar, whereas
            // null would mean that no pages are left.
            AppGlobals.queryOverride = "";
            noMoreVideos = false;
            loadMore();
        } else {
            activity.showResourceToast(R.string.sonostube_playlist_not_exist);
        }
    }

    public final void loadMore() {
        // While a load is running, no second load starts; UiTask3 mode 3 is posted to the UI
        // thread instead.
        if (loading) {
            activity.runOnUiThread(new UiTask3(this, (byte) 3));
            return;
        }

        loading = true;

        if (AppGlobals.queryOverride == null) {
            // The toast and UiTask3 mode 4 happen once per exhausted query, until reload or
            // onRefresh clears noMoreVideos again, and loading is released either way.
            if (noMoreVideos == false) {
                noMoreVideos = true;
                activity.showResourceToast(R.string.sonostube_no_more_videos);
                activity.runOnUiThread(new UiTask3(this, (byte) 4));
            }

            loading = false;
            return;
        }

        // The progress bar shows only for a first page that is not a swipe refresh.
        if (AppGlobals.queryOverride.isEmpty() && refreshing == false) {
            progressBar.setVisibility(View.VISIBLE);
        }

        HashMap query = new HashMap();
        ArrayList videos = new ArrayList();
        // loading is still true when this returns, so further loadMore calls take the early branch
        // until something sets it false.
        new Thread(new BackgroundTask3(this, videos, query, (byte) 7)).start();
    }

    @Override
    public final void onRefresh() {
        if (playlistId != null) {
            // Unlike reload, a refresh first clears loading, so it starts a new load even while
            // one is running.
            loading = false;

            try {
                AppGlobals.historyQueries.clear();
            } catch (ArrayIndexOutOfBoundsException exception) { }

            AppGlobals.queryOverride = "";
            refreshing = true;
            noMoreVideos = false;
            loadMore();
        } else {
            activity.showResourceToast(R.string.sonostube_playlist_not_exist);
            // Stops the spinner that the swipe started, since no load will run to end it.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so that both exist before the view is built;
        // the adapter takes whatever playlistId holds at this point.
        layoutManager = new LinearLayoutManager(activity);
        videoAdapter = new PlaylistAdapter(activity, this, playlistId);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_favorite_playlist, container, false);

        // The status bar is tinted only when the fragment is shown as a dialog, dark when
        // AppGlobals.autoHide is set and light otherwise.
        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                if (AppGlobals.autoHide) {
                    Checks2.setStatusBarColor(window, getFragmentResources().getColor(R.color.navi_dark, null));
                } else {
                    Checks2.setStatusBarColor(window, getFragmentResources().getColor(R.color.navi_light, null));
                }
            }
        }

        ImageButton playButton = (ImageButton) rootView.findViewById(R.id.favorite_playlist_videos_play_button);
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.favorite_playlist_videos_close_button);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        CommonUtil.applySwipeRefreshTheme(swipeRefresh);
        TextView titleView = (TextView) rootView.findViewById(R.id.favorite_playlist_videos_title);
        titleView.setTypeface(AppGlobals.regularFont);
        titleView.setText(title);
        // ClickListener modes 0 and 1 tell the play and close buttons apart.
        playButton.setOnClickListener(new ClickListener(this, (byte) 0));
        closeButton.setOnClickListener(new ClickListener(this, (byte) 1));
        progressBar = (ProgressBar) rootView.findViewById(R.id.favorite_playlist_videos_load);
        videoList = (RecyclerView) rootView.findViewById(R.id.favorite_playlist_videos_list);
        videoList.setHasFixedSize(false);
        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(videoAdapter);
        videoList.n();

        TranslateItemAnimator itemAnimator = (TranslateItemAnimator) videoList.getItemAnimator();

        if (itemAnimator != null) {
            itemAnimator.hasPendingChanges = false;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        videoList.setOnTouchListener(new TouchListener2(inputMethodManager, (byte) 0));
        videoList.j(new LoadMoreScrollListener(this, (byte) 1));
        // The wrapper around the adapter gets its hidden state and its ChunkWriter2 mode 25
        // load-more listener before it is attached to the list.
        touchHelper = ObjectWrapper.wrap(videoAdapter);
        touchHelper.setVisibleState(false);
        ((LoadMoreModule) touchHelper.loadMoreModule).loadMoreListener = new ChunkWriter2(this, (byte) 25);
        touchHelper.attachAdapter(videoList);
        return rootView;
    }

    @Override
    public final void onStop() {
        super.onStop();

        // fragmentShown is consumed, being reset to false on every stop, and the activity switches
        // to the web fragment only when the flag was already false.
        boolean visible = activity.fragmentShown;
        activity.fragmentShown = false;

        if (visible == true) {
            return;
        }

        String query = AppGlobals.label;
        activity.showWebFragment();
    }
}
