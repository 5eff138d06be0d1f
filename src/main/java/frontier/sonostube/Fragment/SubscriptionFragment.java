/*
 * A dialog fragment that lists a channel's recent videos and lets the user subscribe to that
 * channel. When the view is created, and on each swipe-to-refresh, a background thread fetches the
 * channel's XML feed and parses its entries into YouTubeMedia keyed by video id. It then enriches
 * them with one details request, drops region-blocked, zero-length or duration-less videos, and
 * posts the list to the adapter on the UI thread. Static scroll fields carry the list position
 * into onResume. When the view is destroyed, the activity is sent back to its info, library or
 * search screen.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Media.SubscriptionVideoAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubscriptionFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so they are shared by every instance: the scroll listener writes the first visible
     * position and its pixel offset, and onResume reads them back; -1 means no scroll has been
     * recorded yet.
     */
    private static int index = -1;
    private static int top = -1;

    private SubscriptionVideoAdapter subscriptionVideoAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvVideos = null;

    /**
     * Makes the "no more recent videos" toast fire at most once per load; onViewCreated and
     * onRefresh reset it to false before fetching.
     */
    private volatile boolean fetchedAllVideos = false;

    private boolean showSubscribe;
    private boolean fromLibrary;
    private String channelId;
    private String channelTitle;
    private String channelImage;

    /**
     * With this constructor and no arguments channelId stays null, so onViewCreated and onRefresh
     * only show the "channel not exist" toast.
     */
    public SubscriptionFragment() {}

    /**
     * Sets the fields directly for immediate use; newInstance also copies the same values into
     * arguments so onCreate can restore them when the fragment is rebuilt through the public
     * no-argument constructor.
     */
    private SubscriptionFragment(String id, String title, String image, boolean showSub, boolean fromLib) {
        channelId = id;
        channelTitle = title;
        channelImage = image;
        showSubscribe = showSub;
        fromLibrary = fromLib;
    }

    public static SubscriptionFragment newInstance(String id, String title, String image, boolean showSub, boolean fromLib) {
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment(id, title, image, showSub, fromLib);
        Bundle args = new Bundle();
        args.putString("channelId", id);
        args.putString("channelTitle", title);
        args.putString("channelImage", image);
        args.putBoolean("showSubscribe", showSub);
        args.putBoolean("fromLibrary", fromLib);
        subscriptionFragment.setArguments(args);
        return subscriptionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments, when present, overwrite the constructor values; without them the fields keep
        // whatever the constructor set, which is null/false for the no-argument constructor.
        Bundle args = getArguments();
        if (args != null) {
            channelId = args.getString("channelId");
            channelTitle = args.getString("channelTitle");
            channelImage = args.getString("channelImage");
            showSubscribe = args.getBoolean("showSubscribe");
            fromLibrary = args.getBoolean("fromLibrary");
        }
        // The layout manager and adapter are created once per fragment instance, and onCreateView
        // attaches these same objects to each newly inflated RecyclerView.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        subscriptionVideoAdapter = new SubscriptionVideoAdapter(activity, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        // Only a dialog window exists to recolour; the navigation bar takes the dark or light
        // colour according to Utils.darkMode.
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

        ImageButton subscribe_button = (ImageButton) view.findViewById(R.id.subscription_videos_subscribe_button);
        ImageButton close_button = (ImageButton) view.findViewById(R.id.subscription_videos_close_button);

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView tv = (TextView) view.findViewById(R.id.subscription_videos_title);
        tv.setTypeface(Utils.boldPanton);
        tv.setText(channelTitle);

        // Does nothing unless the activity reports storage permission; a channel already present
        // as a key in Utils.stSubscriptions only gets a toast, so it is never added twice through
        // this button.
        subscribe_button.setOnClickListener((event) -> {
            if (activity.isStoragePermissionGranted()) {
                if (Utils.stSubscriptions.containsKey(channelId)) {
                    activity.showToast(R.string.sonostube_already_existed);
                } else {
                    // Dark mode gives a white title on a black background with content grey
                    // rgb(155,155,155); light mode gives black on white with grey
                    // rgb(100,100,100).
                    int theme1, theme2;
                    if (Utils.darkMode) {
                        theme1 = Color.WHITE;
                    } else {
                        theme1 = Color.BLACK;
                    }
                    if (Utils.darkMode) {
                        theme2 = Color.BLACK;
                    } else {
                        theme2 = Color.WHITE;
                    }
                    int color;
                    if (Utils.darkMode) {
                        color = 155;
                    } else {
                        color = 100;
                    }
                    int regular = Color.rgb(color, color, color);
                    activity.runOnUiThread (()-> {
                        // With autoDismiss and cancelable both false, the dialog closes only
                        // through the explicit dismiss() calls in the Yes and No handlers.
                        new MaterialDialog.Builder(activity)
                                .titleColor(theme1)
                                .backgroundColor(theme2)
                                .contentColor(regular)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_do_subscribe)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.sonostube_Yes)
                                .onPositive((materialDialog, which) -> {
                                    // Each subscription is stored as a two-element list, title
                                    // then image, under the channel id, and the whole map is saved
                                    // right away.
                                    List<String> data = new ArrayList<String>();
                                    data.add(channelTitle);
                                    data.add(channelImage);
                                    Utils.stSubscriptions.put(channelId, data);
                                    Utils.saveSonosTubeSubscriptions(activity);
                                    activity.showToast(R.string.sonostube_subscribed);
                                    materialDialog.dismiss();
                                })
                                .negativeText(R.string.sonostube_No)
                                .onNegative((materialDialog, which) -> {
                                    materialDialog.dismiss();
                                }).positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                }
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the header does
        // not shift when subscribing is hidden.
        if (showSubscribe) {
            subscribe_button.setVisibility(View.VISIBLE);
        } else {
            subscribe_button.setVisibility(View.INVISIBLE);
        }

        close_button.setOnClickListener((event) -> {
            dismiss();
        });

        loadingIndicator = (ProgressBar) view.findViewById(R.id.subscription_videos_load);
        rvVideos = (RecyclerView) view.findViewById(R.id.subscription_videos_list);
        rvVideos.setHasFixedSize(false);
        rvVideos.setLayoutManager(itemListLayoutManager);
        rvVideos.setAdapter(subscriptionVideoAdapter);
        // Removes any scroll listeners before the one added below, so only that listener is
        // attached to this list.
        rvVideos.clearOnScrollListeners();
        // Turning off change animations stops items redrawn through notifyItemChanged from
        // cross-fading.
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) rvVideos.getItemAnimator();
        if (simpleItemAnimator != null) {
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the soft keyboard; returning false lets the touch continue
        // to scroll the list.
        rvVideos.setOnTouchListener((v, event) -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The offset is measured from the list's top padding, so passing it to
                // scrollToPositionWithOffset in onResume puts the same row back at the same pixel
                // position.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View view = recyclerView.getChildAt(0);
                top = (view == null) ? 0 : (view.getTop() - recyclerView.getPaddingTop());

                // Only downward scrolls are checked. For example, with 20 items, 5 on screen and
                // the first visible at 11, 5 + 11 = 16 ≥ 16 (80% of 20), so the toast shows. The
                // fetch loads the whole feed at once, so reaching this point means nothing more
                // will arrive.
                if (dy > 0) {
                    int currentItems = itemListLayoutManager.getChildCount();
                    int totalItems = itemListLayoutManager.getItemCount();
                    int scrollOutItems = itemListLayoutManager.findFirstVisibleItemPosition();

                    if ((currentItems + scrollOutItems >= totalItems * 0.8) && !fetchedAllVideos && (subscriptionVideoAdapter.getItemCount() > 0)) {
                        fetchedAllVideos = true;
                        activity.showToast(R.string.sonostube_no_more_recent_videos);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // channelId is null only when the fragment was built without arguments; then nothing is
        // fetched and only a toast appears.
        if (channelId != null) {
            fetchedAllVideos = false;
            fetchRecentSubscriptionVideos();
        } else {
            activity.showToast(R.string.sonostube_channel_not_exist);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // index is static, so a position recorded by an earlier instance is also applied here.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Utils.toInfo is reset as it is consumed, so only this destruction goes to the info
        // screen; otherwise fromLibrary picks library or search.
        if (Utils.toInfo) {
            Utils.toInfo = false;
            activity.selectInfo();
        } else {
            if (fromLibrary) {
                activity.backToLibrary();
            } else {
                activity.backToSearch();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        if (channelId != null) {
            // If clear() throws ArrayIndexOutOfBoundsException, the trace is printed and the
            // refresh carries on with the pool clear and refetch.
            try {
                subscriptionVideoAdapter.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Clearing the recycled view pool stops old view holders from being reused for the
            // reloaded items.
            rvVideos.getRecycledViewPool().clear();
            subscriptionVideoAdapter.updateData();
            fetchedAllVideos = false;
            fetchRecentSubscriptionVideos();
        } else {
            activity.showToast(R.string.sonostube_channel_not_exist);
            // No fetch runs on this path, so the spinner has to be stopped here or it would keep
            // spinning.
            swipe.setRefreshing(false);
        }
    }

    /**
     * Called from the UI thread, so the indicator can be shown directly. videoMap is new for each
     * call and is only touched by the worker thread started below.
     */
    private void fetchRecentSubscriptionVideos() {
        loadingIndicator.setVisibility(View.VISIBLE);
        Map<String, YouTubeMedia> videoMap = new HashMap<>();
        (new Thread(() -> {
            // A null feed skips all parsing, but the final runnable still hides the indicator and
            // shows the empty-list toast.
            String youtube = YouTube.listRecentSubsVideos(channelId);
            if (youtube != null) {
                // Any exception during XML or JSON handling (such as an entry missing one of the
                // tags read below, where item(0) returns null) ends the whole parse silently, and
                // no items are added.
                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    // getBytes() uses the platform default charset to turn the feed text back into
                    // bytes for the parser.
                    Document document = documentBuilder.parse(new ByteArrayInputStream(youtube.getBytes()));
                    document.getDocumentElement().normalize();

                    NodeList nodeList = document.getElementsByTagName("entry");
                    List<String> idlist = new ArrayList<String>();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            String id = element.getElementsByTagName("yt:videoId").item(0).getTextContent();
                            if (id != null) {
                                String title = element.getElementsByTagName("title").item(0).getTextContent();
                                String description = element.getElementsByTagName("media:description").item(0).getTextContent();
                                String channelTitle = element.getElementsByTagName("name").item(0).getTextContent();
                                String time = element.getElementsByTagName("published").item(0).getTextContent();
                                String absThumbnail = YouTube.getVideoThumbnail(id);
                                // For a video id that repeats in the feed, only its first entry is
                                // kept; idlist keeps feed order and later decides the display
                                // order.
                                if (!idlist.contains(id)) {
                                    idlist.add(id);
                                    YouTubeMedia youTubeMedia = new YouTubeMedia(id, "youtube#video", title, channelTitle, description, time, absThumbnail, absThumbnail);
                                    videoMap.put(id, youTubeMedia);
                                }
                            }
                        }
                    }
                    if (idlist.size() > 0) {
                        // All feed ids go into a single details request asking for the
                        // contentDetails and statistics parts.
                        JSONObject jsonObject = YouTube.getVideoDetails(idlist.toArray(), "contentDetails,statistics");
                        if (jsonObject != null) {
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject json = jsonArray.getJSONObject(j);
                                String id = json.has("id") ? json.getString("id") : null;
                                if (id != null) {
                                    String duration = null;
                                    String quality = null;
                                    if (json.has("contentDetails")) {
                                        JSONObject contentDetails = json.getJSONObject("contentDetails");
                                        // Skip videos blocked in the user's region
                                        if (contentDetails.has("regionRestriction")) {
                                            JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                                            if (regionRestriction.has("blocked")) {
                                                JSONArray jsonRegion = regionRestriction.getJSONArray("blocked");
                                                boolean hasRegion = false;
                                                for (int r = 0; r < jsonRegion.length(); r++) {
                                                    // The blocked list is compared case-insensitively
                                                    // with Utils.ipRegionCode; a match skips the item,
                                                    // so its duration stays null and it is dropped
                                                    // below.
                                                    if (jsonRegion.getString(r).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                        hasRegion = true;
                                                        break;
                                                    }
                                                }
                                                if (hasRegion) {
                                                    continue;
                                                }
                                            }
                                        }
                                        if (contentDetails.has("duration")) {
                                            duration = contentDetails.getString("duration");
                                            // PT0S is a zero-length ISO 8601 duration; such items
                                            // are skipped, and any other value is converted by
                                            // Utils.convertDuration for display.
                                            if (duration.equalsIgnoreCase("PT0S")) {
                                                continue;
                                            } else {
                                                duration = Utils.convertDuration(duration);
                                            }
                                        }
                                        if (contentDetails.has("definition")) {
                                            quality = contentDetails.getString("definition");
                                        }
                                    }
                                    String views = null;
                                    String likes = null;
                                    String dislikes = null;
                                    if (json.has("statistics")) {
                                        JSONObject statistics = json.getJSONObject("statistics");
                                        // Each missing count stays null, and present ones are
                                        // formatted by Utils.converCount.
                                        views = statistics.has("viewCount") ? Utils.converCount(statistics.getString("viewCount")) : null;
                                        likes = statistics.has("likeCount") ? Utils.converCount(statistics.getString("likeCount")) : null;
                                        dislikes = statistics.has("dislikeCount") ? Utils.converCount(statistics.getString("dislikeCount")) : null;
                                    }
                                    YouTubeMedia youTubeMedia = videoMap.get(id);
                                    // Only ids that came from the feed are updated; ids the
                                    // details response adds are ignored.
                                    if (youTubeMedia != null) {
                                        youTubeMedia.duration = duration;
                                        youTubeMedia.quality = quality;
                                        youTubeMedia.views = views;
                                        youTubeMedia.likes = likes;
                                        youTubeMedia.dislikes = dislikes;
                                        videoMap.put(id, youTubeMedia);
                                    }
                                }
                            }
                        }
                    }
                    // Keeps feed order and only items with a duration. For example, with feed ids
                    // A, B, C, details giving A PT4M and B PT0S, and nothing for C, only A is
                    // shown.
                    List<YouTubeMedia> youTubeMedia = new ArrayList<>();
                    for (String id : idlist) {
                        YouTubeMedia media = videoMap.get(id);
                        if ((media != null) && (media.duration != null)) {
                            youTubeMedia.add(media);
                        }
                    }
                    // The adapter is changed only on the UI thread; this runnable is posted before
                    // the one below from the same thread, so it runs first.
                    activity.runOnUiThread(() -> {
                        subscriptionVideoAdapter.addItemList(youTubeMedia);
                        rvVideos.getRecycledViewPool().clear();
                        subscriptionVideoAdapter.updateData();
                    });
                } catch (Exception e) {
                }
            }
            // Runs whether the fetch worked or not; because the add runnable was posted earlier,
            // the count here already includes the new items, and the toast appears only when the
            // list is empty.
            activity.runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE);
                if (getVideoListCount() == 0) {
                    activity.showToast(R.string.sonostube_no_recent_videos);
                }
                swipe.setRefreshing(false);
            });
        })).start();
    }

    /**
     * Same clean-up as the end of the fetch, without the empty-list toast, posted so it can be
     * called from any thread.
     */
    private void hideLoading() {
        activity.runOnUiThread(() -> {
            loadingIndicator.setVisibility(View.GONE);
            swipe.setRefreshing(false);
        });
    }

    /**
     * Counts the adapter's items, so it is meant to run on the UI thread, as in the fetch's final
     * runnable.
     */
    private int getVideoListCount() {
        return subscriptionVideoAdapter.getItemCount();
    }

    /**
     * Posted to the UI thread, so a worker thread can request a redraw of one row.
     */
    private void updateVideoListItem(int position) {
        activity.runOnUiThread(() -> {
            subscriptionVideoAdapter.notifyItemChanged(position);
        });
    }

    /**
     * A null list is ignored. This does not post to the UI thread, so the caller must already be
     * on it.
     */
    private void addVideoList(List<YouTubeMedia> list) {
        if (list != null) {
            subscriptionVideoAdapter.addItemList(list);
            rvVideos.getRecycledViewPool().clear();
            subscriptionVideoAdapter.updateData();
        }
    }
}
