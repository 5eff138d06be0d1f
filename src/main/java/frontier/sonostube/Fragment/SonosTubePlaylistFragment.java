/*
 * Shows the videos of one saved playlist in a dialog and loads them page by page. onViewCreated
 * and onRefresh reset the shared state in Utils (stVideoIdList and stLoadPoint) and call
 * fetchSonosTubePlaylistVideos. That method reads a page of IDs from Program on a background
 * thread, asks YouTube for their details, filters and converts them to YouTubeMedia, then posts
 * the list to the adapter on the UI thread. Further pages come from the scroll listener, the
 * load-more wrapper and loadAgain; a stLoadPoint of 0 means first page, a positive value means
 * more pages and -1 means none are left. The fetching flag keeps one fetch running at a time, and
 * refreshPending lets a refresh that arrives during a fetch run after it.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonostube.ItemTouchHelper.OnStartDragListener;
import frontier.sonostube.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonostube.Media.SonosTubePlaylistVideoAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.SonosTubePlaylist.SonosTubePlaylistAdapter;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static frontier.sonostube.Utils.ipRegionCode;
import static frontier.sonostube.Utils.stLoadPoint;
import static frontier.sonostube.Utils.stPlaylists;
import static frontier.sonostube.Utils.stVideoIdList;

/**
 * Listens for swipe-to-refresh on the list and for drag starts from the adapter's rows, which it
 * passes to its ItemTouchHelper.
 */
public class SonosTubePlaylistFragment extends BaseDialogFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnStartDragListener {
    private SonosTubePlaylistVideoAdapter stPlaylistVideoAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvVideos = null;
    private LoadMoreWrapper mWrapper = null;
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Static, so the last scroll position outlives this instance; -1 means no scroll has been
     * recorded yet, and onResume then skips restoring.
     */
    private static int index = -1;
    /**
     * Pixel offset of the first visible row from the list's top padding, used together with index.
     */
    private static int top = -1;

    /**
     * These flags are written on both the UI thread and the fetch thread, hence volatile; fetching
     * is true from the start of a fetch until its thread finishes.
     */
    private volatile boolean fetching = false;
    /**
     * Makes the "no more videos" toast show once per load cycle; it is reset wherever stLoadPoint
     * is reset to 0.
     */
    private volatile boolean fetchedAllVideos = false;
    /**
     * Set by onRefresh when it has to wait for a running fetch; the fetch thread checks it at the
     * end and calls onRefresh again.
     */
    private volatile boolean refreshPending = false;

    private String stPlaylistName;
    private TextView tvVideos;
    private SonosTubePlaylistAdapter stPlaylistListAdapter;

    public SonosTubePlaylistFragment() {}
    /**
     * The name is kept in the arguments too, so a page the system recreates shows the same
     * playlist. The adapter lives only in a field and is null then.
     */
    private SonosTubePlaylistFragment(String name, SonosTubePlaylistAdapter adapter) {
        stPlaylistName = name;
        stPlaylistListAdapter = adapter;
    }
    /**
     * Use this factory rather than the public constructor, which leaves both the name and the
     * adapter unset.
     */
    public static SonosTubePlaylistFragment newInstance(String name, SonosTubePlaylistAdapter adapter) {
        SonosTubePlaylistFragment fragment = new SonosTubePlaylistFragment(name, adapter);
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument wins over the field, so a recreated page and a renamed playlist both read
        // the name onActivityResult last stored.
        if (getArguments() != null) stPlaylistName = getArguments().getString("name");
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter is built before any view exists, so the list, the touch helper and the
        // load-more wrapper created in onCreateView all share this one instance.
        stPlaylistVideoAdapter = new SonosTubePlaylistVideoAdapter(activity, this, stPlaylistName);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_sonostube_playlist, container, false);

        // The navigation bar colour follows the app's global dark-mode flag; it is only set when
        // the page is shown as a dialog with a window.
        Dialog mDialog = getDialog();
        if (mDialog != null) {
            Window mWindow = mDialog.getWindow();
            if (mWindow != null) {
                if (Utils.darkMode) {
                    mWindow.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    mWindow.setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }
            }
        }

