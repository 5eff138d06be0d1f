/*
 * Start page that looks for a room on the local network before handing over to MainActivity.
 * onCreate builds a bare frame with a loading ring and a status line, and starts a search at once
 * if Wi-Fi is present; setUpViews inflates the full layout with a four-part address form later.
 * findRoom runs the search on its own thread, asking saved addresses first and then network
 * discovery, and posts its result back to the main thread as a UiTask. onResume registers a
 * network callback whose events flow into setNoWifi, which starts, restarts or halts the search
 * and shows the offline state. Shared flags (searching, noWifi, inflated, leaving) stop nested or
 * repeated calls from doing the same work twice. goToMain leaves only once both splashGone and
 * searchReady are set; otherwise it stores the request for onSplashGone.
 */
package frontier.sonostube.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import frontier.sonostube.Model.GeoLocation;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppRegistry;
import unnamed.BaseHolder2;
import unnamed.IpEditorActionListener;
import unnamed.IpTextWatcher;
import unnamed.Logger3;
import unnamed.PreDrawHandler;
import unnamed.QueueUtil;
import unnamed.SearchRingView;
import unnamed.UiTask;

public class DiscoveryActivity extends Activity {
    public EditText ip1Input;
    public EditText ip2Input;
    public EditText ip3Input;
    public EditText ip4Input;
    public Button ipNoteButton;
    public TextView ipDot1;
    public TextView ipDot2;
    public TextView ipDot3;
    public TextView noteText;
    public ImageView offlineImage;
    public Button againButton;
    public Button checkSonosButton;
    public Button toSearchButton;
    public TextView hintText;
    public TextView titleText;
    public View searchView;
    public View pageView;
    public FrameLayout rootLayout;
    public TextView infoText;
    public SearchRingView loadingView;
    /**
     * Null whenever no callback is registered; unwatchNetwork relies on this to avoid
     * unregistering twice.
     */
    public ConnectivityManager.NetworkCallback networkWatcher = null;
    public final SonosRegistryListener roomListener = new SonosRegistryListener(this);
    /**
     * Bound to the main looper, so every posted task runs on the UI thread, including deliveries
     * from the network callback's own thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final UiTask timeoutTask = new UiTask(this, (byte) 7);
    /**
     * Taken when the object is constructed, before onCreate runs. It is the base for
     * scheduleRetry's 12 s window and for the logged timings.
     */
    public final long openedRealtime = SystemClock.elapsedRealtime();
    /**
     * Set once, on the first sighting of Wi-Fi in onCreate or setNoWifi, so the region code and
     * device address are set up a single time.
     */
    public boolean discoveryStarted = false;
    /**
     * Set by scheduleRetry before a search thread starts, so a second call returns at once.
     * onCreate reads it right after its first try to choose which views to show.
     */
    public boolean searching = false;
    public boolean pendingSearch = false;
    public boolean noWifi = false;
    public boolean resumed = false;
    /**
     * Set only by goToMain; once true, goToMain, retrySearch, setNoWifi and setUpViews all return
     * without doing anything.
     */
    public boolean leaving = false;
    /**
     * Reset to 0 whenever a fresh round of tries begins: from onResume, discoverAgain, or Wi-Fi
     * coming back in setNoWifi.
     */
    public int retryIndex = 0;
    public static final long[] retryDelays = { 4000, 8000, 16000, 30000 };
    public final UiTask retryTask = new UiTask(this, (byte) 8);
    /**
     * Set before any view is looked up, so a nested setUpViews call (through setNoWifi or
     * startDiscovery) returns at once instead of inflating twice.
     */
    public boolean inflated = false;
    /**
     * Starts true, so below API 31, where no exit listener is set, goToMain never waits for the
     * starting screen.
     */
    public boolean splashGone = true;
    public boolean searchReady = false;
    public boolean searchRequested = false;


