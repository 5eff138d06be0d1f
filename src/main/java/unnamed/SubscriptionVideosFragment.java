/*
 * Fragment that shows a channel's videos in a RecyclerView with swipe-to-refresh. newInstance sets
 * the fields and mirrors them into the arguments bundle, and onCreate reads them back and builds
 * the adapter. onCreateView then builds the views and attaches the buttons, the refresh listener
 * and the list listeners. loadVideos and onRefresh both invalidate the channel's cache entry and
 * then start a background thread with a BackgroundTask2. On pause, the activity is switched to the
 * web or search fragment unless its fragmentShown flag was set.
 */
package unnamed;

import android.app.Dialog;
import android.content.res.Resources;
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

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public class SubscriptionVideosFragment extends BaseFragment
        implements Refreshable {
    /**
     * Static, so every instance shares the saved scroll state; -1 in savedPosition means nothing
     * is saved.
     */
    public static int savedPosition = -1;
    public static int savedOffset = -1;

    public boolean subscribeVisible;
    public boolean showBack;

    public String channelId, description, title;

    public LinearLayoutManager layoutManager = null;
    public RecyclerView recyclerView = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ProgressBar loadingIndicator = null;
    public DeviceListAdapter adapter = null;
    /**
     * Volatile so a write here is visible to other threads, such as the one the load methods
     * start.
     */
    public volatile boolean loading = false;
    public boolean forceReload = false;

    public SubscriptionVideosFragment() {}

    /**
     * Behaves like the no-arg constructor; the int argument is ignored.
     */
    public SubscriptionVideosFragment(int unused) {}

    /**
     * Fields are set directly and also stored in an arguments bundle, so an instance the
     * framework recreates with the no-arg constructor restores them in onCreate.
     */
    public static SubscriptionVideosFragment newInstance(
            String channelId, String title, String description, boolean subscribeVisible, boolean showBack) {
        SubscriptionVideosFragment fragment = new SubscriptionVideosFragment();
        fragment.channelId = channelId;
        fragment.title = title;
        fragment.description = description;
        fragment.subscribeVisible = subscribeVisible;
        fragment.showBack = showBack;
        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        args.putString("title", title);
        args.putString("description", description);
        args.putBoolean("subscribeVisible", subscribeVisible);
        args.putBoolean("showBack", showBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void loadVideos() {
        // With no channel id there is nothing to fetch, so only a toast is shown.
        if (channelId != null) {
            loading = false;
            // The cache entry is invalidated before the thread starts, so the invalidation cannot
            // land after the fetch has begun.
            YoutubeApi.invalidateCache(channelId);
            // The progress bar is shown only when this is not a pull-to-refresh.
            if (!forceReload) loadingIndicator.setVisibility(View.VISIBLE);
            new Thread(new BackgroundTask2(this, channelId, (byte) 18)).start();
        } else activity.showResourceToast(R.string.sonostube_channel_not_exist);
    }

    @Override
    public final void onRefresh() {
        if (channelId != null) {
            // Marks the load as a pull-to-refresh before the indicator check below.
            forceReload = true;
            loading = false;
            YoutubeApi.invalidateCache(channelId);
            // The swipe layout shows its own indicator while refreshing.
            if (!forceReload) loadingIndicator.setVisibility(View.VISIBLE);
            new Thread(new BackgroundTask2(this, channelId, (byte) 18)).start();
        } else {
            activity.showResourceToast(R.string.sonostube_channel_not_exist);
            // No fetch will run to end the swipe spinner, so it is stopped here.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        // Arguments are null when the fragment was built with a constructor instead of
        // newInstance; the fields then keep whatever values they already had.
        if (args != null) {
            channelId = args.getString("channelId");
            title = args.getString("title");
            description = args.getString("description");
            subscribeVisible = args.getBoolean("subscribeVisible");
            showBack = args.getBoolean("showBack");
        }

        adapter = new DeviceListAdapter(activity, this);
        // Created here rather than in onCreateView, so a recreated view reuses the same adapter.
    }

    @Override
    public final void onPause() {
        super.onPause();

        boolean back = showBack;
        MainActivity activity = this.activity;
        boolean homeShown = activity.fragmentShown;
        // The flag is cleared on every pause, so once set it suppresses the navigation below for
        // only the next pause.
        activity.fragmentShown = false;

        // If the flag was false, showBack picks the web fragment; otherwise the search fragment is
        // shown.
        if (!homeShown) {
            String label = AppGlobals.label;
            if (back) activity.showWebFragment();
            else activity.showSearchFragment();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        Dialog dialog = this.dialog;
        // Only a fragment shown as a dialog has a window to tint; the navigation bar takes the
        // dark colour when AppGlobals.autoHide is set and the light one otherwise.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                boolean autoHide = AppGlobals.autoHide;
                Resources resources = getResources();
                if (autoHide)
                    Checks2.setNavigationBarColor(
                            window, resources.getColor(R.color.navi_dark, null));
                else
                    Checks2.setNavigationBarColor(
                            window, resources.getColor(R.color.navi_light, null));
            }
        }

        ImageButton subscribe =
                (ImageButton) view.findViewById(R.id.subscription_videos_subscribe_button);
        ImageButton close = (ImageButton) view.findViewById(R.id.subscription_videos_close_button);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        CommonUtil.applySwipeRefreshTheme(refreshLayout);

        TextView titleTV = (TextView) view.findViewById(R.id.subscription_videos_title);
        titleTV.setTypeface(AppGlobals.regularFont);
        titleTV.setText(title);

        // The subscribe and close buttons share one listener class and differ only in the byte
        // argument.
        subscribe.setOnClickListener(new SubscriptionButtonListener(this, (byte) 0));
        // INVISIBLE keeps the button's layout space, so the title row does not shift when
        // subscribing is hidden.
        if (subscribeVisible) subscribe.setVisibility(View.VISIBLE);
        else subscribe.setVisibility(View.INVISIBLE);

        close.setOnClickListener(new SubscriptionButtonListener(this, (byte) 1));

        loadingIndicator = (ProgressBar) view.findViewById(R.id.subscription_videos_load);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.subscription_videos_list);
        this.recyclerView = recyclerView;

        // False tells the RecyclerView that adapter changes may alter its own size.
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter comes from onCreate, so a recreated view shows the same adapter instance.
        recyclerView.setAdapter(adapter);
        recyclerView.n();

        // The cast requires the item animator to be a TranslateItemAnimator: a null animator is
        // skipped, while any other type throws ClassCastException.
        TranslateItemAnimator anim = (TranslateItemAnimator) recyclerView.getItemAnimator();
        if (anim != null)
            anim.hasPendingChanges = false;

        // "input_method" is the Context.INPUT_METHOD_SERVICE key.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService("input_method");

        recyclerView.setOnTouchListener(new TouchListener2(manager, (byte) 8));
        recyclerView.j(new ScrollListener2(this, (byte) 6));
        return view;
    }

    @Override
    public final void restoreScroll() {
        this.called = true;
        Checks2.updateWindow(this.activity.getWindow());

        // The saved position and offset are passed on only when a position was recorded; because
        // the fields are static, a position saved by any instance is restored here.
        if (savedPosition != -1) layoutManager.h1(savedPosition, savedOffset);
    }
}
