/*
 * Shows the YouTube site in a JavaScript-enabled web view inside a swipe-to-refresh layout, with
 * an import button that starts hidden. createView builds the views, loads the site and schedules
 * pendingReload on mainHandler after one second. onRefresh reloads the page and, two seconds
 * later, posts a PlaylistTask. onPause and onDestroyView both cancel pendingReload, and
 * onDestroyView also stops, detaches and destroys the web view.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.R;
import im.delight.android.webview.AdvancedWebView;

public class YoutubeWebFragment extends BaseFeedFragment implements Refreshable {
    /**
     * Held as a single instance so the exact runnable posted in createView can be removed from
     * mainHandler later.
     */
    public final ScrollerRunnable pendingReload = new ScrollerRunnable(this, (byte) 22);
    public SwipeRefreshLayout swipeRefresh;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AdvancedWebView webView;
    public String pendingUrl = null;
    public String pendingTitle = null;
    public String pendingId = null;
    public Button importButton = null;

    @Override
    public final void onRefresh() {
        webView.reload();
        // Posted on a new handler rather than mainHandler, so the removeCallbacks calls in onPause
        // and onDestroyView do not cancel it.
        new Handler(Looper.getMainLooper()).postDelayed(new PlaylistTask(this, (byte) 0), 2000L);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_web, container, false);
        Checks2.checkNotNull(root);
        importButton = (Button) root.findViewById(R.id.import_youtube_media);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        CommonUtil.styleRefreshLayout(swipeRefresh);
        importButton.setTypeface(AppGlobals.boldFont);
        importButton.setVisibility(View.GONE);
        importButton.setOnClickListener(new CancelClickListener(this, (byte) 13));
        webView = (AdvancedWebView) root.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Serves cached pages only while they are fresh, going to the network otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl("https://www.youtube.com");
        webView.setWebViewClient(new WebViewClient());
        // Runs only if the fragment is neither paused nor torn down within that second.
        mainHandler.postDelayed(pendingReload, 1000L);
        return root;
    }

    @Override
    public final void onPause() {
        called = true;
        mainHandler.removeCallbacks(pendingReload);
    }

    @Override
    public final void onDestroyView() {
        mainHandler.removeCallbacks(pendingReload);
        // Guards against a repeated call, since webView is cleared below once destroyed.
        if (webView != null) {
            webView.stopLoading();

            // Detach and release the web view, ignoring failures while tearing down
            try {
                ((ViewGroup) webView.getParent()).removeView(webView);
            } catch (Exception ignored) {}
            try {
                webView.removeAllViews();
            } catch (Exception ignored) {}
            // Destroyed only after it has been removed from its parent and emptied of child views.
            webView.destroy();

            webView = null;
        }
        called = true;
    }
}