    @Override // Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher tap that lands on a task where this page is not the root. In
        // picture-in-picture, 131072 (FLAG_ACTIVITY_REORDER_TO_FRONT) brings the existing main
        // page forward. Either way this copy finishes before any view or search exists.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            if (MainActivity.inPictureInPicture) {
                try {
                    Logger3.log("Discovery: started from the launcher in picture-in-picture, the main page comes forward");
                    startActivity(new Intent(this, MainActivity.class).addFlags(131072));
                } catch (RuntimeException e) {
                    AppRegistry.error("Discovery: " + AppRegistry.describe(e));
                }
            }
            finish();
            return;
        }
        // Without Wi-Fi, discoveryStarted stays false, and setNoWifi starts the search when Wi-Fi
        // first appears.
        if (BaseHolder2.hasWifi(getApplicationContext())) {
            this.discoveryStarted = true;
            GeoLocation.getInstance().setIpRegionCode(this);
            Utils.updateDeviceIp(this);
            scheduleRetry();
        }
        Window station = getWindow();
        if (station != null) {
            // The system bars hide and come back for a while on a swipe.
            WindowInsetsControllerCompat barsController = new WindowInsetsControllerCompat(station, station.getDecorView());
            barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            barsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        if (Build.VERSION.SDK_INT >= 31) {
            Intent intent = getIntent();
            // Only a fresh launch waits for the system's starting screen to go away
            this.splashGone = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() >= 5000 && !isTaskRoot() && !Intent.ACTION_MAIN.equals(intent.getAction()) && !Intent.ACTION_SEND.equals(intent.getAction());
            getSplashScreen().setOnExitAnimationListener(view -> {
                view.remove();
                onSplashGone();
            });
        }
        this.rootLayout = new FrameLayout(this);
        SearchRingView ring = new SearchRingView(this);
        this.loadingView = ring;
        this.rootLayout.addView(ring, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // An englishUI of 0 or below picks "en"; otherwise langCode is used. The choice is applied
        // to both the activity and the application resources when they differ, so strings match
        // whichever set loads them.
        String code = Utils.englishUI <= 0 ? "en" : Utils.langCode;
        Resources rs = getResources();
        Program.setAppLanguage(rs, code);
        Context context = getApplicationContext();
        if (context != null && context.getResources() != rs) {
            Resources appRs = context.getResources();
            Program.setAppLanguage(appRs, code);
        }
        // Sizes are given in dp and scaled by density. For example, at density 2.0 the 24 dp
        // margins become 48 px, and the 104 dp offset becomes 208 px below the centred ring.
        float density = getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMarginStart(Math.round(24.0f * density));
        params.setMarginEnd(Math.round(24.0f * density));
        TextView infoTextView = new TextView(this);
        this.infoText = infoTextView;
        infoTextView.setText(R.string.sonostube_discovery_info_discovering);
        this.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.discovery_body_size));
        this.infoText.setTextColor(getResources().getColor(R.color.text_color_dark, null));
        this.infoText.setTypeface(Utils.semiBoldPanton);
        this.infoText.setGravity(Gravity.CENTER);
        this.infoText.setMaxWidth(Math.round(340.0f * density));
        this.infoText.setTranslationY(density * 104.0f);
        // Follows searching, which scheduleRetry may have just set a few lines above.
        this.infoText.setVisibility(this.searching ? View.VISIBLE : View.INVISIBLE);
        this.rootLayout.addView(this.infoText, params);
        setContentView(this.rootLayout);
        setLoadingVisible(this.searching);
        this.rootLayout.getViewTreeObserver().addOnPreDrawListener(new PreDrawHandler(this, (byte) 1));
        this.handler.postDelayed(new UiTask(this, (byte) 0), 1500L);
        if (station != null) {
            station.setStatusBarColor(getResources().getColor(R.color.dark, null));
            station.setNavigationBarColor(getResources().getColor(R.color.dark, null));
        }
        Utils.handleShareIntent(getIntent());
        // With a search running, only the ring and the text are shown, and retryTask is posted for
        // 800 ms later. With no search running, setUpViews inflates the full layout now.
        if (this.searching) {
            this.handler.postDelayed(this.retryTask, 800);
        } else {
            setUpViews();
        }
    }


    @Override // Activity
    public final void onDestroy() {
        // Unregistering here and removing both posted tasks keeps network changes and delayed
        // tasks from reaching a destroyed page.
        unwatchNetwork();
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.removeCallbacks(this.retryTask);
        setLoadingVisible(false);
        super.onDestroy();
    }


    @Override // Activity
    public final void onStop() {
        super.onStop();
    }


    @Override // Activity
    public final void onPause() {
        this.resumed = false;
        // Stops the pending timeout from firing while the page is in the background.
        this.handler.removeCallbacks(this.timeoutTask);
        super.onPause();
    }


    @Override // Activity
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        Window station = getWindow();
        if (station != null) {
            // The system bars hide and come back for a while on a swipe.
            WindowInsetsControllerCompat barsController = new WindowInsetsControllerCompat(station, station.getDecorView());
            barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            barsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        // Any earlier watcher is unregistered first, so only one delivers to this page after
        // repeated resumes.
        unwatchNetwork();
        // Reports Wi-Fi before the watcher exists. A page that had gone offline therefore restarts
        // its search without waiting for the first callback.
        if (BaseHolder2.hasWifi(getApplicationContext())) {
            setNoWifi(true);
        }
        Context context = getApplicationContext();
        // Watches network changes and delivers Wi-Fi's presence on the main thread, the current
        // state first.
        Runnable delivery = () -> setNoWifi(BaseHolder2.hasWifi(context));
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Callbacks fire only for networks that offer internet and are not restricted. Each event
        // re-reads hasWifi instead of trusting the event, so losing a mobile network while Wi-Fi
        // stays up still reports Wi-Fi.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
        this.networkWatcher = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Callbacks arrive off the main thread; posting moves setNoWifi onto the handler's
                // main looper.
                handler.post(delivery);
            }

            @Override
            public void onLost(Network network) {
                handler.post(delivery);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                handler.post(delivery);
            }
        };
        manager.registerNetworkCallback(request, this.networkWatcher);
        this.handler.post(delivery);
        // A search left pending while the page was paused restarts from retry index 0. It passes
        // false, so the search panel is not redrawn.
        if (this.pendingSearch && !this.searching) {
            this.retryIndex = 0;
            retrySearch(false);
        }
    }

    /**
     * Unregisters the network watcher of onResume, if one is registered.
     */
    public final void unwatchNetwork() {
        if (this.networkWatcher != null) {
            getApplicationContext().getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this.networkWatcher);
            this.networkWatcher = null;
        }
    }

    public final void onSplashGone() {
        if (this.splashGone) {
            return;
        }
        this.splashGone = true;
        String message = String.format(Locale.US, "Discovery: the system's starting screen is gone %.2f s after the page opened", Double.valueOf((SystemClock.elapsedRealtime() - this.openedRealtime) / 1000.0d));
        Logger3.log(message);
        if (this.searchRequested) {
            goToMain();
        }
    }

    public final void goToMain() {
        // Once the page is leaving or finishing, a late call from a button or UiTask does nothing.
        if (this.leaving || isFinishing() || isDestroyed()) {
            return;
        }
        // For example, a tap while the starting screen is still up only stores searchRequested.
        // onSplashGone calls this method again later, and the page leaves if searchReady is set by
        // then.
        if (this.splashGone && this.searchReady) {
            // Set before both tasks are removed and the next page starts, so any later call
            // returns at the guard above.
            this.leaving = true;
            this.handler.removeCallbacks(this.timeoutTask);
            this.handler.removeCallbacks(this.retryTask);
            long elapsed = SystemClock.elapsedRealtime();
            String message = String.format(Locale.US, "Discovery: the page is left %.2f s after it opened, %.2f s after the app started", Double.valueOf((elapsed - this.openedRealtime) / 1000.0d), Double.valueOf((elapsed - Process.getStartElapsedRealtime()) / 1000.0d));
            Logger3.log(message);
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        this.searchRequested = true;
    }

    /**
     * searching is set before the start so a nested call returns early, and it is cleared again
     * when the start is refused: while a room is being loaded elsewhere (Utils.sonosing).
     */
    public final void scheduleRetry() {
        if (this.searching) {
            return;
        }
        this.searching = true;
        // For example, 5 s after opening, UiTask 2 retries in 300 ms; 15 s after opening, the 12 s
        // window is over and UiTask 3 is posted at once.
        if (Utils.sonosing) {
            this.searching = false;
            long since = SystemClock.elapsedRealtime() - this.openedRealtime;
            if (since < 12000) {
                this.handler.postDelayed(new UiTask(this, (byte) 2), 300);
                return;
            }
            this.handler.post(new UiTask(this, (byte) 3));
        } else {
            // Network I/O and sleeps stay off the main thread; the result comes back through
            // runOnUiThread.
            new Thread(this::findRoom, "RoomSearch").start();
        }
    }

    /**
     * The room search, on its own thread: the saved addresses are asked first, then the network is
     * searched for up to 6 s (as MainActivity's search does). A room found leaves for the main
     * page (UiTask 6); none schedules the next try (UiTask 3).
     */
    public final void findRoom() {
        long started = SystemClock.elapsedRealtime();
        boolean found = false;
        // Iterates over a copy, so changes to savedIPs on other threads cannot disturb the loop.
        // The first address whose loadRooms returns true ends it and skips network discovery. For
        // example, if the second of three addresses answers, the third is never asked.
        for (String ip : new ArrayList<>(Utils.savedIPs)) {
            if (found = this.roomListener.loadRooms(ip, Utils.savedPort)) {
                break;
            }
        }
        if (!found) {
            // As in RediscoveryFragment: the search takes the first Sonos player that answers.
            Utils.mainDevice = null;
            this.roomListener.startDiscovery();
            // The deadline is measured on the wall clock, while the logged duration uses
            // elapsedRealtime.
            long end = System.currentTimeMillis() + 6000;
            // A player that answered is waited for until its rooms are loaded.
            while ((Utils.mainDevice == null && System.currentTimeMillis() < end) || Utils.sonosing) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            this.roomListener.stopDiscovery();
            // Success depends only on mainDevice having been set during the wait, not on how the
            // loop ended.
            found = Utils.mainDevice != null;
        }
        Logger3.log(String.format(Locale.US, "Discovery: %s after %.2f s", found ? "a room answers" : "no room", (SystemClock.elapsedRealtime() - started) / 1000.0d));
        runOnUiThread(new UiTask(this, found ? (byte) 6 : (byte) 3));
    }

    public final void retrySearch(boolean isSecondary) {
        if (this.leaving || isFinishing() || isDestroyed()) {
            return;
        }
        // The timeout is cancelled before a new try starts, so an old timeout cannot cut the new
        // try short.
        this.handler.removeCallbacks(this.timeoutTask);
        // True only from user or network paths that should also show the searching panel; onResume
        // passes false.
        if (isSecondary) {
            startDiscovery();
        }
        scheduleRetry();
    }

    public final void refreshIpFields() {
        runOnUiThread(new UiTask(this, (byte) 4));
    }

    public void discoverAgain(View view) {
        // The searching panel is shown first, even when the address turns out to be invalid below.
        startDiscovery();
        String part1 = this.ip1Input.getText().toString();
        String part2 = this.ip2Input.getText().toString();
        String part3 = this.ip3Input.getText().toString();
        String part4 = this.ip4Input.getText().toString();
        // If any field is left empty, the address is ignored and a full search runs from the first
        // retry index.
        if (part1.isEmpty() || part2.isEmpty() || part3.isEmpty() || part4.isEmpty()) {
            this.retryIndex = 0;
            retrySearch(true);
            return;
        }
        // Text that fails to parse leaves -1, which the range check rejects. For example, "x" and
        // "256" both show the message for the first field; each field is checked in order, and
        // only the first bad one is reported.
        int a = -1;
        try {
            a = Integer.parseInt(part1);
        } catch (NullPointerException e) {
        } catch (NumberFormatException e2) {
        }
        if (a < 0 || a > 255) {
            showMessage(R.string.sonostube_ip_1st_not_0_255);
            refreshIpFields();
            return;
        }
        int b = -1;
        try {
            b = Integer.parseInt(part2);
        } catch (NullPointerException e3) {
        } catch (NumberFormatException e4) {
        }
        if (b < 0 || b > 255) {
            showMessage(R.string.sonostube_ip_2nd_not_0_255);
            refreshIpFields();
            return;
        }
        int c = -1;
        try {
            c = Integer.parseInt(part3);
        } catch (NullPointerException e5) {
        } catch (NumberFormatException e6) {
        }
        if (c < 0 || c > 255) {
            showMessage(R.string.sonostube_ip_3rd_not_0_255);
            refreshIpFields();
            return;
        }
        int d = -1;
        try {
            d = Integer.parseInt(part4);
        } catch (NullPointerException e7) {
        } catch (NumberFormatException e8) {
        }
        if (d < 0 || d > 255) {
            showMessage(R.string.sonostube_ip_4th_not_0_255);
            refreshIpFields();
            return;
        }
        // Built from the parsed numbers, so leading zeros disappear. For example, "010" becomes
        // 10.
        String ip2 = a + "." + b + "." + c + "." + d;
        // The entered address is asked on Sonos's port 1400, on a background thread.
        Thread checker = new Thread(() -> {
            if (this.roomListener.loadRooms(ip2, 1400)) {
                Logger3.log("Discovery: the address that was entered answers");
                runOnUiThread(new UiTask(this, (byte) 6));
                return;
            }
            // On no answer, UiTask 5 is posted first, then refreshIpFields posts UiTask 4, and
            // both run in that order on the UI thread.
            runOnUiThread(new UiTask(this, (byte) 5));
            refreshIpFields();
        });
        checker.start();
    }

    public final void showMessage(int resId) {
        // Posting the toast lets background threads such as the address checker call this.
        runOnUiThread(() -> Toast.makeText(this, resId, Toast.LENGTH_LONG).show());
    }

    /**
     * The parameter tells whether Wi-Fi is present. True either starts the first search, restarts
     * after an offline spell, or does nothing. Repeated true deliveries from the watcher therefore
     * cost nothing.
     */
    public final void setNoWifi(boolean hasWifi) {
        if (this.leaving || isFinishing() || isDestroyed()) {
            return;
        }
        if (hasWifi) {
            boolean hadBeenOffline = this.noWifi;
            this.noWifi = false;
            if (!this.discoveryStarted) {
                this.discoveryStarted = true;
                GeoLocation.getInstance().setIpRegionCode(this);
                Utils.updateDeviceIp(this);
                retrySearch(true);
                return;
            }
            if (hadBeenOffline) {
                this.retryIndex = 0;
                retrySearch(true);
                return;
            }
            return;
        }
        // Without Wi-Fi, the pending search and the timeout are dropped, and the offline image
        // replaces the ring.
        this.noWifi = true;
        this.pendingSearch = false;
        this.handler.removeCallbacks(this.timeoutTask);
        setUpViews();
        // setUpViews may refuse to inflate while the page is finishing, so the views can still be
        // null here.
        if (this.inflated) {
            this.infoText.setText(R.string.sonostube_discovery_info_no_wifi);
            showSearchPanel();
            this.offlineImage.setVisibility(View.VISIBLE);
            setLoadingVisible(false);
        }
    }

    public final void startDiscovery() {
        setUpViews();
        // Only updates the views, and only if they exist; the search itself is started by
        // scheduleRetry.
        if (!this.inflated) {
            return;
        }
        this.pendingSearch = false;
        this.infoText.setText(R.string.sonostube_discovery_info_discovering);
        showSearchPanel();
        this.offlineImage.setVisibility(View.INVISIBLE);
        setLoadingVisible(true);
    }

    public final void showSearchPanel() {
        // Hides the keyboard and clears focus so the address form does not keep input while
        // hidden.
        View focused = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focused != null && manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        // Needs inflated views; every caller shown checks inflated first.
        this.pageView.setVisibility(View.GONE);
        this.searchView.setVisibility(View.VISIBLE);
        this.infoText.setVisibility(View.VISIBLE);
    }

    public final void setLoadingVisible(boolean visible) {
        SearchRingView ring = this.loadingView;
        // Null when onCreate finished early, before the ring was created, while onDestroy still
        // calls this method.
        if (ring != null) {
            ring.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void toSearch(View view) {
        goToMain();
    }

    public void openSonos(View view) {
        PackageManager manager = getPackageManager();
        try {
            // The first package name is tried first and the second as a fallback. If neither is
            // installed, a toast appears. An installed package with no launch intent does nothing.
            manager.getPackageInfo("com.sonos.acr2", 1);
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.sonos.acr2");
            if (intent != null) {
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            PackageManager manager2 = getPackageManager();
            try {
                manager2.getPackageInfo("com.sonos.acr", 1);
                Intent intent2 = getPackageManager().getLaunchIntentForPackage("com.sonos.acr");
                if (intent2 != null) {
                    startActivity(intent2);
                }
            } catch (PackageManager.NameNotFoundException e2) {
                showMessage(R.string.sonostube_sonos_not_installed);
            }
        }
    }

    public final void setUpViews() {
        // Returns at once after a first inflation or while leaving or finishing, which also ends
        // the recursion through setNoWifi and startDiscovery.
        if (this.inflated || this.leaving || isFinishing()) {
            return;
        }
        this.inflated = true;
        String code = Utils.englishUI <= 0 ? "en" : Utils.langCode;
        Resources rs = getResources();
        Program.setAppLanguage(rs, code);
        Context context = getApplicationContext();
        if (context != null && context.getResources() != rs) {
            Resources appRs = context.getResources();
            Program.setAppLanguage(appRs, code);
        }
        // Inserted at index 0, so it is drawn beneath the ring and the status text added in
        // onCreate.
        this.rootLayout.addView(getLayoutInflater().inflate(R.layout.activity_discovery, (ViewGroup) this.rootLayout, false), 0);
        getWindow().setBackgroundDrawable(null);
        this.noteText = (TextView) findViewById(R.id.discovery_note);
        this.offlineImage = (ImageView) findViewById(R.id.discovery_offline);
        this.againButton = (Button) findViewById(R.id.discovery_again);
        this.checkSonosButton = (Button) findViewById(R.id.check_sonos);
        this.toSearchButton = (Button) findViewById(R.id.discovery_to_search);
        this.ip1Input = (EditText) findViewById(R.id.discovery_ip1);
        this.ip2Input = (EditText) findViewById(R.id.discovery_ip2);
        this.ip3Input = (EditText) findViewById(R.id.discovery_ip3);
        this.ip4Input = (EditText) findViewById(R.id.discovery_ip4);
        this.ipDot1 = (TextView) findViewById(R.id.discovery_dot1);
        this.ipDot2 = (TextView) findViewById(R.id.discovery_dot2);
        this.ipDot3 = (TextView) findViewById(R.id.discovery_dot3);
        this.ipNoteButton = (Button) findViewById(R.id.discovery_ip_note);
        ImageView sonosIcon = (ImageView) findViewById(R.id.discovery_sonos);
        this.hintText = (TextView) findViewById(R.id.discovery_hint);
        this.titleText = (TextView) findViewById(R.id.discovery_title);
        this.searchView = findViewById(R.id.discovery_search);
        this.pageView = findViewById(R.id.discovery_page);
        this.noteText.setTypeface(Utils.regularPanton);
        this.againButton.setTypeface(Utils.semiBoldPanton);
        this.checkSonosButton.setTypeface(Utils.lightPanton);
        this.toSearchButton.setTypeface(Utils.semiBoldPanton);
        this.ip1Input.setTypeface(Utils.regularPanton);
        this.ip2Input.setTypeface(Utils.regularPanton);
        this.ip3Input.setTypeface(Utils.regularPanton);
        this.ip4Input.setTypeface(Utils.regularPanton);
        this.ipDot1.setTypeface(Utils.semiBoldPanton);
        this.ipDot2.setTypeface(Utils.semiBoldPanton);
        this.ipDot3.setTypeface(Utils.semiBoldPanton);
        this.ipNoteButton.setTypeface(Utils.lightPanton);
        this.hintText.setTypeface(Utils.regularPanton);
        this.titleText.setTypeface(Utils.boldPanton);
        // Each address field gets its own watcher, numbered 0 to 3 in field order; only the last
        // field handles the editor action.
        this.ip4Input.setOnEditorActionListener(new IpEditorActionListener(this, (byte) 0));
        this.ip1Input.addTextChangedListener(new IpTextWatcher(this, (byte) 0));
        this.ip2Input.addTextChangedListener(new IpTextWatcher(this, (byte) 1));
        this.ip3Input.addTextChangedListener(new IpTextWatcher(this, (byte) 2));
        this.ip4Input.addTextChangedListener(new IpTextWatcher(this, (byte) 3));
        // Brings the fresh views in line with the current state. The nested calls find inflated
        // set and do not inflate again.
        if (this.noWifi) {
            setNoWifi(false);
        } else if (this.searching) {
            startDiscovery();
        }
    }

    @Override // Activity, android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen language to both resource sets, as onCreate and setUpViews do, then
        // hides the bars again.
        String code = Utils.englishUI <= 0 ? "en" : Utils.langCode;
        Resources rs = getResources();
        Program.setAppLanguage(rs, code);
        Context context = getApplicationContext();
        if (context != null && context.getResources() != rs) {
            Resources appRs = context.getResources();
            Program.setAppLanguage(appRs, code);
        }
        Window station = getWindow();
        if (station == null) {
            return;
        }
        // The system bars hide and come back for a while on a swipe.
        WindowInsetsControllerCompat barsController = new WindowInsetsControllerCompat(station, station.getDecorView());
        barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        barsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public final Resources getResources() {
        // Every resource lookup in this page, including each call in onCreate, first hands the
        // resources and the application context to QueueUtil.syncResources.
        Resources rs = super.getResources();
        QueueUtil.syncResources(rs, getApplicationContext());
        return rs;
    }
}