        ImageButton mPlay = v.findViewById(R.id.sonostube_playlist_videos_play_button);
        ImageButton mEdit = v.findViewById(R.id.sonostube_playlist_videos_edit_button);
        ImageButton mRename = v.findViewById(R.id.sonostube_playlist_videos_rename_button);
        ImageButton mClose = v.findViewById(R.id.sonostube_playlist_videos_close_button);

        swipe = v.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        // The title view is looked up only when a name is known.
        if (stPlaylistName != null) {
            tvVideos = v.findViewById(R.id.sonostube_playlist_videos_title);
            tvVideos.setTypeface(Utils.boldPanton);
            tvVideos.setText(stPlaylistName);
        }

        mPlay.setOnClickListener(v1 -> stPlaylistVideoAdapter.playAll());

        // Toggles the global Utils.bInEdit flag and swaps the icon between edit and apply;
        // updateData lets the adapter redraw its rows for the new mode. onDestroyView always
        // resets the flag to false.
        mEdit.setOnClickListener(v12 -> {
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                mEdit.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                mEdit.setImageResource(R.mipmap.apply);
            }
            stPlaylistVideoAdapter.updateData();
        });

        mRename.setOnClickListener(v13 -> {
            RenameFragment addNewPlaylistFragment = RenameFragment.newInstance(stPlaylistListAdapter, stPlaylistName);
            FragmentManager fm = activity.getSupportFragmentManager();
            // Request code 52 is the one onActivityResult matches to pick up the new name from the
            // rename dialog.
            addNewPlaylistFragment.setTargetFragment(SonosTubePlaylistFragment.this, 52);
            addNewPlaylistFragment.show(fm, "Rename_Fragment");
        });

        mClose.setOnClickListener(v14 -> dismiss());

        loadingIndicator = v.findViewById(R.id.sonostube_playlist_videos_load);
        rvVideos = v.findViewById(R.id.sonostube_playlist_videos_list);
        rvVideos.setHasFixedSize(false);
        rvVideos.setLayoutManager(itemListLayoutManager);
        rvVideos.setAdapter(stPlaylistVideoAdapter);
        // Drops any scroll listeners added earlier, so only the one added below stays on this
        // list.
        rvVideos.clearOnScrollListeners();
        // With change animations off, rows redrawn by updateData are replaced in place instead of
        // being cross-faded.
        SimpleItemAnimator mm = (SimpleItemAnimator) rvVideos.getItemAnimator();
        if (mm != null) {
            mm.setSupportsChangeAnimations(false);
        }

        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(stPlaylistVideoAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvVideos);

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the soft keyboard; returning false lets the list still
        // handle the touch for scrolling and dragging.
        rvVideos.setOnTouchListener((v15, event) -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(v15.getWindowToken(), 0);
            }
            return false;
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The first visible position and its pixel offset are saved on every scroll so
                // onResume can restore them; for example, a first row scrolled 30 px above the
                // padding gives top = -30.
                index = itemListLayoutManager.findFirstVisibleItemPosition();

                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int firstVisibleItemPosition = itemListLayoutManager.findFirstVisibleItemPosition();
                    // Triggers once the last visible row reaches 80% of the item count: with 50
                    // items, rows 32 to 39 visible gives 8 + 32 = 40, which meets 50 * 0.8 = 40.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount * 0.8) {
                        // Any value other than -1 turns on the wrapper's load-more footer, whose
                        // listener then fetches again.
                        if (stLoadPoint != -1) {
                            activity.runOnUiThread(() -> {
                                mWrapper.setLoadMoreEnabled(true);
                            });
                        }
                        if (!fetching) {
                            // A positive load point asks for the next page; 0 is left to the first
                            // fetch, which is started elsewhere.
                            if (stLoadPoint > 0) {
                                fetchSonosTubePlaylistVideos();
                            } else if (stLoadPoint == -1) {
                                if (!fetchedAllVideos) {
                                    fetchedAllVideos = true;
                                    activity.showToast(R.string.sonostube_no_more_videos);
                                    activity.runOnUiThread(() -> swipe.setRefreshing(false));
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Every change of scroll state checks whether the list sits at its end and needs
                // another page.
                loadAgain();
            }
        });

        // The wrapper starts disabled so the footer does not fetch before the first page has
        // arrived; its listener fetches only while it is enabled.
        mWrapper = LoadMoreWrapper.with(stPlaylistVideoAdapter);
        mWrapper.setLoadMoreEnabled(false);
        mWrapper.setListener(fm -> {
                    if (fm.getLoadMoreEnabled()) {
                        fetchSonosTubePlaylistVideos();
                    }
                })
                .into(rvVideos);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The playlist must exist in the shared stPlaylists map; otherwise only a toast is shown
        // and nothing is fetched.
        if (stPlaylistName != null && stPlaylists.containsKey(stPlaylistName)) {
            List<String> videoIds = stPlaylists.get(stPlaylistName);
            // An empty playlist shows a toast and returns before any fetch; a null entry falls
            // through and fetches anyway.
            if (videoIds != null && videoIds.isEmpty()) {
                activity.showToast(R.string.sonostube_no_videos);
                return;
            }

            try {
                // stVideoIdList is shared through Utils and records every ID already handled, so
                // it is emptied before the first page of this playlist.
                stVideoIdList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Load point 0 marks the first page, for which the fetch also shows the loading
            // indicator.
            stLoadPoint = 0;
            fetchedAllVideos = false;
            fetchSonosTubePlaylistVideos();
        } else {
            activity.showToast(R.string.sonostube_playlist_not_exist);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the position saved by the scroll listener; the fields are static, so a newly
        // opened page starts where the last one stopped.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the page always ends edit mode, then moves to the info section when Utils.toInfo
        // is set, clearing it, or otherwise back to the library.
        Utils.bInEdit = false;
        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else {
            activity.backToLibrary();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of the rename dialog: the new name goes into the arguments, the title and the
        // adapter so later reads and a recreated page use it.
        if (requestCode == 52) {
            stPlaylistName = intent.getStringExtra("Playlist_Name");
            if (getArguments() != null) getArguments().putString("name", stPlaylistName);
            tvVideos.setText(stPlaylistName);
            stPlaylistVideoAdapter.setPlaylistName(stPlaylistName);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // Refresh follows the same existence check as onViewCreated, but also empties the adapter
        // so the list is rebuilt from the first page.
        if (stPlaylistName != null && stPlaylists.containsKey(stPlaylistName)) {
            // While an earlier fetch is still running, the refresh is deferred; that fetch runs it
            // again once it has finished.
            refreshPending = true;
            if (fetching) {
                return;
            }
            // From here on nothing else is fetching, so the shared ID list, load point and adapter
            // are reset before a new fetch starts.
            refreshPending = false;
            try {
                stVideoIdList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            stLoadPoint = 0;
            stPlaylistVideoAdapter.clear();
            // Clearing the recycled view pool keeps views bound to the old rows from being reused
            // for the new ones.
            rvVideos.getRecycledViewPool().clear();
            stPlaylistVideoAdapter.updateData();
            fetchedAllVideos = false;

            fetchSonosTubePlaylistVideos();
        } else {
            activity.showToast(R.string.sonostube_playlist_not_exist);
            // The spinner is stopped here because no fetch will run to stop it.
            swipe.setRefreshing(false);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter got this fragment as its OnStartDragListener, so its rows call here to start
        // a drag through the touch helper.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Runs one page fetch in the background; callers include onViewCreated, onRefresh, the scroll
     * listener, the load-more listener and loadAgain.
     */
    private void fetchSonosTubePlaylistVideos() {
        // A second call while a fetch runs only stops the spinner; the request itself is dropped
        // unless onRefresh recorded it in refreshPending.
        if (fetching) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }
        fetching = true;

        // Load point -1 means the playlist is used up: the toast shows once per cycle and fetching
        // is released without starting a thread.
        if (stLoadPoint == -1) {
            if (!fetchedAllVideos) {
                fetchedAllVideos = true;
                activity.showToast(R.string.sonostube_no_more_videos);
                activity.runOnUiThread(() -> swipe.setRefreshing(false));
            }
            fetching = false;
            return;
        }

        if (stLoadPoint == 0) {
            activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));
        }

        // medias is filled only by the background thread below and handed to the UI thread once
        // all items are parsed.
        final List<YouTubeMedia> medias = new ArrayList<>();
        Thread sonosTubePlaylistVideoFetcher = new Thread(() -> {
            // The current stLoadPoint picks the page of IDs; the check below reads stLoadPoint
            // again after this call returns, so its value at that point decides whether load-more
            // is turned off.
            List<String> videoIds = Program.getSonosTubePlaylistVideos(stPlaylistName, stLoadPoint, false);
            if (videoIds == null || stLoadPoint == -1) {
                activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
            }
            if (videoIds != null && videoIds.size() > 0) {
                // One details request covers the whole page of IDs and asks for the snippet,
                // contentDetails and statistics parts.
                JSONObject videoDetails = YouTube.getVideoDetails(videoIds.toArray(), "snippet,contentDetails,statistics");
                if (videoDetails != null) {
                    try {
                        JSONArray items = videoDetails.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject video = items.getJSONObject(i);
                            String videoId = null;
                            if (video.has("id")) {
                                videoId = video.getString("id");
                            }
                            // An ID is recorded in stVideoIdList before any filter runs, so a
                            // video skipped below (live, untitled, blocked or zero length) is also
                            // skipped if it appears again later.
                            if (videoId != null && !stVideoIdList.contains(videoId)) {
                                String title = null;
                                String description = null;
                                JSONObject snippet;
                                stVideoIdList.add(videoId);
                                if (video.has("snippet")) {
                                    snippet = video.getJSONObject("snippet");
                                    if (snippet.has("liveBroadcastContent")) {
                                        // Any liveBroadcastContent other than "none" skips the
                                        // video, leaving only ordinary uploads.
                                        if (!snippet.getString("liveBroadcastContent").equals("none")) {
                                            continue;
                                        }
                                    }
                                    if (snippet.has("title")) {
                                        title = snippet.getString("title");
                                        // Titles can carry XML entities, e.g. "&amp;" becomes "&".
                                        title = StringEscapeUtils.unescapeXml(title);
                                    }
                                    // A video without a title is skipped.
                                    if (title == null) {
                                        continue;
                                    }
                                    if (snippet.has("description")) {
                                        description = snippet.getString("description");
                                    }
                                    String categoryId = null;
                                    if (snippet.has("categoryId")) {
                                        categoryId = snippet.getString("categoryId");
                                    }
                                    String channelTitle = null;
                                    if (snippet.has("channelTitle")) {
                                        channelTitle = snippet.getString("channelTitle");
                                    }
                                    String publishedAt = null;
                                    if (snippet.has("publishedAt")) {
                                        publishedAt = snippet.getString("publishedAt");
                                    }
                                    String smallImgUrl = null;
                                    String bigImgUrl = null;
                                    JSONObject thumbnails;
                                    if (snippet.has("thumbnails")) {
                                        thumbnails = snippet.getJSONObject("thumbnails");
                                        JSONObject jo;
                                        // The small image comes from the medium thumbnail; the big
                                        // one prefers maxres, then standard, then high, and uses
                                        // the small one when none of those three exist.
                                        if (thumbnails.has("medium")) {
                                            jo = thumbnails.getJSONObject("medium");
                                            if (jo.has("url")) {
                                                smallImgUrl = jo.getString("url");
                                            }
                                        }
                                        if (thumbnails.has("maxres")) {
                                            jo = thumbnails.getJSONObject("maxres");
                                            if (jo.has("url")) {
                                                bigImgUrl = jo.getString("url");
                                            }
                                        } else if (thumbnails.has("standard")) {
                                            jo = thumbnails.getJSONObject("standard");
                                            if (jo.has("url")) {
                                                bigImgUrl = jo.getString("url");
                                            }
                                        } else if (thumbnails.has("high")) {
                                            jo = thumbnails.getJSONObject("high");
                                            if (jo.has("url")) {
                                                bigImgUrl = jo.getString("url");
                                            }
                                        } else {
                                            bigImgUrl = smallImgUrl;
                                        }
                                    }

                                    // With no medium thumbnail, the small image is built by
                                    // YouTube.getVideoThumbnail from the ID, and the big image
                                    // falls back to it when still unset.
                                    if (smallImgUrl == null) {
                                        smallImgUrl = YouTube.getVideoThumbnail(videoId);
                                    }

                                    if (bigImgUrl == null) {
                                        bigImgUrl = smallImgUrl;
                                    }

                                    String duration = null;
                                    String definition = null;
                                    if (video.has("contentDetails")) {
                                        JSONObject contentDetails = video.getJSONObject("contentDetails");
                                        // skip videos blocked in the user's region
                                        if (contentDetails.has("regionRestriction")) {
                                            JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                                            if (regionRestriction.has("blocked")) {
                                                JSONArray regions = regionRestriction.getJSONArray("blocked");
                                                boolean blocked = false;
                                                for (int j = 0; j < regions.length(); j++) {
                                                    // A video is blocked when any listed region equals
                                                    // ipRegionCode, ignoring case.
                                                    if (regions.getString(j).equalsIgnoreCase(ipRegionCode)) {
                                                        blocked = true;
                                                        break;
                                                    }
                                                }
                                                if (blocked) {
                                                    continue;
                                                }
                                            }
                                        }
                                        if (contentDetails.has("duration")) {
                                            duration = contentDetails.getString("duration");
                                            // A zero ISO 8601 duration skips the video; any other
                                            // value is turned into display text by
                                            // Utils.convertDuration.
                                            if (duration.equals("PT0S")) {
                                                continue;
                                            }
                                            duration = Utils.convertDuration(duration);
                                        }
                                        if (contentDetails.has("definition")) {
                                            definition = contentDetails.getString("definition");
                                        }
                                    }
                                    String viewCount = null;
                                    String likeCount = null;
                                    String dislikeCount = null;
                                    if (video.has("statistics")) {
                                        JSONObject statistics = video.getJSONObject("statistics");
                                        // Each count is turned into display text by
                                        // Utils.converCount before it is stored.
                                        if (statistics.has("viewCount")) {
                                            viewCount = statistics.getString("viewCount");
                                            viewCount = Utils.converCount(viewCount);
                                        }
                                        if (statistics.has("likeCount")) {
                                            likeCount = statistics.getString("likeCount");
                                            likeCount = Utils.converCount(likeCount);
                                        }
                                        if (statistics.has("dislikeCount")) {
                                            dislikeCount = statistics.getString("dislikeCount");
                                            dislikeCount = Utils.converCount(dislikeCount);
                                        }
                                    }

                                    YouTubeMedia ret = new YouTubeMedia(videoId, "youtube#video", title, duration, categoryId, channelTitle, description
                                            , definition, viewCount, publishedAt, smallImgUrl, bigImgUrl, likeCount, dislikeCount);

                                    medias.add(ret);
                                }
                            }
                        }
                        // Only media with a duration are shown, so a video whose contentDetails
                        // lack a duration is dropped here even though its ID was recorded.
                        List<YouTubeMedia> videos = new ArrayList<>();
                        for (YouTubeMedia media : medias) {
                            if (media.duration != null) {
                                videos.add(media);
                            }
                        }
                        // The adapter is changed only on the UI thread, after the whole page has
                        // been parsed; the recycled view pool is cleared again so new rows are
                        // freshly bound.
                        activity.runOnUiThread(() -> {
                            stPlaylistVideoAdapter.addItemList(videos);
                            rvVideos.getRecycledViewPool().clear();
                            stPlaylistVideoAdapter.updateData();
                        });
                    } catch (JSONException e) {
                        // malformed response: show nothing new
                    }
                }
            }

            // Runs whether or not the page produced videos, so the loading indicator and the
            // spinner are always stopped.
            activity.runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            });
            // fetching is released before refreshPending is read, so the onRefresh posted below
            // does not find a fetch still marked as running.
            fetching = false;
            // A pending refresh runs instead of loadAgain, since it rebuilds the list from the
            // first page anyway.
            if (refreshPending) {
                activity.runOnUiThread(this::onRefresh);
                return;
            }
            // After a normal page, loadAgain fetches the next one at once if the list already sits
            // at its end.
            loadAgain();
        });
        sonosTubePlaylistVideoFetcher.start();
    }

    private void loadAgain() {
        activity.runOnUiThread(() -> {
            // Fetches only when the list cannot scroll further down but can scroll up, i.e. it is
            // scrolled to its end and longer than the screen; a list that fits on one screen
            // therefore gets no further page from here.
            if (!rvVideos.canScrollVertically(1) && rvVideos.canScrollVertically(-1) && !fetching) {
                if (stLoadPoint > 0) {
                    fetchSonosTubePlaylistVideos();
                } else if (stLoadPoint == -1 && !fetchedAllVideos) {
                    fetchedAllVideos = true;
                    activity.runOnUiThread(() -> swipe.setRefreshing(false));
                    activity.showToast(R.string.sonostube_no_more_videos);
                }
            }
        });
    }
}
