/*
 * Binds the activity's detail list to a PlaylistAdapter, swipe and drag helpers, and layout and
 * scroll listeners, and registers itself as PlayerService.sharedPlayer so that static player code
 * can reach it. It loads further video or playlist pages on background threads: volatile flags
 * block a second request while one is running, and checkNearEndOfList starts them when one of the
 * last rows plays. For local files, readMediaDuration gets a length from metadata or from the file
 * itself, and storeDuration keeps the first positive value and sends it to the UI. It also opens
 * the playlist dialogs and the bottom paywall dialog, and passes UI work through runOnUiThread.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class PlaybackManager {

    public static int savedPosition = -1;
    public static int savedOffset = -1;

    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final PlayerLayout playerLayout;
    public final LinearLayoutManager layoutManager;
    public final PlaylistAdapter adapter;
    /**
     * Volatile so that a write from a fetch thread is seen on the UI thread; while true,
     * loadNextVideoPage and checkNearEndOfList start no second video request.
     */
    public volatile boolean videoLoading;
    /**
     * Stops the no-more-videos toast from repeating on each call that hits the end; it is reset
     * once a page can load again.
     */
    public volatile boolean noMoreVideosShown;
    public volatile boolean playlistLoading;
    public volatile boolean noMorePlaylistShown;
    public final ObjectWrapper dragHelper;

    public Intent pendingIntent = null;

    /**
     * Stores the flag in AppGlobals.darkMode, then asks PlayerService to redraw with the new
     * value, so the field must be set before postRefresh.
     */
    public static void updatePlayPauseNotification(boolean playing) {
        AppGlobals.darkMode = playing;
        ConcurrentHashMap entries = AppRegistry.entries;
        Log_main.d("PlayerNotification_updatePlayerNotificationPlayPause: " + AppGlobals.darkMode);
        PlayerService.postRefresh();
    }

    /**
     * Sends a chosen item to a playlist dialog. A null item, or a host check that returns false,
     * ends with no UI. A local file needs its cache entry, or a toast follows. With no playlists
     * the create dialog opens; otherwise the add dialog opens.
     */
    public final void onServiceItemSelected(VideoItem itemId) {
        if (itemId == null) {
            return;
        }
        String id = itemId.videoId;
        MainActivity host = activity;

        if (!DialogState.ensureDropboxChecked(host)) {
            return;
        }

        FragmentHost fm = activity.getFragmentHost();
        if (CacheChecker.isLocal(itemId)) {
            CacheEntry entry = CacheChecker.findEntry(id);
            if (entry == null) {
                host.showToast(R.string.sonostube_local_file_gone);
                return;
            }
            // With no playlist yet, the new-playlist dialog starts with this file in it.
            if (DialogState.playlists.isEmpty()) {
                LocalizedPlaylists playlist = PlaylistManager.localizeEntries(Collections.singletonList(id), new ListCreator((byte) 6));
                CreatePlaylistDialog dialog = new CreatePlaylistDialog(null, null, null);
                dialog.initialEntries = playlist;
                dialog.startWithEntries = true;
                dialog.show(fm, "Create_Fragment");
                return;
            }
            AddToPlaylistDialog dialog = new AddToPlaylistDialog(null);
            dialog.localEntry = entry;
            dialog.show(fm, "Add_Playlist_Fragment");
            return;
        }
        // Remote items pass only their id, as the third argument, to the create dialog.
        if (DialogState.playlists.isEmpty()) {
            new CreatePlaylistDialog(null, null, id).show(fm, "Create_Fragment");
            return;
        }

        new AddToPlaylistDialog(id).show(fm, "Add_Playlist_Fragment");
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts from any other thread, so worker
     * threads can call this method.
     */
    public final void postRefresh() {
        activity.runOnUiThread(new ErrorToast(this, (byte) 0));
    }

    public final void postUpdate() {
        activity.runOnUiThread(new ErrorToast(this, (byte) 16));
    }

    /**
     * Each call either stops early or starts exactly one fetch thread. A call made while
     * videoLoading is set is dropped, not queued.
     */
    public final void loadNextVideoPage() {
        if (videoLoading) return;

        videoLoading = true;

        // An activeIndex of -1 marks the end of the list. The flag is cleared here because no
        // thread was started that could clear it.
        if (AppGlobals.activeIndex == -1) {
            if (!noMoreVideosShown) {
                noMoreVideosShown = true;
                activity.showResourceToast(R.string.sonostube_no_more_videos);
            }
            videoLoading = false;
            return;
        } else
            noMoreVideosShown = false;

        // At index 0 the paywall state is posted as shown before the fetch begins.
        if (AppGlobals.activeIndex == 0)
            postPaywall(true);

        final ArrayList tempVideoList = new ArrayList<>();

        // The request counter, index and sort key are read now, so later changes to these globals
        // do not alter the inputs of this request.
        final int requestId = AppGlobals.requestCounter.get();
        final int dbIndex = AppGlobals.activeIndex;
        final String key = AppGlobals.sortKey;

        new Thread(new VideoFetchTask2(
                this, requestId, key, dbIndex, tempVideoList)).start();
    }

    public final void loadNextPlaylistPage() {
        if (playlistLoading) return;

        playlistLoading = true;

        // A null channelId ends the list, handled like activeIndex -1 in the video path; an empty
        // one still fetches but posts the paywall state first.
        if (AppGlobals.channelId == null) {
            if (!noMorePlaylistShown) {
                noMorePlaylistShown = true;
                activity.showResourceToast(R.string.sonostube_no_more_videos);
            }
            playlistLoading = false;
            return;
        } else
            noMorePlaylistShown = false;

        final HashMap tempVideoMap = new HashMap<>();
        final ArrayList tempVideoList = new ArrayList<>();

        if (AppGlobals.channelId.isEmpty())
            postPaywall(true);

        final int requestId = AppGlobals.requestCounter.get();

        new Thread(new YouTubeFetchTask(
                this, requestId, tempVideoList, tempVideoMap, (byte) 0)).start();
    }

    // ----------------------- Local storage support -----------------------

    public final void storeDuration(VideoItem itemId, long duration) {
        CacheEntry entry;
        if (duration <= 0) {
            entry = null;
        } else {
            entry = CacheChecker.findEntry(itemId.videoId);
        }
        if (entry == null) {
            return;
        }
        // Store the length only the first time it is known.
        if (entry.durationMs > 0) {
            return;
        }
        entry.durationMs = duration;
        String title = CacheChecker.describe(entry).title;
        boolean inPlaylist = DialogState.playlistStorage.find(entry.id) != null;
        StringBuilder message = new StringBuilder("Storage: a file's length is known as it plays, ");
        message.append(duration).append(" ms");
        if (inPlaylist) {
            message.append(", saved with its playlist");
        }
        ConcurrentHashMap entries = AppRegistry.entries;
        Log_main.d(message.toString());
        if (inPlaylist)
            DialogState.backupAsync(activity);
        activity.runOnUiThread(new BackgroundTask4(this, itemId, title, entry, (byte) 0));
    }

    // The length from the file's metadata; AAC and AIFF files that have none are read directly.
    public final long readMediaDuration(Uri uri) {
        // Stays 0 when the retriever throws or the metadata is missing: parsing a null string
        // throws, and the outer catch swallows it.
        long duration = 0L;

        Context file = activity;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file, uri);
                duration = Long.parseLong(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Throwable th) {
                try {
                    StringFormat2.release(retriever);
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            StringFormat2.release(retriever);
        } catch (Exception unused) {
        }
        // The extension comes from the display name. "Song.AIFF" gives "aiff" and a direct AIFF
        // read, while a name with no dot, such as the fallback "Storage Media", gives "" and
        // leaves the length at 0.
        if (duration <= 0) {
            String name = queryDisplayName(uri);
            int lastIndexOf = name == null ? -1 : name.lastIndexOf('.');
            String substring = lastIndexOf < 0 ? null : name.substring(lastIndexOf + 1);
            String ext = substring == null ? "" : substring.toLowerCase(Locale.ROOT);
            switch (ext) {
                case "aac":
                case "aif":
                case "aifc":
                case "aiff":
                    long start = SystemClock.elapsedRealtime();
                    // A null stream, or a read that throws an IOException or RuntimeException,
                    // gives 0; an error while opening also keeps the earlier non-positive value.
                    // try-with-resources closes the stream.
                    try (InputStream stream = file.getContentResolver().openInputStream(uri)) {
                        if (stream != null) {
                            String low = substring != null ? substring.toLowerCase(Locale.ROOT) : "";
                            boolean match;
                            switch (low) {
                                case "aac":
                                case "aif":
                                case "aifc":
                                case "aiff":
                                    match = true;
                                    break;
                                default:
                                    match = false;
                                    break;
                            }
                            if (match) {
                                try {
                                    duration = substring.toLowerCase(Locale.ROOT).equals("aac") ? BufferUtil.readAacDuration(stream) : BufferUtil.readAiffDuration(stream);
                                } catch (IOException | RuntimeException unused) {
                                    duration = 0L;
                                }
                            } else
                                duration = 0L;
                        } else
                            duration = 0L;
                    } catch (Exception unused) {
                    }
                    // The time the direct read took, in ms, goes into the log together with the
                    // length found.
                    long took = SystemClock.elapsedRealtime() - start;
                    StringBuilder log = new StringBuilder("Storage: the length of a .");
                    log.append(substring.toLowerCase(Locale.ROOT)).append(" file read from it, ").append(duration).append(" ms (").append(took).append(" ms)");
                    ConcurrentHashMap entries = AppRegistry.entries;
                    Log_main.d(log.toString());
                    break;
                default:
                    break;
            }
        }

        return duration;
    }

    /**
     * The file's display name, or "Storage Media" when it cannot be read.
     */
    public final String queryDisplayName(Uri uri) {
        // Reads the "_display_name" column of the first row. A null or empty cursor, or any
        // exception, leads to the fallback name; the cursor is closed either way.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("_display_name"));
            }
        } catch (Exception unused) {
        }
        return "Storage Media";
    }

    // Asks for the next page once one of the last rows plays.
    public final void checkNearEndOfList(VideoItem itemId) {
        // Items that are null or not in the queue are ignored.
        if (itemId == null) return;

        int index = QueueUtil.indexOf(itemId);

        if (index < 0) return;

        int count = index + 1;

        // Only the last three rows go on. With 20 rows, index 17 (row 18) goes on while index 16
        // returns.
        if (index < AppGlobals.hiddenIds.size() - 3)
            return;

        // The columnCount value picks the source: 3 asks for video pages only when activeIndex is
        // above 0, 4 asks for playlist pages only when channelId is non-empty, and any other value
        // does nothing.
        if (AppGlobals.columnCount == 3) {
            if (videoLoading) return;
            if (AppGlobals.activeIndex <= 0) return;
            ConcurrentHashMap entries = AppRegistry.entries;
            Log_main.d("List: row " + count + " of " + AppGlobals.hiddenIds.size() + " plays, the playlist's next page is asked for");
            loadNextVideoPage();
        }
        else if (AppGlobals.columnCount == 4) {
            if (playlistLoading) return;

            if (AppGlobals.channelId != null && !AppGlobals.channelId.isEmpty()) {
                ConcurrentHashMap entries = AppRegistry.entries;
                Log_main.d("List: row " + count + " of " + AppGlobals.hiddenIds.size() + " plays, the playlist's next page is asked for");
                loadNextPlaylistPage();
            }
        }
    }

    // Returns true, after a toast, when no known Sonos target is chosen.
    public final boolean isSonosSelected() {
        // The chosen target is the key in AppGlobals.lastError, and it counts only when itemsById
        // still holds that key.
        if (AppGlobals.lastError != null && AppGlobals.itemsById.containsKey(AppGlobals.lastError)) {
            return false;
        }
        activity.showToast(R.string.sonostube_no_sonos);
        return true;
    }

    /**
     * Position the loading spinner inside the blank gap below the first row.
     */
    public final void positionLoadingIndicator() {
        // Does nothing while the spinner is hidden or the list has no height yet. Before it is
        // measured, the spinner is taken as 48dp tall.
        ProgressBar progressBar = this.progressBar;
        if (progressBar.getVisibility() != View.VISIBLE) return;

        RecyclerView list = this.recyclerView;
        int listHeight = list.getHeight();
        float density = activity.getResources().getDisplayMetrics().density;
        int progressHeight = progressBar.getHeight() > 0 ? progressBar.getHeight() : Math.round(48 * density);

        if (listHeight <= 0)
            return;

        int headerBottom = 0;
        // When the first row is present, its bottom, clamped to 0..listHeight, is the top of the
        // gap; without it the gap starts at 0.
        nm1 firstItem = list.J(0);
        if (firstItem != null)
            headerBottom = Math.max(0, Math.min(firstItem.g.getBottom(), listHeight));

        int appBarBottom = headerBottom;

        int gapBottom = listHeight;
        float gapCenter = (appBarBottom + gapBottom) / 2f;
        float spinnerHalf = progressHeight / 2f;

        // Clamp the spinner to the list, keeping a margin at the bottom.
        float minY = spinnerHalf;
        float maxY = listHeight - spinnerHalf - (16 * density);
        // Example with density 2, list 1000px, first row bottom 200 and spinner 100px: the centre
        // is 600, the limits are 50 and 1000-50-32=918, so Y is 600.
        float clampedY = Math.max(minY, Math.min(gapCenter, maxY));

        // The translation is measured from the list's centre, so the spinner is assumed to rest
        // centred on it: 600-500 gives 100.
        progressBar.setTranslationY(clampedY - listHeight / 2f);

        // Keep the spinner horizontally centered on the list within its parent.
        View parent = (View) progressBar.getParent();
        float targetX = 0f;
        // Moves the spinner from its parent's centre to the list's centre; it stays 0 when there
        // is no parent or the list has no width.
        if (parent != null && list.getWidth() > 0)
            targetX = list.getLeft() + list.getWidth() / 2f - parent.getWidth() / 2f;
        progressBar.setTranslationX(targetX);
    }

    public final void runOnUi(Runnable runnable) {
        activity.runOnUiThread(new TaskRunnable2(this, runnable, (byte) 18));
    }

    /**
     * The dialog state changes on the UI thread, so fetch code on other threads can call this.
     */
    public final void postPaywall(boolean show) {
        activity.runOnUiThread(new StateChangeTask(this, show, (byte) 2));
    }

    public final void showLifetimeUnlock() {
        showPaywallDialog(true, null);
    }

    /**
     * The bottom paywall/info dialog.
     * lifetime = the lifetime-unlock box, else the OK info box; actionAfter runs after OK.
     */
    public final void showPaywallDialog(boolean lifetime, Runnable actionAfter) {
        // The dialog can't be cancelled, so only its buttons close it. Its width is the smaller of
        // the screen width and 520dp, and it sits at the bottom.
        final Dialog dialog = new Dialog(activity);
        Window window;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sheet_paywall);
        dialog.setCancelable(false);
        if ((window = dialog.getWindow()) != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.min(metrics.widthPixels, Math.round(metrics.density * 520.0F)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }

        final TextView title = dialog.findViewById(R.id.paywall_title);
        final TextView status = dialog.findViewById(R.id.paywall_status);
        final TextView body = dialog.findViewById(R.id.paywall_text);
        final TextView checkbox = dialog.findViewById(R.id.paywall_features);
        final View button = dialog.findViewById(R.id.paywall_button);
        final TextView buttonText = dialog.findViewById(R.id.paywall_button_text);
        final TextView price = dialog.findViewById(R.id.paywall_price);
        final TextView restore = dialog.findViewById(R.id.paywall_restore);
        final TextView cancel = dialog.findViewById(R.id.paywall_cancel);

        // Shown as the price. A null or empty value hides the price row and picks the body text
        // without a price.
        final String displayPrice = AppGlobals.continuationToken;
        final boolean hasPrice = displayPrice != null && !displayPrice.isEmpty();

        // The background follows the theme, the button keeps its own color.
        View surfaceView = (View) title.getParent();
        surfaceView.setBackgroundTintList(ColorStateList.valueOf(
                AppGlobals.autoHide ? 0xFF1A1A1A : Color.WHITE));
        button.setBackgroundTintList(ColorStateList.valueOf(0xFFFF4433));

        title.setTypeface(AppGlobals.regularFont);
        title.setTextColor(CommonUtil.getSurfaceColor());
        status.setTypeface(AppGlobals.regularFont);
        body.setTypeface(AppGlobals.italicFont);
        body.setTextColor(CommonUtil.getSecondaryTextColor());
        checkbox.setTypeface(AppGlobals.italicFont);
        checkbox.setTextColor(CommonUtil.getSurfaceColor());
        buttonText.setTypeface(AppGlobals.regularFont);
        price.setTypeface(AppGlobals.regularFont);
        restore.setTypeface(AppGlobals.regularFont);
        restore.setTextColor(CommonUtil.getSurfaceColor());
        cancel.setTypeface(AppGlobals.regularFont);
        cancel.setTextColor(CommonUtil.getSurfaceColor());

        title.setText(lifetime ? R.string.sonostube_lifetime_service : R.string.app_name);

        Context context = activity;
        checkbox.setText(CommonUtil.buildChecklistText(context, context.getString(R.string.sonostube_unlock_info)));

        // The lifetime box wires unlock, restore and cancel. The info box shows the remaining
        // trial time and only the OK button, which gets actionAfter.
        if (lifetime) {
            status.setVisibility(View.GONE);
            body.setText(hasPrice ? activity.getString(R.string.sonostube_free_trial_over_price, displayPrice) : activity.getString(R.string.sonostube_free_trial_over));
            buttonText.setText(R.string.sonostube_unlock_lifetime_service);
            price.setText(hasPrice ? displayPrice : "");
            price.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new PaywallClickListener(this, dialog, (byte) 1));
            restore.setOnClickListener(new PaywallClickListener(this, dialog, (byte) 0));
            cancel.setOnClickListener(new DismissClickListener(dialog, (byte) 3));
        } else {
            status.setText(activity.getString(R.string.sonostube_trial_left, CommonUtil.formatDuration(SupportHelper.remainingTrialTime(), activity)));
            body.setText(R.string.sonostube_free_trial);
            buttonText.setText(R.string.sonostube_OK);
            price.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            button.setOnClickListener(new ClickDispatcher(dialog, actionAfter, (byte) 3));
        }

        dialog.show();
    }

    /** Opens a text shared into the app, once; the pending text is cleared here. */
    public final void startSharedYouTube() {
        // The shared text is cleared before the thread starts, so a second call does nothing until
        // new text arrives.
        String shared = AppGlobals.sharedText;
        if (shared == null) return;

        String id = AppGlobals.normalizeYoutubeUrl(shared);
        AppGlobals.sharedText = null;

        ConcurrentHashMap entries = AppRegistry.entries;
        // The id is logged only when it matches a youtube.com or youtu.be URL pattern; any other
        // text, or null, is logged as placeholder words.
        Log_main.d("Helper_startSharedYouTube: " + (id != null && id.matches("(?i)^(https?://)?([a-z0-9-]+\\.)*(youtube\\.com|youtu\\.be)/\\S*$") ? id : "a text that is no link to YouTube"));

        // ToastTask gets the normalized id, which may be null, and runs off the UI thread.
        new Thread(new ToastTask(
                this, id, (byte) 6)).start();
    }

    public final void postListRefresh() {
        activity.runOnUiThread(new ErrorToast(this, (byte) 11));
    }

    public final void refreshAdapter() {
        this.adapter.showEmptyState();
    }

    /**
     * The activity's detailLoadBar, detailList and playerLayout must already exist, because the
     * list is set up right away.
     */
    public PlaybackManager(MainActivity activity) {
        this.activity = activity;

        progressBar = activity.detailLoadBar;
        recyclerView = activity.detailList;
        playerLayout = activity.playerLayout;
        layoutManager = new LinearLayoutManager(activity);
        adapter = new PlaylistAdapter(activity);
        videoLoading = false;
        noMoreVideosShown = false;
        playlistLoading = false;
        noMorePlaylistShown = false;

        // The layout manager and adapter are attached before the item animator is read and before
        // the swipe, drag and listener setup that depend on them.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.n();
        // The cast needs the list's animator to be a TranslateItemAnimator or null; any other type
        // throws.
        TranslateItemAnimator itemAnimator = (TranslateItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null)
            itemAnimator.hasPendingChanges = false;

        SwipeDeleteCallback swipeCallback;
        swipeCallback = new SwipeDeleteCallback(adapter, activity);
        new SwipeHelper(swipeCallback).attachToRecyclerView(recyclerView);
        // Static hook: PlayerService code reaches whichever PlaybackManager was built last.
        PlayerService.sharedPlayer = this;

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerView.setOnTouchListener(new TouchListener2(inputMethodManager, (byte) 1));

        recyclerView.addOnLayoutChangeListener(new ListLayoutListener(this, (byte) 1));

        recyclerView.j(new ListScrollListener(this, activity, (byte) 0));

        // The drag wrapper is attached after the load-more listener is set on its target; that
        // target must be a LoadMoreAdapterWrapper for the cast.
        ObjectWrapper touch = ObjectWrapper.wrap(adapter);
        dragHelper = touch;
        touch.setVisibleState(false);
        ChunkWriter2 listener = new ChunkWriter2(this, (byte) 28);
        ((LoadMoreAdapterWrapper) touch.target).loadMoreListener = listener;
        touch.attachAdapter(recyclerView);
    }
}
