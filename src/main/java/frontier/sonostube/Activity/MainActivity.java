/*
 * Hosts the app's single main screen. onCreate binds every player view into public fields, then
 * builds the utility helpers that drive them. It sets the shared Utils state (preferences, device
 * and month keys, Play services flag) before BillingUtility is built. The bottom navigation swaps
 * one reused fragment per tab into R.id.container. The player's volume bar, mute button and
 * hardware volume keys all go through controlRoom, which sends the command to the current room's
 * controller on a worker thread and then redraws updateSonosRoomUI. It also handles incoming
 * shared links, picture-in-picture buttons, permission replies and the support e-mail with the log
 * attached.
 */
package frontier.sonostube.Activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import frontier.sonostube.Activity.MainActivityUtility.BillingUtility;
import frontier.sonostube.Activity.MainActivityUtility.CastUtility;
import frontier.sonostube.Activity.MainActivityUtility.HelperUtility;
import frontier.sonostube.Activity.MainActivityUtility.PlayerUtility;
import frontier.sonostube.Activity.MainActivityUtility.RunnableUtility;
import frontier.sonostube.Activity.MainActivityUtility.VideoUtility;
import frontier.sonostube.Fragment.BaseDialogFragment;
import frontier.sonostube.Fragment.InfoFragment;
import frontier.sonostube.Fragment.LibraryFragment;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.Fragment.SettingsFragment;
import frontier.sonostube.Fragment.WebFragment;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.GeoLocation;
import frontier.sonostube.Model.InternetSpeed;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Model.ShuffleArray;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosAdapter;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.Logger3;

/**
 * The main page: the bottom navigation with the search, library, info and settings pages, and the
 * player sheet. Player, cast, billing and list work is done by the MainActivityUtility helpers,
 * built in onCreate once the views are bound.
 */
public class MainActivity extends AppCompatActivity {
    /** True while this page exists; ShareActivity then brings it forward instead of a new start. */
    public static boolean activityVisible = false;
    /**
     * Set only by onPictureInPictureModeChanged; static and public so code without this instance
     * can read it.
     */
    public static boolean inPictureInPicture = false;
    /**
     * Request codes kept distinct so onActivityResult and onRequestPermissionsResult can tell
     * which request a reply belongs to.
     */
    private static final int PICK_STORAGE_MEDIA = 1;
    private static final int STORAGE_PERMISSION = 2;
    private static final int PHONE_STATE_PERMISSION = 3;

    /**
     * Each helper is built in onCreate with this activity and stays null until then.
     */
    public RunnableUtility runnableUtility;
    public HelperUtility helperUtility;
    public PlayerUtility playerUtility;
    public VideoUtility videoUtility;
    /** Null when Google Play services (and so Cast) is not available. */
    public CastUtility castUtility;
    public BillingUtility billingUtility;

    /**
     * Bound in onCreate by findViewById before any helper is built.
     */
    public PlayerLayout lPlayer;
    public VideoPlayer player;
    public RecyclerView rvDetail;
    public ProgressBar pbDetail, pbPlayer;
    public SeekBar sbProgress;
    public TextView tvTitle, tvPosition, tvDuration;
    public ImageView ivHint, ivCast, ivCastTV, ivBlackScreen, ivAudio;
    public ImageButton ibOrder, ibPlay, ibBackward, ibForward, ibResync, ibReplay, ibFullscreen, ibVolume, ibPrev, ibNext;
    public CircleProgressView cpvDecode;
    public RangeSeekBar rsbVolume;
    public View vController;
    public BottomNavigationView vBottomNav;

    /**
     * isSupportPIP is computed once in onCreate and read by onUserLeaveHint; autoTimeSlider starts
     * true.
     */
    public boolean audioPrepared, videoPrepared, autoTimeSlider = true, isSupportPIP;
    public long lastBufferTime, playerDuration, playerPosition;

