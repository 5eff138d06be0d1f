/*
 * Shows the saved playback history in a dialog list. The stored video ids in Utils.playbackHistory
 * are sent in one batch to YouTube.getVideoDetails on a background thread. The returned items are
 * parsed into YouTubeMedia objects, filtered, and handed to the adapter on the UI thread. Opening
 * the view, pulling to refresh and calling update all run the same reset-then-fetch sequence, and
 * a generation counter lets only the latest fetch touch the list and spinner. The clear button
 * empties both the in-memory history and its stored preference, the edit button toggles a shared
 * edit flag, and drag starts are routed to an ItemTouchHelper.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonostube.ItemTouchHelper.OnStartDragListener;
import frontier.sonostube.Media.PlaybackHistoryVideoAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackHistoryFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener, OnStartDragListener {
    /**
     * First visible adapter position and its pixel offset, updated on every scroll. They are
     * static so they outlive this instance and a newly opened dialog can restore them in onResume;
     * -1 means nothing has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;

    private PlaybackHistoryVideoAdapter playbackHistoryVideoAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvVideos = null;

    private ItemTouchHelper itemTouchHelper = null;

    /**
     * Incremented by each fetch. A background result is applied only if the value it captured
     * still matches, so results of a superseded fetch are discarded.
     */
    private int fetchGeneration = 0;

    public static PlaybackHistoryFragment newInstance() {
        return new PlaybackHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter receives this fragment as its drag listener so it can call onStartDrag. The
        // adapter and the layout manager are built before any view exists and are reused by
        // onCreateView; activity comes from the base class.
        playbackHistoryVideoAdapter = new PlaybackHistoryVideoAdapter(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_history, container, false);
        Dialog dialog = getDialog();
        // Tints the navigation bar to match the dark or light theme, and is skipped when there is
        // no dialog or no window yet.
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

        ImageButton clearButton = view.findViewById(R.id.play_history_videos_clear_button);
        ImageButton closeButton = view.findViewById(R.id.play_history_videos_close_button);
        ImageButton editButton = view.findViewById(R.id.play_history_videos_edit_button);
        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView title = view.findViewById(R.id.play_history_videos_title);
        title.setTypeface(Utils.boldPanton);

        clearButton.setOnClickListener(view1 -> {
            // An empty history only shows a toast; otherwise a confirmation dialog is shown before
            // anything is removed.
            if (Utils.playbackHistory.isEmpty()) {
                activity.showToast(R.string.sonostube_no_playback_history);
            } else {
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                // Colors follow the theme. With autoDismiss and cancelable both off, the dialog
                // closes only through the explicit dismiss calls in the two button handlers.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(bgColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(getString(R.string.sonostube_clear_playback_history) + "?")
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.sonostube_OK)
                        .onPositive((materialDialog, which) -> {
                            // Clears the shared list first, then the adapter. An
                            // ArrayIndexOutOfBoundsException from either is ignored so the
                            // remaining steps still run.
                            try {
                                Utils.playbackHistory.clear();
                            } catch (ArrayIndexOutOfBoundsException err) {
                            }
                            try {
                                playbackHistoryVideoAdapter.clear();
                            } catch (ArrayIndexOutOfBoundsException err) {
                            }
                            // Dropping recycled holders keeps stale item views from being reused
                            // before updateData redraws the now empty list.
                            rvVideos.getRecycledViewPool().clear();
                            playbackHistoryVideoAdapter.updateData();
                            // Persists the cleared state by storing an empty string under the
                            // history key, written asynchronously by apply.
                            SharedPreferences.Editor prefEditor = Utils.sharedPref.edit();
                            String key = activity.getString(R.string.key_playback_history);
                            prefEditor.putString(key, "");
                            prefEditor.apply();
                            activity.showToast(R.string.sonostube_playback_history_cleared);
                            materialDialog.dismiss();
                        })
                        .negativeText(R.string.sonostube_cancel)
                        .onNegative((materialDialog, which) -> materialDialog.dismiss())
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        editButton.setOnClickListener(view12 -> {
            // Flips the shared edit flag and swaps the icon between edit and apply, then
            // updateData redraws the rows so they reflect the new mode. The flag is reset in
            // onDestroyView.
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                editButton.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                editButton.setImageResource(R.mipmap.apply);
            }
            playbackHistoryVideoAdapter.updateData();
        });

        closeButton.setOnClickListener(view13 -> dismiss());

        loadingIndicator = view.findViewById(R.id.play_history_videos_load);
        rvVideos = view.findViewById(R.id.play_history_videos_list);
        rvVideos.setHasFixedSize(false);
        rvVideos.setLayoutManager(itemListLayoutManager);
        rvVideos.setAdapter(playbackHistoryVideoAdapter);
        rvVideos.clearOnScrollListeners();
        // Turning off change animations stops the default cross-fade when rows are redrawn by
        // updateData.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvVideos.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // The callback gets the adapter so swipe and drag gestures act on its data. onStartDrag
        // relies on this helper being created here.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelperCallback(playbackHistoryVideoAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(rvVideos);

        // InputMethodManager for hiding keyboards
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard whenever the list is touched. Returning false leaves the event
        // unconsumed, so scrolling and item touches still work.
        rvVideos.setOnTouchListener((view14, motionEvent) -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(view14.getWindowToken(), 0);
            }
            return false;
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the first visible position and how far its view sits from the list's top
                // padding. For example, a row at top -40 with 8 padding gives top = -48; with no
                // child the offset is 0.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view starts from an empty adapter and then loads the details for the stored
        // history.
        try {
            playbackHistoryVideoAdapter.clear();
        } catch (ArrayIndexOutOfBoundsException err) {
        }
        rvVideos.getRecycledViewPool().clear();
        playbackHistoryVideoAdapter.updateData();
        fetchPlaybackHistoryVideos();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the last recorded scroll position once the view is visible. index stays -1
        // until a list is first scrolled, so a list that was never scrolled opens at the top.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the dialog ends edit mode. Utils.toInfo is a one-shot flag: when set, it is
        // cleared and the info screen is selected; otherwise control returns to settings.
        Utils.bInEdit = false;

        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else {
            activity.backToSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // clear the adapter
        try {
            // Pull-to-refresh reruns the same reset-then-fetch sequence as onViewCreated. The
            // swipe spinner is stopped by the fetch's final UI step.
            playbackHistoryVideoAdapter.clear();
        } catch (ArrayIndexOutOfBoundsException err) {
        }
        rvVideos.getRecycledViewPool().clear();
        playbackHistoryVideoAdapter.updateData();
        fetchPlaybackHistoryVideos();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Called by the adapter when a row should start dragging. itemTouchHelper is set in
        // onCreateView, so the view must already exist.
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Public entry for callers outside this fragment to reload the list, using the same steps as
     * onRefresh.
     */
    public void update() {
        // clear the adapter
        try {
            playbackHistoryVideoAdapter.clear();
        } catch (ArrayIndexOutOfBoundsException err) {
        }
        rvVideos.getRecycledViewPool().clear();
        playbackHistoryVideoAdapter.updateData();
        fetchPlaybackHistoryVideos();
    }

    private void fetchPlaybackHistoryVideos() {
        // Shows the loading indicator, then parses on a worker thread. The JSON work touches no
        // views directly; both UI updates are posted back with runOnUiThread.
        loadingIndicator.setVisibility(View.VISIBLE);
        // load the details of the videos in the playback history
        final List<YouTubeMedia> history = new ArrayList<>();
        // Capturing the new counter value lets the posted callbacks detect a newer fetch. For
        // example, two quick refreshes yield 1 and 2; if fetch 1 finishes late, its 1 != 2 check
        // drops both its list and its spinner change.
        final int generation = ++fetchGeneration;

        new Thread(() -> {
            // With an empty history no request is made, and only the final block below runs,
            // hiding the spinner over the already cleared list.
            if (Utils.playbackHistory.size() > 0) {
                // All stored ids go in one call requesting snippet, contentDetails and statistics.
                // A null result leaves the list empty.
                JSONObject json = YouTube.getVideoDetails(Utils.playbackHistory.toArray(), "snippet,contentDetails,statistics");
                if (json != null) {
                    try {
                        // A JSONException anywhere in parsing abandons the whole batch, so none of
                        // its items are posted.
                        JSONArray items = json.getJSONArray("items");

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject jsonObject = items.getJSONObject(i);
                            // Items without an id or a snippet are skipped.
                            String id = jsonObject.has("id") ? jsonObject.getString("id") : null;

                            if (id != null && jsonObject.has("snippet")) {
                                JSONObject snippet = jsonObject.getJSONObject("snippet");
                                String type = "youtube#video";

                                // check the broadcast
                                if (!snippet.has("liveBroadcastContent") || snippet.getString("liveBroadcastContent").equalsIgnoreCase("none")) {
                                    // XML entities in the title are decoded, for example &amp;
                                    // becomes &. Items without a title are dropped.
                                    String title = snippet.has("title") ? StringEscapeUtils.unescapeXml(snippet.getString("title")) : null;

                                    if (title != null) {
                                        String description = snippet.has("description") ? snippet.getString("description") : null;
                                        String category = snippet.has("categoryId") ? snippet.getString("categoryId") : null;
                                        String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
                                        String publishAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

                                        String thumbnails = null;
                                        String thumbnailm = null;

                                        // thumbnailm takes the medium image, while thumbnails
                                        // takes the first present key of maxres, standard and
                                        // high, else the medium one.
                                        if (snippet.has("thumbnails")) {
                                            JSONObject item = snippet.getJSONObject("thumbnails");

                                            if (item.has("medium")) {
                                                JSONObject url = item.getJSONObject("medium");
                                                if (url.has("url")) {
                                                    thumbnailm = url.getString("url");
                                                }
                                            }

                                            // If the chosen size key exists but lacks a url,
                                            // thumbnails stays null and the fallback below copies
                                            // thumbnailm. For example, maxres without a url gives
                                            // the medium image even when high has one.
                                            if (item.has("maxres")) {
                                                JSONObject url = item.getJSONObject("maxres");
                                                if (url.has("url")) {
                                                    thumbnails = url.getString("url");
                                                }
                                            } else if (item.has("standard")) {
                                                JSONObject url = item.getJSONObject("standard");
                                                if (url.has("url")) {
                                                    thumbnails = url.getString("url");
                                                }
                                            } else if (item.has("high")) {
                                                JSONObject url = item.getJSONObject("high");
                                                if (url.has("url")) {
                                                    thumbnails = url.getString("url");
                                                }
                                            } else {
                                                thumbnails = thumbnailm;
                                            }
                                        }

                                        // use default thumbnail
                                        if (thumbnailm == null) {
                                            thumbnailm = YouTube.getVideoThumbnail(id);
                                        }

                                        if (thumbnails == null) {
                                            thumbnails = thumbnailm;
                                        }

                                        String quality = null;
                                        String duration = null;

                                        if (jsonObject.has("contentDetails")) {
                                            JSONObject item = jsonObject.getJSONObject("contentDetails");
                                            // A video whose blocked list contains
                                            // Utils.ipRegionCode, compared case-insensitively, is
                                            // skipped with continue before any YouTubeMedia is
                                            // built.
                                            if (item.has("regionRestriction")) {
                                                JSONObject subitem = item.getJSONObject("regionRestriction");
                                                if (subitem.has("blocked")) {
                                                    boolean blocked = false;
                                                    JSONArray restrictions = subitem.getJSONArray("blocked");
                                                    for (int j = 0; j < restrictions.length(); j++) {
                                                        if (restrictions.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                            blocked = true;
                                                            break;
                                                        }
                                                    }
                                                    if (blocked) {
                                                        continue;
                                                    }
                                                }
                                            }
                                            if (item.has("duration")) {
                                                duration = item.getString("duration");
                                                // A zero duration of PT0S skips the item; any other
                                                // value is passed through Utils.convertDuration.
                                                if (duration.equals("PT0S")) {
                                                    continue;
                                                } else {
                                                    duration = Utils.convertDuration(duration);
                                                }
                                            }
                                            if (item.has("definition")) {
                                                quality = item.getString("definition");
                                            }
                                        }

                                        String viewCount =  null;
                                        String likeCount = null;
                                        String dislikeCount = null;

                                        // Counts that are present go through Utils.converCount;
                                        // missing ones stay null.
                                        if (jsonObject.has("statistics")) {
                                            JSONObject statistics = jsonObject.getJSONObject("statistics");
                                            viewCount = statistics.has("viewCount") ? Utils.converCount(statistics.getString("viewCount")) : null;
                                            likeCount = statistics.has("likeCount") ? Utils.converCount(statistics.getString("likeCount")) : null;
                                            dislikeCount = statistics.has("dislikeCount") ? Utils.converCount(statistics.getString("dislikeCount")) : null;
                                        }

                                        YouTubeMedia youTubeMedia = new YouTubeMedia(id, type, title, duration, category, channelTitle, description, quality, viewCount, publishAt, thumbnailm, thumbnails, likeCount, dislikeCount);
                                        history.add(youTubeMedia);
                                    }
                                }
                            }
                        }
                        // Only items with a non-null duration are kept. An item lacking
                        // contentDetails or its duration field is parsed but dropped here.
                        List<YouTubeMedia> historyList = new ArrayList<>();
                        for (YouTubeMedia media : history) {
                            if (media.duration != null) {
                                historyList.add(media);
                            }
                        }
                        // Posted before the spinner callback below, so the list is filled before
                        // loading is marked done. A stale generation returns without touching the
                        // adapter.
                        activity.runOnUiThread(() -> {
                            if (generation != fetchGeneration) {
                                return;
                            }
                            playbackHistoryVideoAdapter.addItemList(historyList);
                            rvVideos.getRecycledViewPool().clear();
                            playbackHistoryVideoAdapter.updateData();
                        });
                    } catch (JSONException err) {
                    }
                }
            }
            // Runs after the empty-history, null-response and parse-failure paths as well, so the
            // spinner and the refresh indicator stop for the latest fetch in each of those cases.
            activity.runOnUiThread(() -> {
                if (generation != fetchGeneration) {
                    return;
                }
                loadingIndicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            });
        }).start();
    }
}
