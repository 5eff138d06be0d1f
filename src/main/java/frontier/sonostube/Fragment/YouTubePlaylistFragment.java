/*
 * Shows the videos of one YouTube playlist in a dialog list and loads them page by page on a
 * background thread. The first page is requested when the view is created. Later pages are
 * requested when the user scrolls near the end, when scrolling stops at the bottom, or when the
 * load-more footer fires. A swipe refresh clears everything and starts again. Paging state lives
 * in the static `Utils.ytPageToken` (empty string means the first page, null means no pages
 * remain) and `Utils.ytVideoIdList`, which removes duplicate ids across pages. Each page needs two
 * requests, the playlist items and then their durations and statistics, and only the videos that
 * survive both reach the adapter on the UI thread.
 */
package frontier.sonostube.Fragment;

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
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Media.YouTubePlaylistVideoAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The swipe layout calls `onRefresh` through this listener, and `fetchYouTubePlaylistVideos` also
 * calls it later when a refresh had to wait.
 */
public class YouTubePlaylistFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    private String playlistTitle;
    private String playlistId;
    private YouTubePlaylistVideoAdapter ytPlaylistVideoAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    /**
     * These are static, so the scroll position outlives the instance, and the next dialog opened
     * restores it in `onResume`; -1 means no position has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvVideos = null;
    private LoadMoreWrapper mWrapper = null;

    /**
     * These flags are volatile because the fetch thread writes them while the UI thread reads
     * them. `fetchedAllVideos` makes sure the "no more videos" toast is shown only once per load
     * cycle.
     */
    private volatile boolean fetching = false;
    private volatile boolean fetchedAllVideos = false;
    private volatile boolean refreshPending = false;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; such an
     * instance gets its id and title back from the arguments in `onCreate`.
     */
    public YouTubePlaylistFragment() {}

    private YouTubePlaylistFragment(String playlistId, String playlistTitle) {
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
    }

    /**
     * The id and title go into the arguments bundle as well as the fields, because only the bundle
     * survives re-creation through the no-argument constructor.
     */
    public static YouTubePlaylistFragment newInstance(String playlistId, String playlistTitle) {
        YouTubePlaylistFragment fragment = new YouTubePlaylistFragment(playlistId, playlistTitle);
        Bundle args = new Bundle();
        args.putString("playlistId", playlistId);
        args.putString("playlistTitle", playlistTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getString("playlistId");
            playlistTitle = args.getString("playlistTitle");
        }
        // The layout manager and adapter are built here, before any view exists, so `onCreateView`
        // and the scroll listener can rely on them being non-null.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        ytPlaylistVideoAdapter = new YouTubePlaylistVideoAdapter(activity, this, playlistId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_youtube_playlist, container, false);

        // The navigation bar colour follows `Utils.darkMode`; with no dialog or window this step
        // is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                if (Utils.darkMode) {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }
            }
        }

        ImageButton playImageButton = rootView.findViewById(R.id.youtube_playlist_videos_play_button);
        ImageButton closeImageButton = rootView.findViewById(R.id.youtube_playlist_videos_close_button);
        swipe = rootView.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);
        TextView titleText = rootView.findViewById(R.id.youtube_playlist_videos_title);
        titleText.setTypeface(Utils.boldPanton);
        titleText.setText(playlistTitle);

        playImageButton.setOnClickListener(v -> {
            ytPlaylistVideoAdapter.playAll();
        });

        closeImageButton.setOnClickListener(v -> {
            dismiss();
        });

        loadingIndicator = rootView.findViewById(R.id.youtube_playlist_videos_load);

        rvVideos = rootView.findViewById(R.id.youtube_playlist_videos_list);
        rvVideos.setHasFixedSize(false);
        rvVideos.setLayoutManager(itemListLayoutManager);
        rvVideos.setAdapter(ytPlaylistVideoAdapter);

        rvVideos.clearOnScrollListeners();

        // Turning off change animations lets rows redraw in place after data updates, without the
        // item animator's cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) rvVideos.getItemAnimator();
        if (animator != null) animator.setSupportsChangeAnimations(false);

        final InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the soft keyboard; returning false leaves the event to the
        // RecyclerView, so scrolling still works.
        rvVideos.setOnTouchListener((v, event) -> {
            if (keyboard != null) keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first visible position and its pixel offset from the top padding are saved
                // so `onResume` can restore the exact scroll spot with
                // `scrollToPositionWithOffset`.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View topView = recyclerView.getChildAt(0);
                top = (topView == null) ? 0 : (topView.getTop() - recyclerView.getPaddingTop());
                // Only a downward scroll can start a load. The threshold is 80% of the loaded
                // items: with 20 items, first visible position 11 and 5 rows on screen, 11+5=16 is
                // at least 16, so the next page is requested.
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int firstVisibleItemPosition = itemListLayoutManager.findFirstVisibleItemPosition();
                    if (visibleItemCount+firstVisibleItemPosition >= (totalItemCount*0.8)) {
                        // A non-null token, including the empty string, means more pages may
                        // exist, so the footer is switched on.
                        if (Utils.ytPageToken != null) activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                        if (!YouTubePlaylistFragment.this.fetching) {
                            // A non-empty token names the next page. The empty string means the
                            // first page has not been replaced by a real token yet, so nothing is
                            // started. Null means paging has ended and the user is told once.
                            if (Utils.ytPageToken != null && !Utils.ytPageToken.equals("")) {
                                fetchYouTubePlaylistVideos();
                            } else if (Utils.ytPageToken == null && !fetchedAllVideos) {
                                fetchedAllVideos = true;
                                activity.showToast(R.string.sonostube_no_more_videos);
                                activity.runOnUiThread(() -> swipe.setRefreshing(false));
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every change of scroll state re-checks whether the list rests at the bottom,
                // which covers cases where `onScrolled` reported no downward movement.
                loadAgain();
            }
        });

        // The wrapper around the adapter starts disabled and is only enabled once a page token is
        // known. Its listener fetches only while it is enabled, and the fetch thread turns it off
        // when paging ends.
        mWrapper = LoadMoreWrapper.with(ytPlaylistVideoAdapter);
        mWrapper.setLoadMoreEnabled(false);
        mWrapper.setListener(wrapper -> {
            if (wrapper.getLoadMoreEnabled()) fetchYouTubePlaylistVideos();
        });
        mWrapper.into(rvVideos);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shared paging state is reset before the first fetch: the duplicate-id list is emptied
        // and the token is set to the empty string, which marks the first page.
        if (playlistId != null) {
            try {
                Utils.ytVideoIdList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            Utils.ytPageToken = "";
            fetchedAllVideos = false;
            fetchYouTubePlaylistVideos();
        } else {
            activity.showToast(R.string.sonostube_playlist_not_exist);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The static position from the last scroll is reapplied, which can include one saved by an
        // earlier instance.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the dialog returns to the info screen once if `Utils.toInfo` is set, clearing
        // the flag; otherwise it returns to search.
        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else {
            activity.backToSearch();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        if (playlistId != null) {
            // While an earlier fetch is still running, the refresh is deferred; that fetch runs it
            // again once it has finished, so two fetches never run at once.
            refreshPending = true;
            if (fetching) {
                return;
            }
            // The reset below clears the duplicate-id list, the token, the adapter rows and the
            // cached row views, so nothing from the old list is rebound before the first page is
            // fetched again.
            refreshPending = false;
            try {
                Utils.ytVideoIdList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            Utils.ytPageToken = "";
            try {
                ytPlaylistVideoAdapter.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            rvVideos.getRecycledViewPool().clear();
            ytPlaylistVideoAdapter.updateData();
            fetchedAllVideos = false;
            fetchYouTubePlaylistVideos();
        } else {
            activity.showToast(R.string.sonostube_playlist_not_exist);
            swipe.setRefreshing(false);
        }
    }

    /**
     * Runs setup on the caller's thread and touches `loadingIndicator` directly, so callers run it
     * on the UI thread; the network and parsing work runs on a new thread.
     */
    private void fetchYouTubePlaylistVideos() {
        // The load-more listener calls this without checking `fetching`, so a second request is
        // turned away here and the spinner is stopped.
        if (fetching) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }
        fetching = true;
        // A null token means the last page has already arrived. The user is told once, and
        // `fetching` is cleared again because no thread will clear it.
        if (Utils.ytPageToken == null) {
            if (!fetchedAllVideos) {
                fetchedAllVideos = true;
                activity.showToast(R.string.sonostube_no_more_videos);
                activity.runOnUiThread(() -> swipe.setRefreshing(false));
            }
            fetching = false;
            return;
        } else if (Utils.ytPageToken.equals("")) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // These are created fresh for each call and captured by the thread. The list keeps the
        // playlist order, and the map holds the media objects that the second request fills in.
        Map<String, YouTubeMedia> videoDetailsMap = new HashMap<>();
        List<String> videoIdList = new ArrayList<>();

        Runnable fetchRunnable = () -> {
            JSONObject response = YouTube.listYouTubePlaylistVideos(playlistId, Utils.ytPageToken);
            if (response != null) {
                try {

                    String id;
                    String title;
                    String description;
                    String channelTitle;
                    String publishedAt;
                    String thumbnail;
                    String thumbnailHigh;
                    String duration;
                    String quality;
                    String views;
                    String likes;
                    String dislikes;
                    String liveBroadcastContent;

                    // The token moves on before the items are parsed. A missing `nextPageToken`
                    // ends paging and hides the footer.
                    if (response.has("nextPageToken")) {
                        Utils.ytPageToken = response.getString("nextPageToken");
                    } else {
                        Utils.ytPageToken = null;
                        activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
                    }

                    JSONArray items = response.getJSONArray("items");
                    // An empty page also ends paging, even when a next token was sent.
                    if (items.length() == 0) {
                        Utils.ytPageToken = null;
                        activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
                    }

                    for (int i = 0; i < items.length(); i++) {

                        id = null;
                        title = null;
                        description = null;
                        channelTitle = null;
                        publishedAt = null;
                        thumbnail = null;
                        thumbnailHigh = null;
                        duration = null;
                        quality = null;
                        views = null;
                        likes = null;
                        dislikes = null;
                        liveBroadcastContent = null;

                        JSONObject item = items.getJSONObject(i);

                        if (item.has("snippet")) {
                            JSONObject snippet = item.getJSONObject("snippet");

                            if (snippet.has("liveBroadcastContent")) {
                                liveBroadcastContent = snippet.getString("liveBroadcastContent");
                                // Only items whose `liveBroadcastContent` is "none" are kept, so
                                // live and upcoming entries are skipped.
                                if (!liveBroadcastContent.equalsIgnoreCase("none")) continue;
                            }

                            if (snippet.has("resourceId")) {
                                JSONObject resourceId = snippet.getJSONObject("resourceId");

                                if (resourceId.has("videoId")) {
                                    id = resourceId.getString("videoId");
                                }

                                // The id is recorded in the shared list before its title is
                                // checked. An item with no title is therefore dropped here and
                                // also filtered out if it shows up on later pages.
                                if (id != null && !Utils.ytVideoIdList.contains(id)) {
                                    Utils.ytVideoIdList.add(id);
                                    if (snippet.has("title")) {
                                        title = StringEscapeUtils.unescapeXml(snippet.getString("title"));
                                    }

                                    if (title != null) {
                                        if (snippet.has("description")) {
                                            description = snippet.getString("description");
                                        }

                                        if (snippet.has("channelTitle")) {
                                            channelTitle = snippet.getString("channelTitle");
                                        }

                                        if (snippet.has("publishedAt")) {
                                            publishedAt = snippet.getString("publishedAt");
                                        }

                                        // The small thumbnail comes from "medium". The large one
                                        // prefers "maxres", then "standard", then "high". Missing
                                        // values fall back to `YouTube.getVideoThumbnail(id)` and
                                        // then to the small thumbnail.
                                        if (snippet.has("thumbnails")) {
                                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                            if (thumbnails.has("medium")) {
                                                JSONObject mediumInfo = thumbnails.getJSONObject("medium");
                                                if (mediumInfo.has("url")) {
                                                    thumbnail = mediumInfo.getString("url");
                                                }
                                            }

                                            if (thumbnails.has("maxres")) {
                                                JSONObject maxresInfo = thumbnails.getJSONObject("maxres");
                                                if (maxresInfo.has("url")) {
                                                    thumbnailHigh = maxresInfo.getString("url");
                                                }
                                            } else if (thumbnails.has("standard")) {
                                                JSONObject standardInfo = thumbnails.getJSONObject("standard");
                                                if (standardInfo.has("url")) {
                                                    thumbnailHigh = standardInfo.getString("url");
                                                }
                                            } else if (thumbnails.has("high")) {
                                                JSONObject highInfo = thumbnails.getJSONObject("high");
                                                if (highInfo.has("url")) {
                                                    thumbnailHigh = highInfo.getString("url");
                                                }
                                            }
                                        }

                                        if (thumbnail == null) {
                                            thumbnail = YouTube.getVideoThumbnail(id);
                                        }

                                        if (thumbnailHigh == null) {
                                            thumbnailHigh = thumbnail;
                                        }

                                        videoIdList.add(id);
                                        videoDetailsMap.put(id, new YouTubeMedia(id, "youtube#video", title, channelTitle, description, publishedAt, thumbnail, thumbnailHigh));
                                    }
                                }
                            }
                        }
                    }

                    // One batch request gets durations and statistics for all ids kept from this
                    // page.
                    if (videoIdList.size() > 0) {
                        JSONObject videoDetails = YouTube.getVideoDetails(videoIdList.toArray(), "contentDetails,statistics");
                        if (videoDetails != null) {
                            JSONArray videoItems = videoDetails.getJSONArray("items");
                            for (int i = 0; i < videoItems.length(); i++) {

                                id = null;

                                JSONObject videoItem = videoItems.getJSONObject(i);

                                if (videoItem.has("id")) id = videoItem.getString("id");

                                if (id != null) {

                                    // These are reset for each item so values from the previous
                                    // video never carry over.
                                    duration = null;
                                    quality = null;
                                    views = null;
                                    likes = null;
                                    dislikes = null;

                                    if (videoItem.has("contentDetails")) {
                                        JSONObject contentDetails = videoItem.getJSONObject("contentDetails");

                                        // The video is skipped if `Utils.ipRegionCode` appears in
                                        // its blocked list, compared without regard to case.
                                        if (contentDetails.has("regionRestriction")) {
                                            JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");

                                            if (regionRestriction.has("blocked")) {
                                                JSONArray blocked = regionRestriction.getJSONArray("blocked");
                                                boolean blockedVideo = false;
                                                for (int j = 0; j < blocked.length(); j++) {
                                                    if (blocked.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                        blockedVideo = true;
                                                        break;
                                                    }
                                                }
                                                if (blockedVideo) continue;
                                            }
                                        }

                                        // Any item skipped here or above keeps a null duration on
                                        // its media object, so it is dropped when the page is
                                        // assembled below.
                                        if (contentDetails.has("duration")) {
                                            duration = contentDetails.getString("duration");
                                            if (duration.equalsIgnoreCase("PT0S")) continue; //skip videos with zero duration
                                            duration = Utils.convertDuration(duration);
                                        }

                                        if (contentDetails.has("definition")) {
                                            quality = contentDetails.getString("definition");
                                        }
                                    }

                                    if (videoItem.has("statistics")) {
                                        JSONObject statistics = videoItem.getJSONObject("statistics");

                                        if (statistics.has("viewCount")) {
                                            views = statistics.getString("viewCount");
                                            views = Utils.converCount(views);
                                        }

                                        if (statistics.has("likeCount")) {
                                            likes = statistics.getString("likeCount");
                                            likes = Utils.converCount(likes);
                                        }

                                        if (statistics.has("dislikeCount")) {
                                            dislikes = statistics.getString("dislikeCount");
                                            dislikes = Utils.converCount(dislikes);
                                        }
                                    }

                                    // Details are matched by id, so their order in the response
                                    // does not matter; ids with no media object are ignored.
                                    YouTubeMedia media_item = videoDetailsMap.get(id);
                                    if (media_item != null) {
                                        media_item.duration = duration;
                                        media_item.quality = quality;
                                        media_item.views = views;
                                        media_item.likes = likes;
                                        media_item.dislikes = dislikes;
                                    }
                                }
                            }
                        }
                    }

                    // The page is built in playlist order, and only media whose duration was set
                    // is kept. Videos missing from the details response, blocked, of zero length
                    // or lacking a duration are left out.
                    List<YouTubeMedia> _list = new ArrayList<>();
                    for (String value : videoIdList) {
                        YouTubeMedia media_item = videoDetailsMap.get(value);
                        if (media_item != null && media_item.duration != null) _list.add(media_item);
                    }
                    // The adapter changes on the UI thread; cached row views are cleared so rows
                    // are rebound with the new data.
                    activity.runOnUiThread(() -> {
                        ytPlaylistVideoAdapter.addItemList(_list);
                        rvVideos.getRecycledViewPool().clear();
                        ytPlaylistVideoAdapter.updateData();
                    });

                } catch (JSONException ignored) {}
            }
            // The indicator and spinner are hidden whether or not the response arrived.
            activity.runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            });
            // `fetching` is cleared before the pending check, so a deferred `onRefresh` posted to
            // the UI thread can start its own fetch. `loadAgain` is skipped in that case because
            // the refresh restarts from the first page.
            fetching = false;
            if (refreshPending) {
                activity.runOnUiThread(this::onRefresh);
                return;
            }
            loadAgain(); //load again if recyclerview does not scroll
        };

        new Thread(fetchRunnable).start();
    }

    /**
     * Starts a fetch only when the list cannot scroll further down but can scroll up, meaning it
     * rests at the bottom of content taller than the view. A short list that fits on screen fails
     * this test. The token rules match those in `onScrolled`.
     */
    private void loadAgain() {
        activity.runOnUiThread(() -> {
            if (!rvVideos.canScrollVertically(1) && rvVideos.canScrollVertically(-1) && !fetching) {
                if (Utils.ytPageToken != null && !Utils.ytPageToken.equals("")) {
                    fetchYouTubePlaylistVideos();
                } else if (Utils.ytPageToken == null && !fetchedAllVideos) {
                    fetchedAllVideos = true;
                    activity.runOnUiThread(() -> swipe.setRefreshing(false));
                    activity.showToast(R.string.sonostube_no_more_videos);
                }
            }
        });
    }

}