    private SearchFragment searchFragment;
    private LibraryFragment libraryFragment;
    public InfoFragment infoFragment;
    private SettingsFragment settingsFragment;
    /** The in-app YouTube page, opened from the library's "Import from YouTube" row. */
    public WebFragment webFragment;
    /**
     * Started in onCreate only when no rooms are known; stopped in onDestroy.
     */
    private SonosRegistryListener sonosRegistryListener;
    /**
     * The last volume the user dragged the bar to; it is sent to the room only when the drag ends.
     */
    private int volumeLevel;
    /**
     * Non-null only while the room dialog is open; set in showSonosGroup and cleared by its
     * dismiss listener.
     */
    private SonosAdapter sonosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the first creation in a process opens the preferences; the sister-app flag read
        // further down needs them.
        if (Utils.sharedPref == null) {
            Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }
        // Theme and language must be applied before super.onCreate and setContentView so the
        // inflated views use them.
        setTheme(Utils.darkMode ? R.style.theme_dark : R.style.theme_light);
        Program.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lPlayer = findViewById(R.id.player_layout);
        player = findViewById(R.id.player);
        rvDetail = findViewById(R.id.detail_list);
        pbDetail = findViewById(R.id.detail_load);
        pbPlayer = findViewById(R.id.player_load);
        sbProgress = findViewById(R.id.player_progress);
        tvTitle = findViewById(R.id.player_title);
        tvPosition = findViewById(R.id.player_position);
        tvDuration = findViewById(R.id.player_duration);
        ivHint = findViewById(R.id.player_hint);
        ivCast = findViewById(R.id.cast_image);
        ivCastTV = findViewById(R.id.cast_tv_image);
        ivBlackScreen = findViewById(R.id.black_screen);
        ivAudio = findViewById(R.id.audio_view);
        ibOrder = findViewById(R.id.order_button);
        ibPlay = findViewById(R.id.play_button);
        ibBackward = findViewById(R.id.backward_button);
        ibForward = findViewById(R.id.forward_button);
        ibResync = findViewById(R.id.resync_button);
        ibReplay = findViewById(R.id.replay_button);
        ibFullscreen = findViewById(R.id.fullscreen_button);
        ibVolume = findViewById(R.id.player_volume_button);
        ibPrev = findViewById(R.id.prev_button);
        ibNext = findViewById(R.id.next_button);
        cpvDecode = findViewById(R.id.decode_progress);
        rsbVolume = findViewById(R.id.player_volume_bar);
        vController = findViewById(R.id.controller_view);
        vBottomNav = findViewById(R.id.bottom_navigation);

        // Picture-in-picture needs API 26 and the device feature; onUserLeaveHint also checks the
        // user setting and the app-op.
        isSupportPIP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        // Cleared in onDestroy rather than onPause, so it means the activity exists, not that it
        // is on screen.
        activityVisible = true;

