/*
 * Hosts the YouTube site in an embedded web view and lets the user pull the video, playlist or
 * channel on the current page into the app's own collections. A handler polls the page URL once a
 * second and classifies it. It stores the result in mediaID and mediaType and shows or hides an
 * import button. The button's click handler reads those two fields to choose a flow. Network
 * lookups through YouTube run on plain background threads and hand their results back to the UI
 * thread for toasts, dialogs and view updates. The poll loop starts when the view is built and
 * stops in onDestroy.
 */
package frontier.sonostube.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the swipe refresh listener so that pulling down reloads the web view; newInstance is
 * an argument-free factory.
 */
public class WebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipe;
    private AdvancedWebView webView;
    // Polls the current page every second and shows the import button for videos, playlists and channels
    private final Runnable mCheckUrl = new Runnable() {
        public void run() {
            try {
                String url = webView.getUrl();
                // On the first tick after creation preUrl is null, so the tick only hides the
                // button and records the URL. A null URL or either home page also hides it.
                if (preUrl == null || url == null || url.equalsIgnoreCase("https://www.youtube.com/") || url.equalsIgnoreCase("https://m.youtube.com/")) {
                    bnImport.setVisibility(View.GONE);
                }
                else {
                    // Work happens only when the URL changed since the last tick; on an unchanged
                    // URL the button and fields keep whatever the last change set. Example: ticks
                    // that see home, then .../watch?v=X, then .../watch?v=X again set Video once
                    // and leave it alone on the third tick.
                    if (!url.equalsIgnoreCase(preUrl)) {
                        // Branch order matters: a URL such as youtube.com/watch?v=X&list=Y matches
                        // this watch test first, so it is treated as a Video even though it
                        // carries a list parameter. Query-string ids are cut at '&'.
                        if (url.contains("youtube.com/watch?v=")) {
                            String[] s = Utils.getInfoFromUrl(url, "youtube.com/watch?v=", "&");
                            if (s.length > 0) {
                                mediaID = s[0];
                                mediaType = "Video";
                                if (bnImport != null) {
                                    bnImport.setText(R.string.sonostube_add_video);
                                    bnImport.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else if (url.contains("youtube.com/playlist?list=")) {
                            String[] s = Utils.getInfoFromUrl(url, "youtube.com/playlist?list=", "&");
                            if (s.length > 0) {
                                mediaID = s[0];
                                mediaType = "Playlist";
                                if (bnImport != null) {
                                    bnImport.setText(R.string.sonostube_import_playlist);
                                    bnImport.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else if (url.contains("youtube.com/channel/")) {
                            // Channel and user paths end their id at the next '/' rather than at
                            // '&'.
                            String[] s = Utils.getInfoFromUrl(url, "youtube.com/channel/", "/");
                            if (s.length > 0) {
                                mediaID = s[0];
                                mediaType = "Channel";
                                if (bnImport != null) {
                                    bnImport.setText(R.string.sonostube_subscribe_channel);
                                    bnImport.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else if (url.contains("youtube.com/user/")) {
                            String[] s = Utils.getInfoFromUrl(url, "youtube.com/user/", "/");
                            if (s.length > 0) {
                                // Resolve the user name to a channel id off the UI thread
                                Thread thread = new Thread(() -> {
                                    // Runs on the worker thread; a null result leaves the fields
                                    // and the button unchanged.
                                    String c = YouTube.getChannelId(s[0]);
                                    if (c != null) {
                                        // Fields and views are updated on the UI thread, and only
                                        // while the page that started the lookup is still shown.
                                        activity.runOnUiThread(() -> {
                                            if (url.equalsIgnoreCase(webView.getUrl())) {
                                                mediaID = c;
                                                mediaType = "Channel";
                                                if (bnImport != null) {
                                                    bnImport.setText(R.string.sonostube_subscribe_channel);
                                                    bnImport.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }
                        }
                        else {
                            // Any other page hides the button, but mediaID and mediaType keep
                            // their previous values.
                            bnImport.setVisibility(View.GONE);
                        }
                    }
                }
                // Recorded even when no branch matched, so an unsupported page is not examined
                // again on every tick.
                preUrl = url;
            }
            catch (Exception ignored) {

            }
            finally {

                // Reposted in finally, so an exception anywhere in the tick is swallowed and
                // polling continues. The loop runs until onDestroy removes it.
                hCheckUrl.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment, so mCheckUrl and each of its
     * reposts run on that thread.
     */
    private final Handler hCheckUrl = new Handler();

    /**
     * Last URL seen by the poll loop; only a change from this value triggers classification.
     */
    private String preUrl = null;
    /**
     * Written by the poll loop and by the user-name lookup callback, and read by the import click
     * handler. mediaType is null or one of the three strings the click switch matches.
     */
    private String mediaID = null, mediaType = null;

    private Button bnImport = null;

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        bnImport = view.findViewById(R.id.import_youtube_media);

        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        bnImport.setTypeface(Utils.semiBoldPanton);
        // Hidden until the poll loop recognises a supported page.
        bnImport.setVisibility(View.GONE);

        bnImport.setOnClickListener((View v) -> {
            // Both fields must have been set by the poll loop; until a supported page has been
            // seen, a click does nothing.
            if (mediaID != null && mediaType != null) {
                switch (mediaType) {
                    case "Video":
                        // Each import first requires isStoragePermissionGranted to return true;
                        // otherwise the click ends with no further action.
                        if (activity.isStoragePermissionGranted()) {
                            Thread thread = new Thread(() -> {
                                // The lookup runs off the UI thread. A null result and the codes
                                // 1, 2 and 3 each map to their own refusal toast; any other value
                                // lets the import go ahead.
                                Integer i = YouTube.getVideoInfo(mediaID);
                                activity.runOnUiThread(() -> {
                                    if (i == null) {
                                        activity.showToast(R.string.sonostube_video_not_supported);
                                    } else if (i == 1) {
                                        activity.showToast(R.string.sonostube_live_video_not_supported);
                                    } else if (i == 2) {
                                        activity.showToast(R.string.sonostube_private_deleted_video_not_supported);
                                    } else if (i == 3) {
                                        activity.showToast(R.string.sonostube_region_restricted_video_not_supported);
                                    } else {
                                        // show can throw IllegalStateException once the activity's
                                        // state has been saved; in that case no dialog appears and
                                        // nothing is reported.
                                        try {
                                            // With no entries in Utils.stPlaylists the user is
                                            // sent to the create dialog with the video id;
                                            // otherwise the user gets a picker of existing
                                            // playlists.
                                            if (Utils.stPlaylists.isEmpty()) {
                                                CreateFragment.newInstance(null, null, mediaID).show(activity.getSupportFragmentManager(), "Create_Fragment");
                                            } else {
                                                AddPlaylistFragment.newInstance(mediaID).show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
                                            }
                                        } catch (IllegalStateException ignored) {

                                        }
                                    }
                                });
                            });
                            thread.start();
                        }
                        break;
                    case "Playlist":
                        if (activity.isStoragePermissionGranted()) {
                            // The click already runs on the UI thread, so runOnUiThread executes
                            // this block immediately.
                            activity.runOnUiThread(() -> {
                                // A playlist id that is already a key in Utils.fPlaylists is
                                // refused before any dialog opens.
                                if (Utils.fPlaylists.containsKey(mediaID)) {
                                    activity.showToast(R.string.sonostube_already_existed);
                                } else {
                                    // autoDismiss(false) keeps the dialog open until a handler
                                    // calls dismiss, so both buttons dismiss explicitly.
                                    // cancelable(false) stops Back or an outside tap from closing
                                    // it.
                                    new MaterialDialog.Builder(activity)
                                            .titleColor(Utils.darkMode ? Color.WHITE : Color.BLACK)
                                            .backgroundColor(Utils.darkMode ? Color.BLACK : Color.WHITE)
                                            .contentColor(Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100))
                                            .title(R.string.app_name)
                                            .content(R.string.sonostube_do_add_favorite_playlist)
                                            .autoDismiss(false).cancelable(false)
                                            .positiveText(R.string.sonostube_Yes)
                                            .onPositive((MaterialDialog dialog, DialogAction which) -> {
                                                Thread thread = new Thread(() -> {
                                                    String[] s = YouTube.getPlaylistInfo(mediaID);
                                                    // The lookup must return exactly two non-null
                                                    // strings; anything else, including null, is
                                                    // reported as unsupported and nothing is stored.
                                                    if (s == null || s.length != 2 || s[0] == null || s[1] == null) {
                                                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_private_playlist_not_supported));
                                                    } else {
                                                        List<String> i = new ArrayList<>();
                                                        i.add(s[0]);
                                                        i.add(s[1]);
                                                        // Stored as the two-item list [s[0], s[1]] keyed by
                                                        // the playlist id, then persisted before the
                                                        // confirmation toast.
                                                        Utils.fPlaylists.put(mediaID, i);
                                                        Utils.saveFavoritePlaylists(activity);
                                                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_added));
                                                    }
                                                });
                                                thread.start();
                                                // Dismissed right away; the outcome arrives later as
                                                // a toast from the worker.
                                                dialog.dismiss();
                                            })
                                            .negativeText(R.string.sonostube_No)
                                            .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                                            .positiveColorRes(R.color.blue)
                                            .negativeColorRes(R.color.red)
                                            .show();
                                }
                            });
                        }
                        break;
                    case "Channel":
                        if (activity.isStoragePermissionGranted()) {
                            activity.runOnUiThread(() -> {
                                // Same flow as playlists, but checked against and stored into
                                // Utils.stSubscriptions. The channel id comes from either a
                                // channel URL or a resolved user name.
                                if (Utils.stSubscriptions.containsKey(mediaID)) {
                                    activity.showToast(R.string.sonostube_already_existed);
                                } else {
                                    new MaterialDialog.Builder(activity)
                                            .titleColor(Utils.darkMode ? Color.WHITE : Color.BLACK)
                                            .backgroundColor(Utils.darkMode ? Color.BLACK : Color.WHITE)
                                            .contentColor(Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100))
                                            .title(R.string.app_name)
                                            .content(R.string.sonostube_do_subscribe)
                                            .autoDismiss(false).cancelable(false)
                                            .positiveText(R.string.sonostube_Yes)
                                            .onPositive((MaterialDialog dialog, DialogAction which) -> {
                                                Thread thread = new Thread(() -> {
                                                    String[] s = YouTube.getChannelInformation(mediaID);
                                                    // The same two-non-null-strings rule applies; any
                                                    // failure shows the channel-not-supported toast and
                                                    // stores nothing.
                                                    if (s == null || s.length != 2 || s[0] == null || s[1] == null) {
                                                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_channel_not_supported));
                                                    } else {
                                                        List<String> i = new ArrayList<>();
                                                        i.add(s[0]);
                                                        i.add(s[1]);
                                                        Utils.stSubscriptions.put(mediaID, i);
                                                        Utils.saveSonosTubeSubscriptions(activity);
                                                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_subscribed));
                                                    }
                                                });
                                                thread.start();
                                                dialog.dismiss();
                                            })
                                            .negativeText(R.string.sonostube_No)
                                            .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                                            .positiveColorRes(R.color.blue)
                                            .negativeColorRes(R.color.red)
                                            .show();
                                }
                            });
                        }
                        break;
                }
            }
        });

        // Sets up the web view and starts polling. This runs after the button is wired, so the
        // first tick already has a button to update.
        WebAction(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting poll; without this the runnable would keep firing every second
        // after the fragment is destroyed.
        hCheckUrl.removeCallbacks(mCheckUrl);
    }

    @Override
    public void onRefresh() {
        webView.reload();
        // The spinner is cleared after a fixed 2000 ms, whether or not the reload has finished.
        new Handler().postDelayed(() -> swipe.setRefreshing(false), 2000);
    }

    public boolean isHomePage() {
        boolean b = true;
        if (webView != null) {
            String url = webView.getUrl();
            if (url != null && !url.equalsIgnoreCase("https://www.youtube.com/") && !url.equalsIgnoreCase("https://m.youtube.com/")) {
                b = false;
            }
        }
        return b;
    }

    public void back() {
        // With no history to go back to, nothing happens.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void WebAction(View view) {
        webView = view.findViewById(R.id.web_view);
        // JavaScript and the app cache are switched on before the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.loadUrl("https://www.youtube.com");
        // Installing any WebViewClient keeps link navigation inside this view instead of handing
        // it to an external browser; the overrides themselves do nothing.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        // Polling starts only here, after webView is assigned, because each tick dereferences it.
        // The first check runs one second later.
        hCheckUrl.postDelayed(mCheckUrl, 1000);
    }
}