        // Built after every view is bound, since each helper receives this activity with its
        // fields filled.
        runnableUtility = new RunnableUtility(this);
        helperUtility = new HelperUtility(this);
        playerUtility = new PlayerUtility(this);
        videoUtility = new VideoUtility(this);
        // Google billing, the Chromecast line of the info page and Cast need Google Play services.
        Utils.bGooglePlayService = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        // castUtility stays null otherwise, and every later use checks for null first.
        if (Utils.bGooglePlayService) {
            castUtility = new CastUtility(this);
        }
        // The device and month keys of the trial record (LimitDate/<yyyyMM>/<device id>) and of the
        // purchase records (<collection>/<device id>)
        Utils.uniDevId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Locale.US keeps the digits ASCII whatever the app language is; Calendar.add rolls the
        // year back, so January's previous month is December of the year before.
        SimpleDateFormat yearMonth = new SimpleDateFormat("yyyyMM", Locale.US);
        Calendar month = Calendar.getInstance();
        Utils.curYearMonth = yearMonth.format(month.getTime());
        month.add(Calendar.MONTH, -1);
        Utils.preYearMonth = yearMonth.format(month.getTime());
        // Owning the sister app (found once in its device list, then kept) prices the unlock with the discount.
        Utils.activatedSonosWebs = Utils.sharedPref.getBoolean(getString(R.string.key_activated_sonoswebs), false);
        // Built only after the device id, both month keys and the sister-app flag are set.
        billingUtility = new BillingUtility(this);
        // The picture-in-picture buttons send NOTIFICATION_ACTION as a system broadcast (a
        // PendingIntent), so the helper also listens for it as a package-only receiver.
        ContextCompat.registerReceiver(this, helperUtility, new IntentFilter("NOTIFICATION_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        helperUtility.scrollDetailList();

        ibOrder.setOnClickListener(v -> changePlayOrder());
        ibFullscreen.setOnClickListener(v -> videoUtility.onVideoDoubleTap());
        // Reads the room's current mute state on the worker thread and flips it; the cache is
        // updated only when setMute returns non-null.
        ibVolume.setOnClickListener(v -> controlRoom(controller -> {
            boolean mute = !controller.getMute();
            if (controller.setMute(mute) != null) Utils.mutes.put(controller.uuid, mute);
        }));
        rsbVolume.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The bar also fires this when updateSonosRoomUI sets its progress; isFromUser
                // keeps those calls from overwriting the user's value.
                if (isFromUser) volumeLevel = (int) leftValue;
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // The volume is copied at release time, because the lambda runs later on another
                // thread; one command is sent per drag, not one per step.
                final int volume = volumeLevel;
                controlRoom(controller -> { if (controller.setVolume(volume) != null) Utils.volumes.put(controller.uuid, volume); });
            }
        });

        // Created once and reused; showPage swaps them in and out of the same container.
        searchFragment = SearchFragment.newInstance();
        libraryFragment = LibraryFragment.newInstance();
        infoFragment = InfoFragment.newInstance();
        settingsFragment = SettingsFragment.newInstance();
        webFragment = WebFragment.newInstance();
        // Returning true lets the tapped item show as selected.
        vBottomNav.setOnItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });
        // Opens on the search tab.
        showPage(R.id.navigation_search);

        sonosRegistryListener = new SonosRegistryListener(this);
        // The discovery page has found the rooms already unless it was left without them; the
        // topology check of onResume keeps them current.
        if (Utils.allControllers.isEmpty()) sonosRegistryListener.discoverSonos();
        GeoLocation.getInstance().setIpRegionCode(this);
        InternetSpeed.getInstance().testSpeed(this);
        Program.startPowerSaverIntent(this);
        // Call states need READ_PHONE_STATE from Android 12 on; listening starts once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) playerUtility.startListenCall();
        else requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_PERMISSION);
        // Stores the link before either path below opens it.
        takeSharedLink(getIntent());
        // On the first start SearchFragment opens the link once the app config is read.
        if (Utils.initialized) helperUtility.startSharedYouTube();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later share reaches this activity here; the link is opened at once, without onCreate's
        // Utils.initialized check.
        takeSharedLink(intent);
        helperUtility.startSharedYouTube();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag shared through Utils, set false here and true in onPause.
        Utils.isBackground = false;
        if (castUtility != null) castUtility.resumeCast();
        // The topology check is posted on resume and removed on pause and destroy, so it only runs
        // while the screen is in front.
        runnableUtility.postDelayedCheckSonosTopology();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.isBackground = true;
        if (castUtility != null) castUtility.pauseCast();
        runnableUtility.removeCheckSonosTopology();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The app-op check is made as well, because the user can turn picture-in-picture off for
        // this app even when the device supports it.
        if (isSupportPIP && Utils.enabledPIP && lPlayer.getVisibility() == View.VISIBLE && canEnterPiPMode()) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        activityVisible = false;
        // Two separate unregistrations: the helper's own receivers, then the helper itself as
        // registered in onCreate.
        helperUtility.unregisterBroadcastReceiver();
        unregisterReceiver(helperUtility);
        helperUtility.stopPlayerService();
        playerUtility.stopListenCall();
        if (castUtility != null) castUtility.destroyCast();
        sonosRegistryListener.stopDiscovery();
        runnableUtility.removeCheckSonosTopology();
        Program.cancelFFmpeg(this);
        super.onDestroy();
    }

    /** In the in-app YouTube page, back walks its history, then returns to the library. */
    @Override
    public void onBackPressed() {
        // isVisible is only true while showWebFragment has put it in the container.
        if (webFragment.isVisible()) {
            if (webFragment.isHomePage()) backToLibrary();
            else webFragment.back();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back without RESULT_OK or without data, and nothing is loaded.
        if (requestCode == PICK_STORAGE_MEDIA && resultCode == RESULT_OK && data != null && data.getData() != null) {
            playerUtility.loadStorageMedia(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, hence the length checks.
        if (requestCode == PHONE_STATE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) playerUtility.startListenCall();
        if (requestCode == STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Loading runs off the UI thread; each update method then posts its own refresh
            // through runOnUiThread.
            new Thread(() -> {
                Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists(this);
                Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists(this);
                Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions(this);
                updateSonosTubePlaylists();
                updateFavoritePlaylists();
                updateSonosTubeSubscriptions();
            }).start();
        }
    }

    /** The volume keys set the current room's volume, two steps a press; the phone's own player is muted. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only handled when the current room is known; otherwise the key falls through to the
        // system.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && Utils.curUUID != null && Utils.allControllers.containsKey(Utils.curUUID)) {
            final int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 2 : -2;
            controlRoom(controller -> {
                // Reads the room's live volume, not the cache, and clamps to 0..100: 99 + 2 gives
                // 100, 1 − 2 gives 0.
                int volume = Math.max(0, Math.min(100, controller.getVolume() + step));
                if (controller.setVolume(volume) != null) Utils.volumes.put(controller.uuid, volume);
            });
            // Returning true consumes the key so the phone's own volume does not change.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown, so when Cast takes the volume key the room never
        // sees it.
        if (castUtility != null && castUtility.dispatchVolume(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inPictureInPicture = isInPictureInPictureMode;
        // Controls are hidden on entering the small window; nothing here shows them again on
        // leaving it.
        if (isInPictureInPictureMode) vController.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the button shows the icon for returning to the normal screen.
        ibFullscreen.setImageResource(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.mipmap.normal_screen : R.mipmap.fullscreen);
    }

    /** Click handler of the library's "play from storage" row: picks an audio or video file. */
    public void pickStorageMedia(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
        try {
            startActivityForResult(intent, PICK_STORAGE_MEDIA);
        } catch (ActivityNotFoundException e) {
            showToast(e.getLocalizedMessage());
        }
    }

    private void takeSharedLink(Intent intent) {
        // A share sends its text in EXTRA_TEXT, and a view link arrives as the intent data; when
        // neither is present, the earlier link is kept.
        String link = Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString();
        if (link != null) Utils.receivedYouTubeUrl = link;
    }

    // Pages

    private void showPage(int itemId) {
        // Any id other than library, info or settings falls back to the search page.
        Fragment page = itemId == R.id.navigation_library ? libraryFragment : itemId == R.id.navigation_info ? infoFragment
                : itemId == R.id.navigation_settings ? settingsFragment : searchFragment;
        // commitAllowingStateLoss avoids the exception a commit throws after the state is saved,
        // at the cost of possibly losing this switch on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitAllowingStateLoss();
    }

    /** Shows the in-app YouTube page in the library tab's place. */
    public void showWebFragment() {
        // Leaves the bottom bar's selection unchanged; onBackPressed brings the library back.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment).commitAllowingStateLoss();
    }

    /** Shows a full-page dialog; its tag finds it again (e.g. "Playback_History_Fragment"). */
    public void setFragment(BaseDialogFragment fragment, String tag) {
        fragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * setSelectedItemId fires the item listener, which calls showPage; backToInfo does the same
     * thing.
     */
    public void selectInfo() {
        vBottomNav.setSelectedItemId(R.id.navigation_info);
    }

    public void backToInfo() {
        vBottomNav.setSelectedItemId(R.id.navigation_info);
    }

    public void backToLibrary() {
        vBottomNav.setSelectedItemId(R.id.navigation_library);
    }

    public void backToSearch() {
        vBottomNav.setSelectedItemId(R.id.navigation_search);
    }

    public void backToSettings() {
        vBottomNav.setSelectedItemId(R.id.navigation_settings);
    }

    /** Re-reads the tab titles after a language change. */
    public void refreshNaviBottomMenu() {
        // Clearing the menu loses the checked item, so its id is saved and re-checked after the
        // menu is inflated again.
        int selected = vBottomNav.getSelectedItemId();
        vBottomNav.getMenu().clear();
        vBottomNav.inflateMenu(R.menu.navigation);
        vBottomNav.getMenu().findItem(selected).setChecked(true);
    }

    public void updateFavoritePlaylists() {
        // Callable from any thread; skipped while the library page has no view.
        runOnUiThread(() -> { if (libraryFragment.getView() != null) libraryFragment.updateFavoritePlaylists(); });
    }

    public void updateSonosTubePlaylists() {
        runOnUiThread(() -> { if (libraryFragment.getView() != null) libraryFragment.updateSonosTubePlaylists(); });
    }

    public void updateSonosTubeSubscriptions() {
        runOnUiThread(() -> { if (libraryFragment.getView() != null) libraryFragment.updateSonosTubeSubscriptions(); });
    }

    public void clearSearchHistory() {
        searchFragment.clearHistory();
    }

    // Player

    /** Replaces the detail (up next) list with the given videos. */
    public void clearAddDetailList(List<YouTubeMedia> list) {
        // The swap and the list refresh both run on the UI thread, so the adapter never sees a
        // half-filled list.
        runOnUiThread(() -> {
            Utils.detailList.clear();
            Utils.detailList.addAll(list);
            helperUtility.clearUpdateDetailList();
        });
    }

    /** True while the player fills the page (with its detail list), false while it is the mini player. */
    public boolean isPlayerFullscreen() {
        // lPlayer.minimized is false while the player is expanded.
        return !lPlayer.minimized;
    }

    public void refreshPlayerUI() {
        helperUtility.updateDetailList();
    }

    public void showPreButton(boolean show) {
        // INVISIBLE keeps the button's space, so the other controls do not shift; the
        // notification's button follows.
        runOnUiThread(() -> {
            ibPrev.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            helperUtility.updatePlayerNotificationPrev(show);
        });
    }

    public void showNextButton(boolean show) {
        runOnUiThread(() -> {
            ibNext.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            helperUtility.updatePlayerNotificationNext(show);
        });
    }

    /**
     * Steps the play order KeepOrder, RepeatOne, RepeatAll, Shuffle; storage media and related
     * videos only switch between KeepOrder and RepeatOne. The previous and next videos follow.
     */
    private void changePlayOrder() {
        // With storage media or the related list, only two orders exist and no neighbours are
        // recomputed below.
        boolean twoOrders = Utils.mediaSource == Utils.MediaSource.Storage || Utils.selListMode == Utils.ListMode.Related;
        // The default branch covers Shuffle, closing the cycle back to KeepOrder.
        switch (Utils.selPlayOrder) {
            case KeepOrder:
                Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                ibOrder.setImageResource(R.mipmap.repeat_one);
                break;
            case RepeatOne:
                Utils.selPlayOrder = twoOrders ? Utils.PlayOrder.KeepOrder : Utils.PlayOrder.RepeatAll;
                ibOrder.setImageResource(twoOrders ? R.mipmap.keep_order : R.mipmap.repeat_all);
                break;
            case RepeatAll:
                Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
                ibOrder.setImageResource(R.mipmap.shuffle);
                break;
            default:
                Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                ibOrder.setImageResource(R.mipmap.keep_order);
        }
        int size = Utils.detailList.size();
        if (twoOrders || Utils.curYTVideo == null || size == 0) return;
        // Below zero, the current video is not in the detail list and the neighbours are left as
        // they were.
        int index = Program.getIndexOfDetailList(Utils.curYTVideo.mediaId);
        if (index < 0) return;
        // KeepOrder and RepeatOne use plain ±1; for example, with size 5 and index 4, next is 5
        // and becomes null below.
        int pre = index - 1, next = index + 1;
        if (Utils.selPlayOrder == Utils.PlayOrder.Shuffle) {
            ShuffleArray.updateArray(size);
            // A -1 from ShuffleArray falls back to the current index, so that neighbour is the
            // current video itself.
            pre = ShuffleArray.getPrev(index) == -1 ? index : ShuffleArray.getPrev(index);
            next = ShuffleArray.getNext(index) == -1 ? index : ShuffleArray.getNext(index);
        } else if (Utils.selPlayOrder == Utils.PlayOrder.RepeatAll) {
            // Wraps around: with size 5, index 0 gets pre (−1 + 5) % 5 = 4, and index 4 gets next
            // 5 % 5 = 0.
            pre = (pre + size) % size;
            next = next % size;
        }
        Utils.preYTVideo = pre >= 0 ? Utils.detailList.get(pre) : null;
        Utils.nextYTVideo = next < size ? Utils.detailList.get(next) : null;
        // Records each neighbour's index in the detail list on the video object.
        if (Utils.preYTVideo != null) Utils.preYTVideo.position = pre;
        if (Utils.nextYTVideo != null) Utils.nextYTVideo.position = next;
        showPreButton(Utils.preYTVideo != null);
        showNextButton(Utils.nextYTVideo != null);
    }

    // Picture-in-picture

    public boolean canEnterPiPMode() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode instead of throwing; only MODE_ALLOWED counts.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Prev, play or pause (none while loading) and next buttons of the picture-in-picture window. */
    public void updatePictureInPictureActions(boolean loading, boolean playing) {
        // While loading, the window has only Prev and Next.
        List<RemoteAction> actions = new ArrayList<>();
        actions.add(pipAction("Prev", android.R.drawable.ic_media_previous));
        if (!loading) actions.add(playing ? pipAction("Pause", android.R.drawable.ic_media_pause) : pipAction("Play", android.R.drawable.ic_media_play));
        actions.add(pipAction("Next", android.R.drawable.ic_media_next));
        setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(actions).build());
    }

    private RemoteAction pipAction(String message, int icon) {
        // setPackage keeps the broadcast inside this app, where the not-exported receiver from
        // onCreate receives it; the message names the action.
        Intent intent = new Intent("NOTIFICATION_ACTION").setPackage(getPackageName()).putExtra("NOTIFICATION_MESSAGE", message);
        // Intents that differ only in extras count as equal, so each action gets its own request
        // code; with one shared code, FLAG_UPDATE_CURRENT would give every button the last
        // message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, message.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new RemoteAction(Icon.createWithResource(this, icon), message, message, pendingIntent);
    }

    // Sonos

    public void checkSonosTopology(boolean check) {
        runOnUiThread(() -> {
            // Any pending check is removed first, so at most one is queued; false only stops
            // checking.
            runnableUtility.removeCheckSonosTopology();
            if (check) runnableUtility.postDelayedCheckSonosTopology();
        });
    }

    public void updateControllerButton() {
        // updateGroupTitle makes this same call.
        searchFragment.updateControllerButton();
    }

    public void updateGroupTitle() {
        searchFragment.updateControllerButton();
    }

    /** The room list (SonosAdapter) of the search page's room button. */
    public void showSonosGroup(View view) {
        // A new adapter for each opening; updateSonosRoomUI refreshes it while the dialog is up.
        sonosAdapter = new SonosAdapter(this);
        new MaterialDialog.Builder(this).adapter(sonosAdapter, new LinearLayoutManager(this)).negativeText(R.string.sonostube_close)
                .dismissListener(dialog -> sonosAdapter = null).show();
    }

    /** Shows the current room's volume and mute state on the player's volume controls and in the room list. */
    public void updateSonosRoomUI() {
        if (sonosAdapter != null) sonosAdapter.notifyDataSetChanged();
        // Without a cached volume for the current room, the controls are left unchanged.
        Integer volume = Utils.curUUID == null ? null : Utils.volumes.get(Utils.curUUID);
        if (volume == null) return;
        rsbVolume.setProgress(volume);
        // Mute wins over the level; otherwise 0 shows no sound, 21 low, 22 and 51 medium, 52 high.
        ibVolume.setImageResource(Boolean.TRUE.equals(Utils.mutes.get(Utils.curUUID)) ? R.mipmap.volume_mute : volume == 0 ? R.mipmap.volume_no
                : volume < 22 ? R.mipmap.volume_low : volume < 52 ? R.mipmap.volume_medium : R.mipmap.volume_high);
    }

    /** Runs a command on the current room on a worker thread, then shows the room's volume. */
    private void controlRoom(Consumer<SonosController> command) {
        // The room is looked up once on the calling thread, so a later room change does not
        // redirect this command.
        final SonosController controller = Utils.curUUID == null ? null : Utils.allControllers.get(Utils.curUUID);
        // Each command gets its own thread, so two quick presses can finish in either order.
        if (controller != null) new Thread(() -> {
            command.accept(controller);
            runOnUiThread(this::updateSonosRoomUI);
        }).start();
    }

    // Other

    public boolean isStoragePermissionGranted() {
        // Before API 23 the permission is granted at install time. Otherwise this returns false
        // and asks; the reply in onRequestPermissionsResult reloads the playlists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
        return false;
    }

    /**
     * Opens an e-mail to support with the given error report and the app's log: the log files
     * (oldest first) are copied to report/SonosTube-log.txt in the cache, which the FileProvider
     * shares. Without the log the report goes alone.
     */
    public void sendErrorToUs(String report) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example"})
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sonostube_feedback))
                .putExtra(Intent.EXTRA_TEXT, report);
        try {
            // On the log's own thread, so the lines logged so far are written first.
            File file = Logger3.executor.submit(this::writeLogReport).get(5, TimeUnit.SECONDS);
            Uri log = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            // The read grant together with ClipData lets the grant reach the app the chooser
            // starts.
            mailIntent.putExtra(Intent.EXTRA_STREAM, log).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mailIntent.setClipData(ClipData.newRawUri("SonosTube-log.txt", log));
        } catch (Exception ignored) {
        }
        try {
            startActivity(Intent.createChooser(mailIntent, getString(R.string.sonostube_send_email)));
        } catch (ActivityNotFoundException e) {
            showToast(R.string.sonostube_no_email_client);
        }
    }

    private File writeLogReport() throws IOException {
        // The file is truncated and rewritten on each report; missing log parts are skipped, so it
        // can be empty.
        File dir = new File(getCacheDir(), "report");
        File file = new File(dir, "SonosTube-log.txt");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (String name : new String[]{"previous.txt", "current.txt"}) {
                File part = new File(Logger3.logDir, name);
                if (part.exists()) Files.copy(part.toPath(), out);
            }
        }
        return file;
    }

    /** Callable from any thread. */
    public void showToast(int resId) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise.
        runOnUiThread(() -> Toast.makeText(this, resId, Toast.LENGTH_SHORT).show());
    }

    public void showToast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }
}
