/*
 * Drives the main screen's video list and the player housekeeping around it. The detail
 * RecyclerView is wired to its adapter, a drag helper and a load-more footer, and more videos are
 * paged in from a SonosTube or a YouTube playlist as the user nears the end. Paging state lives in
 * static Utils fields (detailLoadPoint, detailPageToken, detailVideoIdList, detailList), which the
 * fetch methods read and advance on worker threads. Per-instance volatile flags keep two fetches
 * of one kind from overlapping, and each finished fetch calls loadAgain so another can chain while
 * the list still sits at its bottom. The class also forwards in-process notification actions to
 * the activity's player, reposts the player notification, starts and stops the player service,
 * tears down local, cast and Sonos playback, and turns a shared YouTube link into playback, a
 * favourite playlist or a subscription.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.ItemTouchHelper.DetailItemTouchHelperCallback;
import frontier.sonostube.ItemTouchHelper.OnStartDragListener;
import frontier.sonostube.LoadMoreWrapper.LoadMoreAdapter;
import frontier.sonostube.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonostube.Media.DetailAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles. As a BroadcastReceiver it takes the player notification's button presses. As
 * an OnStartDragListener it hands drag starts from list rows to the ItemTouchHelper. The
 * constructor touches views, so it has to run on the UI thread, and it registers the receiver,
 * which unregisterBroadcastReceiver later undoes.
 */
public class HelperUtility extends BroadcastReceiver implements OnStartDragListener {

    /**
     * Owning activity. The three view fields below are read from it once in the constructor, so
     * views the activity swaps in later are not seen here.
     */
    private MainActivity activity;
    private ProgressBar pbDetail;
    private RecyclerView rvDetail;
    private PlayerLayout lPlayer;
    /**
     * Created here and shared by the scroll listener, which reads visible positions from it, and
     * by both scrollDetailList overloads, which move it.
     */
    private LinearLayoutManager itemListLayoutManager;
    private DetailAdapter detailAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Load-more footer around detailAdapter. It starts disabled, onScrolled enables it while more
     * pages exist, and the fetch methods disable it once the source reports its end.
     */
    private LoadMoreWrapper mWrapper;
    /**
     * Static, so the last scroll position outlives this instance and can be restored by a later
     * one. A value of -1 means no scroll has been recorded yet, and scrollDetailList then does
     * nothing.
     */
    private static int index = -1;
    /**
     * Pixel offset of the first visible row from the list's top padding; it is negative when that
     * row is partly scrolled off.
     */
    private static int top = -1;
    /**
     * Stays null until startPlayerService runs; stopPlayerService uses it to stop the same service
     * and does nothing while it is null.
     */
    private Intent playerServiceIntent = null;
    /**
     * The fetching flags are set on the calling thread and cleared on the fetch's worker thread,
     * so they are volatile to make the change visible across threads. Each one is true only while
     * a fetch of its kind is in progress.
     */
    private volatile boolean fetchingSTList;
    /**
     * The fetchedAll flags become true once the "no more videos" toast has been shown for the
     * current list, which keeps it to one toast. A fetch that finds more to load resets its flag.
     */
    private volatile boolean fetchedAllSTListVideos;
    private volatile boolean fetchingYTList;
    private volatile boolean fetchedAllYTListVideos;

    public HelperUtility(MainActivity activity) {
        this.activity = activity;
        this.pbDetail = activity.pbDetail;
        this.rvDetail = activity.rvDetail;
        this.lPlayer = activity.lPlayer;
        this.itemListLayoutManager = new LinearLayoutManager(this.activity);
        this.detailAdapter = new DetailAdapter(this.activity);
        this.fetchingSTList = false;
        this.fetchedAllSTListVideos = false;
        this.fetchingYTList = false;
        this.fetchedAllYTListVideos = false;
        // The row count grows as pages are appended, so the list is not declared fixed-size.
        this.rvDetail.setHasFixedSize(false);
        this.rvDetail.setLayoutManager(this.itemListLayoutManager);
        this.rvDetail.setAdapter(this.detailAdapter);
        // Drops any scroll listeners left on this RecyclerView, so a helper built earlier over the
        // same view does not keep paging alongside this one.
        this.rvDetail.clearOnScrollListeners();
        // Turning off change animations lets notifyItemChanged from updateDetailListItem rebind a
        // row in place rather than cross-fading it. A null animator is skipped.
        SimpleItemAnimator animator = (SimpleItemAnimator)this.rvDetail.getItemAnimator();
        if (animator != null) animator.setSupportsChangeAnimations(false);
        // The callback gets both the adapter and the activity, and it performs the moves and
        // swipes that onStartDrag begins.
        DetailItemTouchHelperCallback callback = new DetailItemTouchHelperCallback(this.detailAdapter, activity);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(this.rvDetail);
        this.registerBroadcastReceiver();
        // Any touch on the list hides the soft keyboard. The listener returns false so the touch
        // still reaches the RecyclerView and scrolling keeps working.
        final InputMethodManager inputMethodManager = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.rvDetail.setOnTouchListener((view, motionEvent) -> {
            if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });
        this.rvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records index and top on every scroll, upward as well as downward, so
                // scrollDetailList can later return to the same place.
                index = HelperUtility.this.itemListLayoutManager.findFirstVisibleItemPosition();
                View firstItem = recyclerView.getChildAt(0);
                // Example: a first child at 20 px with 16 px top padding gives 4. A child pushed
                // 50 px above an unpadded top gives -50, and restoring with -50 keeps the same
                // part hidden. An empty list gives 0.
                top = (firstItem == null) ? 0 : (firstItem.getTop() - recyclerView.getPaddingTop());
                // Only downward scrolls can start paging; scrolling up merely updates the saved
                // position.
                if (dy > 0) {
                    // Example of the 80% test: with 50 items, 8 visible and the first visible at
                    // 32, 8 + 32 = 40 reaches 40 and paging starts. With the first visible at 31,
                    // 39 falls short and nothing happens.
                    int visibleItemCount = HelperUtility.this.itemListLayoutManager.getChildCount();
                    int totalItemCount = HelperUtility.this.itemListLayoutManager.getItemCount();
                    int firstVisibleItemPosition = HelperUtility.this.itemListLayoutManager.findFirstVisibleItemPosition();
                    // Load the next page once 80% of the list has been scrolled through
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount * 0.8) {
                        // In SonosTube mode a detailLoadPoint of -1 means the playlist is
                        // exhausted and a positive value means another page can be read. Any value
                        // other than -1 enables the footer. Only a positive value fetches from
                        // here, so a load point of 0 is never fetched by this listener.
                        if (Utils.selListMode == Utils.ListMode.SonosTube) {
                            if (Utils.detailLoadPoint != -1) activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                            if (!fetchingSTList) {
                                if (Utils.detailLoadPoint > 0) fetchSonosTubePlaylistVideos();
                                else if (Utils.detailLoadPoint == -1 && !fetchedAllSTListVideos) {
                                    // When the end is reached, the flag is set before the toast,
                                    // so further scroll events past the threshold do not repeat
                                    // it.
                                    fetchedAllSTListVideos = true;
                                    activity.showToast(R.string.sonostube_no_more_videos);
                                }
                            }
                        } else if (Utils.selListMode == Utils.ListMode.YouTube) {
                            // In YouTube mode a null detailPageToken means no pages remain, an
                            // empty string is the first page and any other value is the next
                            // page's token. As with the load point, the empty first-page token
                            // does not fetch from here.
                            if (Utils.detailPageToken != null) activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                            if (!fetchingYTList) {
                                if (Utils.detailPageToken != null && !Utils.detailPageToken.equals("")) fetchYouTubePlaylistVideos();
                                else if (Utils.detailPageToken == null && !fetchedAllYTListVideos) {
                                    fetchedAllYTListVideos = true;
                                    activity.showToast(R.string.sonostube_no_more_videos);
                                }
                            }
                        }
                    }
                }
            }

            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change (drag, settle or idle) re-checks whether the list is
                // resting at its bottom. This catches a fling that ends at the bottom without a
                // qualifying onScrolled step.
                HelperUtility.this.loadAgain();
            }
        });
        this.mWrapper = LoadMoreWrapper.with(detailAdapter);
        // The footer starts disabled, so its load callback does nothing until onScrolled has seen
        // that another page exists.
        this.mWrapper.setLoadMoreEnabled(false);
        this.mWrapper.setListener(new LoadMoreAdapter.OnLoadMoreListener() {
            public void onLoadMore(@NonNull LoadMoreAdapter adapter) {
                // The enabled flag is checked again here because the fetch methods may have
                // disabled the footer since it was shown. Each fetch method also guards itself
                // against a second concurrent run.
                if (adapter.getLoadMoreEnabled()) {
                    if (Utils.selListMode == Utils.ListMode.SonosTube) fetchSonosTubePlaylistVideos();
                    else if (Utils.selListMode == Utils.ListMode.YouTube) fetchYouTubePlaylistVideos();
                }
            }
        }).into(this.rvDetail);
    }

    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called from row drag handles; the attached ItemTouchHelper then tracks the gesture
        // through DetailItemTouchHelperCallback.
        this.itemTouchHelper.startDrag(viewHolder);
    }

    public void onReceive(Context context, Intent intent) {
        // Reads the action name that the notification's pending broadcast carries. A broadcast
        // without it, or with a name not listed below, is ignored.
        String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");

        if (notificationMessage != null) {
            switch (notificationMessage) {
                // Play and Pause both map to toggle, so the button works whichever icon the
                // notification shows at that moment.
                case "Play":
                case "Pause":
                    this.activity.playerUtility.toggle();
                    break;
                case "Prev":
                    this.activity.playerUtility.playPrev();
                    break;
                case "Next":
                    this.activity.playerUtility.playNext();
                    break;
                case "Close":
                    this.activity.helperUtility.closePlayer();
                    break;
            }
        }
    }

    private void registerBroadcastReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this process, and only ones
        // whose action is NOTIFICATION_ACTION reach onReceive.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this, new IntentFilter("NOTIFICATION_ACTION"));
    }

    public void unregisterBroadcastReceiver() {
        // Pairs with the registration made in the constructor; after this call the notification
        // buttons no longer reach this instance.
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this);
    }

    public void updatePlayerNotificationPlayPause(boolean boo) {
        // Each of the three update methods only sets its visibility flag in Utils and reposts
        // whatever Utils.playerNotification currently holds; none of them rebuilds the
        // notification here.
        Utils.showNotificationPlayPause = boo;
        this.updatePlayerNotification();
    }

    public void updatePlayerNotificationPrev(boolean boo) {
        Utils.showNotificationPrev = boo;
        this.updatePlayerNotification();
    }

    public void updatePlayerNotificationNext(boolean boo) {
        Utils.showNotificationNext = boo;
        this.updatePlayerNotification();
    }

    public void updateDetailListItem(int position) {
        // Posted to the UI thread, so it may be called from a worker thread. The position is an
        // index into the adapter's data.
        this.activity.runOnUiThread(() -> this.detailAdapter.notifyItemChanged(position));
    }

    public void updateDetailList() {
        // Not posted to the UI thread, unlike its neighbours, so the caller must already be on it.
        this.detailAdapter.updateData();
    }

    public void clearUpdateDetailList() {
        // The recycled view pool is cleared before the refresh in the same posted runnable, so no
        // holder still bound to old rows is reused for the new data.
        this.activity.runOnUiThread(() -> {
            this.rvDetail.getRecycledViewPool().clear();
            this.detailAdapter.updateData();
        });
    }

    public void loadAgain() {
        // Chains another page while the list rests at its end. Besides the scroll listener, both
        // fetch methods call this when they finish, so one page can follow another until the list
        // no longer sits at its bottom or the source runs out.
        this.activity.runOnUiThread(() -> {
            // True only when the list cannot move further down but can move up, meaning it is
            // longer than the screen and parked at its end. A list that fits the screen fails the
            // second test, so short lists do not chain fetches from here.
            if (!this.rvDetail.canScrollVertically(1) && this.rvDetail.canScrollVertically(-1)) {
                if (Utils.selListMode == Utils.ListMode.SonosTube && !this.fetchingSTList) {
                    // Uses the same load-point rules as onScrolled: a positive value fetches, -1
                    // shows the end toast once, and 0 does nothing.
                    if (Utils.detailLoadPoint > 0) this.fetchSonosTubePlaylistVideos();
                    else {
                        if (Utils.detailLoadPoint == -1 && !this.fetchedAllSTListVideos) {
                            this.fetchedAllSTListVideos = true;
                            this.activity.showToast(R.string.sonostube_no_more_videos);
                        }
                    }
                } else if (Utils.selListMode == Utils.ListMode.YouTube && !this.fetchingYTList) {
                    // Uses the same token rules as onScrolled: a non-empty token fetches, null
                    // shows the end toast once, and an empty string does nothing.
                    if (Utils.detailPageToken != null && !Utils.detailPageToken.equals("")) this.fetchYouTubePlaylistVideos();
                    else {
                        if (Utils.detailPageToken == null && !this.fetchedAllYTListVideos) {
                            this.fetchedAllYTListVideos = true;
                            this.activity.showToast(R.string.sonostube_no_more_videos);
                        }
                    }
                }
            }
        });
    }

    public void scrollDetailList() {
        // Restores both the row and its pixel offset saved by onScrolled. Before the first scroll
        // index is still -1 and the call is skipped.
        if (HelperUtility.index != -1) this.itemListLayoutManager.scrollToPositionWithOffset(HelperUtility.index, HelperUtility.top);
    }

    void scrollDetailList(int itemPosition) {
        // scrollToPosition brings the row into view with the least scrolling and does not keep a
        // pixel offset, unlike the restore above.
        this.itemListLayoutManager.scrollToPosition(itemPosition);
    }

    public void showDetailLoading(boolean boo) {
        // Posted because the fetch methods call this from worker threads.
        this.activity.runOnUiThread(() -> {
            if (boo) pbDetail.setVisibility(View.VISIBLE);
            else pbDetail.setVisibility(View.GONE);
        });
    }

    /**
     * From Android O the service is started as a foreground service, and the platform then expects
     * it to call startForeground soon after. The intent is kept so stopPlayerService can stop the
     * same service.
     */
    public void startPlayerService() {
        this.playerServiceIntent = new Intent(this.activity, PlayerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.activity.startForegroundService(this.playerServiceIntent);
        else this.activity.startService(this.playerServiceIntent);
    }

    /**
     * With the setting to disable alarms on, the current room's alarms (Utils.onAlarms) are off
     * while the player is open: switched off when it opens and on again when it closes.
     */
    public void switchAlarms(boolean enabled) {
        // Looks up the current room's controller. With no room selected, or a UUID missing from
        // allControllers, the controller is null and nothing is changed.
        SonosController controller = Utils.curUUID == null ? null : Utils.allControllers.get(Utils.curUUID);
        List<Map<String, String>> alarms = Utils.onAlarms;
        // All alarms are updated one after another on a single background thread, using the list
        // captured at call time. If the setting is off, or there are no alarms or no controller,
        // no thread starts.
        if (Utils.disableAlarm && alarms != null && controller != null) new Thread(() -> {
            for (Map<String, String> alarm : alarms) controller.updateAlarm(alarm, enabled);
        }).start();
    }

    public void stopPlayerService() {
        // Does nothing before startPlayerService has run, because the intent is still null then.
        if (this.activity != null && this.playerServiceIntent != null) this.activity.stopService(this.playerServiceIntent);
    }

    public void closePlayer() {
        this.activity.runOnUiThread(() -> {
            // In landscape the screen is first forced to user portrait and the player is dismissed
            // 500 ms later, giving the rotation time to happen. In portrait it is dismissed at
            // once.
            if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                new Handler(Looper.getMainLooper()).postDelayed(() -> this.lPlayer.dismissView(), 500);
            } else this.lPlayer.dismissView();
        });
    }

    public void stopPlayer() {
        this.activity.runOnUiThread(() -> {
            // The scheduled runnables are removed first so none of them can restart playback or
            // overwrite the reset controls below after the stop.
            this.activity.runnableUtility.removeCatchSonosPlay();
            this.activity.runnableUtility.removeCheckSonosStatus();
            this.activity.runnableUtility.removeSwitchStream();
            this.activity.runnableUtility.removeUpdateFromCast();
            this.activity.playerUtility.stop();
            // castUtility is null when no cast session exists, in which case only the local player
            // is stopped.
            if (this.activity.castUtility != null) this.activity.castUtility.stop();
            // The Sonos stop runs off the UI thread and reads curUUID when the thread runs, not
            // when stopPlayer was called.
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController sonos = Utils.allControllers.get(Utils.curUUID);
                    if (sonos != null) sonos.stop();
                }
            }).start();
            // The position is reset to 0 before the label and seek bar are redrawn from it, so
            // both show the start.
            this.activity.playerPosition = 0;
            this.activity.tvPosition.setText(Utils.formatMilliseconds(this.activity.playerPosition, false));
            this.activity.sbProgress.setProgress(this.activity.playerUtility.getProgressValue(this.activity.playerPosition));
            // The decode progress is hidden and zeroed, so a new playback starts from an empty
            // indicator.
            this.activity.cpvDecode.setVisibility(View.INVISIBLE);
            this.activity.cpvDecode.setValue(0);
            this.activity.pbPlayer.setVisibility(View.GONE);
            // Resync and seeking are disabled and drawn at half opacity until a new playback
            // enables them.
            this.activity.ibResync.setEnabled(false);
            this.activity.ibResync.setAlpha(0.5f);
            this.activity.sbProgress.setEnabled(false);
            this.activity.sbProgress.setAlpha(0.5f);
            this.activity.ibPlay.setImageResource(R.mipmap.play);
            this.activity.ibBackward.setVisibility(View.INVISIBLE);
            this.activity.ibForward.setVisibility(View.INVISIBLE);
            // The picture-in-picture actions exist only on Android O and later, and only when the
            // activity reports PiP support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.activity.isSupportPIP) this.activity.updatePictureInPictureActions(false, false);
            // Any running FFmpeg job is cancelled last, after the UI has been reset.
            Program.cancelFFmpeg(this.activity);
        });
    }

    public void startSharedYouTube() {
        // Consumes the pending shared link. The field is cleared before the worker starts, so a
        // second call does not process the same link again.
        if (Utils.receivedYouTubeUrl == null) return;
        final String sharedUrl = Utils.receivedYouTubeUrl;
        Utils.receivedYouTubeUrl = null;
        // Checks link forms in a fixed order. Each branch passes a marker and a delimiter to
        // Utils.getInfoFromUrl and uses the first element of the result as the ID. A link matching
        // none of the forms is dropped without notice.
        new Thread(() -> {
            // Short links are cut at "?", so query parameters after the video ID are not part of
            // it.
            if (sharedUrl.contains("youtu.be/")) {
                String[] videoArgs = Utils.getInfoFromUrl(sharedUrl, "youtu.be/", "\\?");
                if (videoArgs.length > 0) {
                    YouTubeMedia media = YouTube.getVideoInformation(videoArgs[0]);
                    // getVideoInformation runs on this worker thread, and openSharedYouTubeMedia
                    // posts the follow-up to the UI thread. A null result ends the branch without
                    // notice.
                    if (media != null) this.openSharedYouTubeMedia(media);
                }
            } else if (sharedUrl.contains("youtube.com/shorts/")) {
                String[] videoArgs = Utils.getInfoFromUrl(sharedUrl, "youtube.com/shorts/", "&");
                if (videoArgs.length > 0) {
                    YouTubeMedia media = YouTube.getVideoInformation(videoArgs[0]);
                    if (media != null) this.openSharedYouTubeMedia(media);
                }
            } else if (sharedUrl.contains("youtube.com/watch?v=")) {
                String[] videoArgs = Utils.getInfoFromUrl(sharedUrl, "youtube.com/watch?v=", "&");
                if (videoArgs.length > 0) {
                    YouTubeMedia media = YouTube.getVideoInformation(videoArgs[0]);
                    if (media != null) this.openSharedYouTubeMedia(media);
                }
            } else if (sharedUrl.contains("youtube.com/playlist?list=")) {
                String[] playlistArgs = Utils.getInfoFromUrl(sharedUrl, "youtube.com/playlist?list=", "&");
                if (playlistArgs.length > 0)
                    if (activity.isStoragePermissionGranted()) {
                        final String playlistId = playlistArgs[0];
                        this.activity.runOnUiThread(() -> {
                            // The duplicate check reads fPlaylists on the UI thread just before
                            // the dialog, so a playlist already saved gets a toast instead of a
                            // prompt.
                            if (Utils.fPlaylists.containsKey(playlistId)) this.activity.showToast(R.string.sonostube_already_existed);
                            else {
                                // Dark mode gives white on black with grey 155 content text; light
                                // mode gives black on white with grey 100 content text.
                                int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                // autoDismiss(false) and cancelable(false) mean the dialog closes
                                // only through the explicit dismiss calls in its two button
                                // handlers.
                                new MaterialDialog.Builder(this.activity).
                                        titleColor(colorTitle).
                                        backgroundColor(colorBackground).
                                        contentColor(colorContent).
                                        title(R.string.app_name).
                                        content(R.string.sonostube_do_add_favorite_playlist).
                                        autoDismiss(false).
                                        cancelable(false).
                                        positiveText(R.string.sonostube_Yes).
                                        onPositive((dialog, which) -> {
                                            new Thread(() -> {
                                                // Runs the lookup off the UI thread. A result is
                                                // accepted only as exactly two non-null strings, and
                                                // anything else, including null, gets the
                                                // private-playlist toast.
                                                String[] playlist = YouTube.getPlaylistInfo(playlistId);
                                                if (playlist == null || playlist.length != 2 || playlist[0] == null || playlist[1] == null)
                                                    this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_private_playlist_not_supported));
                                                else {
                                                    List<String> playlistInfo = new ArrayList<>();
                                                    playlistInfo.add(playlist[0]);
                                                    playlistInfo.add(playlist[1]);
                                                    // The two strings are kept as a two-element list
                                                    // under the playlist ID. The map is saved before
                                                    // updateFavoritePlaylists is called, so the refresh
                                                    // reads the stored state.
                                                    Utils.fPlaylists.put(playlistId, playlistInfo);
                                                    Utils.saveFavoritePlaylists(activity);
                                                    this.activity.updateFavoritePlaylists();
                                                    this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_added));
                                                }
                                            }).start();
                                            // The dialog closes at once, without waiting for the
                                            // lookup thread, whose result appears later as a
                                            // toast.
                                            dialog.dismiss();
                                        }).
                                        negativeText(R.string.sonostube_No).
                                        onNegative((dialog, which) -> dialog.dismiss()).
                                        positiveColorRes(R.color.blue).
                                        negativeColorRes(R.color.red).
                                        show();
                            }
                        });
                    }
            } else if (sharedUrl.contains("youtube.com/channel/")) {
                // Channel links are cut at "/", so a trailing path after the channel ID is
                // dropped.
                String[] channelArgs = Utils.getInfoFromUrl(sharedUrl, "youtube.com/channel/", "/");
                if (channelArgs.length > 0)
                    if (activity.isStoragePermissionGranted()) {
                        final String channelId = channelArgs[0];
                        this.activity.runOnUiThread(() -> {
                            if (Utils.stSubscriptions.containsKey(channelId)) this.activity.showToast(R.string.sonostube_already_existed);
                            else {
                                int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                new MaterialDialog.Builder(this.activity).
                                        titleColor(colorTitle).
                                        backgroundColor(colorBackground).
                                        contentColor(colorContent).
                                        title(R.string.app_name).
                                        content(R.string.sonostube_do_subscribe).
                                        autoDismiss(false).
                                        cancelable(false).
                                        positiveText(R.string.sonostube_Yes).
                                        onPositive((dialog, which) -> {
                                            new Thread(() -> {
                                                // Channel info follows the same two-string rule as
                                                // playlists. An accepted channel is stored in
                                                // stSubscriptions, saved, and then the subscriptions
                                                // view is refreshed.
                                                String[] channel = YouTube.getChannelInformation(channelId);
                                                if (channel == null || channel.length != 2 || channel[0] == null || channel[1] == null)
                                                    this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_channel_not_supported));
                                                else {
                                                    List<String> channelInfo = new ArrayList<>();
                                                    channelInfo.add(channel[0]);
                                                    channelInfo.add(channel[1]);
                                                    Utils.stSubscriptions.put(channelId, channelInfo);
                                                    Utils.saveSonosTubeSubscriptions(activity);
                                                    this.activity.updateSonosTubeSubscriptions();
                                                    this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_subscribed));
                                                }
                                            }).start();
                                            dialog.dismiss();
                                        }).
                                        negativeText(R.string.sonostube_No).
                                        onNegative((dialog, which) -> dialog.dismiss()).
                                        positiveColorRes(R.color.blue).
                                        negativeColorRes(R.color.red).
                                        show();
                            }
                        });
                    }
            } else if (sharedUrl.contains("youtube.com/user/")) {
                // Legacy user links carry a user name rather than a channel ID, so the name is
                // first resolved through YouTube.getChannelId on a further thread. A null ID ends
                // the branch with no dialog.
                String[] userArgs = Utils.getInfoFromUrl(sharedUrl, "youtube.com/user/", "/");
                if (userArgs.length > 0) new Thread(() -> {
                    String channelId = YouTube.getChannelId(userArgs[0]);
                    if (channelId != null)
                        if (activity.isStoragePermissionGranted()) this.activity.runOnUiThread(() -> {
                            // From here on the flow matches the channel branch, keyed by the
                            // resolved channel ID.
                            if (Utils.stSubscriptions.containsKey(channelId)) this.activity.showToast(R.string.sonostube_already_existed);
                            else {
                                int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                new MaterialDialog.Builder(this.activity).
                                        titleColor(colorTitle).
                                        backgroundColor(colorBackground).
                                        contentColor(colorContent).
                                        title(R.string.app_name).
                                        content(R.string.sonostube_do_subscribe).
                                        autoDismiss(false).
                                        cancelable(false).
                                        positiveText(R.string.sonostube_Yes).
                                        onPositive((dialog, which) -> {
                                            new Thread(() -> {
                                                String[] channel = YouTube.getChannelInformation(channelId);
                                                if (channel == null || channel.length != 2 || channel[0] == null || channel[1] == null)
                                                   this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_channel_not_supported));
                                                else {
                                                    List<String> channelInfo = new ArrayList<>();
                                                    channelInfo.add(channel[0]);
                                                    channelInfo.add(channel[1]);
                                                    Utils.stSubscriptions.put(channelId, channelInfo);
                                                    Utils.saveSonosTubeSubscriptions(activity);
                                                    this.activity.updateSonosTubeSubscriptions();
                                                    this.activity.runOnUiThread(() -> this.activity.showToast(R.string.sonostube_subscribed));
                                                }
                                            }).start();
                                            dialog.dismiss();
                                        }).
                                        negativeText(R.string.sonostube_No).
                                        onNegative((dialog, which) -> dialog.dismiss()).
                                        positiveColorRes(R.color.blue).
                                        negativeColorRes(R.color.red).
                                        show();
                            }
                        });
                }).start();
            }
        }).start();
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. Any exception ends the copy without
     * being reported, so a partly written file can remain. The finally block closes both streams,
     * including the input when the output could not be opened.
     */
    void copyInputStreamToFile(InputStream inputStream, File file) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            int read;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) > 0) outputStream.write(bytes, 0, read);
        } catch (Exception ignore) {}
        finally {
            try {
                if (outputStream != null) outputStream.close();
                inputStream.close();
            } catch (IOException ignore) {}
        }
    }

    String getStorageMediaTitle(Uri uri) {
        String title;
        // Reads the display name from the first row of the provider's query. A null cursor, an
        // empty cursor or a failed read falls through to the fixed "Storage Media" title.
        Cursor cursor = this.activity.getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // If the provider has no display-name column the index is -1, getString
                    // throws, and the catch leads to the fallback title.
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    title = cursor.getString(columnIndex);
                    return title;
                }
            } catch (Exception ignore) {
            } finally {
                cursor.close();
            }
        }
        title = "Storage Media";
        return title;
    }

    long getStorageMediaDuration(Uri uri) {
        long duration = 0;
        // The retriever is released in finally whether or not reading the metadata succeeded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this.activity, uri);
            // A missing duration makes extractMetadata return null and parseLong throw, so media
            // whose length cannot be read reports 0.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ignore) {}
        finally {
            try {
                retriever.release();
            } catch (Exception ignore) {}
        }
        return duration;
    }

    String getStorageMediaMimeType(Uri uri) {
        // ContentResolver returns null when the provider does not know the type, and that null is
        // passed straight back.
        return this.activity.getContentResolver().getType(uri);
    }

    /**
     * Blocks on Glide's future, so it has to be called from a worker thread. Any Throwable,
     * including Glide's refusal to block the main thread, yields null.
     */
    Bitmap getStorageMediaThumbnail(Uri uri) {
        Bitmap bitmap = null;
        try {
            // Glide's frame option is in microseconds, so this asks for the video frame eight
            // seconds in.
            RequestOptions options = new RequestOptions().frame(8000000);
            bitmap = Glide.with(this.activity).asBitmap().load(uri).apply(options).thumbnail(0.1f).submit().get();
        } catch (Throwable ignore) {}
        return bitmap;
    }

    private void openSharedYouTubeMedia(YouTubeMedia media) {
        // Decides on the UI thread whether the shared video may play. It first requires at least
        // one Sonos controller, then lets activated users play directly. Without the device and
        // month identifiers it offers unlocking. Otherwise it runs the trial rules below.
        this.activity.runOnUiThread(() -> {
            // With no Sonos controllers known there is nothing to play on, so only a close-only
            // notice is shown and the media is discarded.
            if (Utils.allControllers.isEmpty()) {
                int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(this.activity).
                        titleColor(colorTitle).
                        backgroundColor(colorBackground).
                        contentColor(colorContent).
                        title(R.string.app_name).
                        content(R.string.sonostube_no_sonos).
                        autoDismiss(false).
                        cancelable(false).
                        negativeText(R.string.sonostube_close).
                        onNegative((dialog, which) -> dialog.dismiss()).
                        negativeColorRes(R.color.red).
                        show();
            } else if (Utils.activated) {
                // Related history is cleared before playback starts, on this path and on every
                // other path that plays.
                Program.clearRelatedHistory();
                this.activity.playerUtility.playYouTubeMedia(media);
            } else if (Utils.uniDevId == null || Utils.curYearMonth == null || Utils.preYearMonth == null) {
                int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(this.activity).
                        titleColor(colorTitle).
                        backgroundColor(colorBackground).
                        contentColor(colorContent).
                        title(R.string.app_name).
                        content(R.string.sonostube_unlock_service).
                        negativeText(R.string.sonostube_cancel).
                        positiveText(R.string.sonostube_OK).
                        autoDismiss(false).
                        cancelable(false).
                        onNegative((dialog, which) -> dialog.dismiss()).
                        onPositive((dialog, which) -> {
                            this.activity.selectInfo();
                            dialog.dismiss();
                        }).
                        positiveColorRes(R.color.blue).
                        negativeColorRes(R.color.red).
                        show();
            }
            else {
                // Free trial: the first use records the start date, which expires after two days
                if (Utils.limitDate == null) {
                    // The Locale.US formatter keeps the month, the AM/PM marker and the digits the
                    // same on every device, so the stored text reads the same however the phone is
                    // set up.
                    SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                    Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                    String dateString = df.format(Utils.limitDate);
                    // The start time is written to Firebase under LimitDate, then the current
                    // year-month, then the device ID. This is why the null check above needs both
                    // identifiers.
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(dateString);
                    // Also stored locally; apply() writes in the background and does not wait for
                    // the result.
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(this.activity.getString(R.string.key_limit_date), dateString);
                    editor.apply();
                    int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(this.activity).
                            titleColor(colorTitle).
                            backgroundColor(colorBackground).
                            contentColor(colorContent).
                            title(R.string.app_name).
                            content(R.string.sonostube_free_trial).
                            positiveText(R.string.sonostube_OK).
                            autoDismiss(false).
                            cancelable(false).
                            onPositive((dialog, which) -> {
                                Program.clearRelatedHistory();
                                this.activity.playerUtility.playYouTubeMedia(media);
                                dialog.dismiss();
                            }).
                            positiveColorRes(R.color.blue).
                            show();
                }
                else if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                    // On expiry a fixed marker text replaces the stored start both in Firebase and
                    // in preferences, and the video is not played. OK opens selectInfo.
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(this.activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                    editor.apply();
                    int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(this.activity).
                            titleColor(colorTitle).
                            backgroundColor(colorBackground).
                            contentColor(colorContent).
                            title(R.string.app_name).
                            content(R.string.sonostube_free_trial_over).
                            negativeText(R.string.sonostube_cancel).
                            positiveText(R.string.sonostube_OK).
                            autoDismiss(false).
                            cancelable(false).
                            onNegative((dialog, which) -> dialog.dismiss()).
                            onPositive((dialog, which) -> {
                                this.activity.selectInfo();
                                dialog.dismiss();
                            }).
                            positiveColorRes(R.color.blue).
                            negativeColorRes(R.color.red).
                            show();
                }
                else {
                    // Still inside the trial window, so the video plays without any dialog.
                    Program.clearRelatedHistory();
                    this.activity.playerUtility.playYouTubeMedia(media);
                }
            }
        });
    }

    private void fetchSonosTubePlaylistVideos() {
        // Returns at once if a SonosTube fetch is running. The flag is set on the calling thread
        // before the worker starts, so overlapping calls from scrolling and the footer do not both
        // fetch.
        if (this.fetchingSTList) return;
        this.fetchingSTList = true;
        // A load point of -1 means the playlist has been read to its end. The flag is cleared
        // again before returning, since no worker thread will run to clear it.
        if (Utils.detailLoadPoint == -1) {
            if (!this.fetchedAllSTListVideos) {
                this.fetchedAllSTListVideos = true;
                this.activity.showToast(R.string.sonostube_no_more_videos);
            }
            this.fetchingSTList = false;
            return;
        }
        this.fetchedAllSTListVideos = false;
        // Only the first page, with load point 0, shows the full-list spinner; later pages rely on
        // the footer.
        if (Utils.detailLoadPoint == 0) this.showDetailLoading(true);
        List<YouTubeMedia> neededChanged = new ArrayList<>();
        new Thread(() -> {
            // Reads the next batch of video IDs for the current playlist. detailLoadPoint is
            // checked again after the call, so a -1 set in the meantime turns the footer off.
            List<String> videoIds = Program.getSonosTubePlaylistVideos(Utils.detailPlaylistName, Utils.detailLoadPoint, true);
            if (videoIds == null || (Utils.detailLoadPoint == -1)) this.activity.runOnUiThread(() -> this.mWrapper.setLoadMoreEnabled(false));
            if (videoIds != null && videoIds.size() > 0) {
                // One details request covers the whole batch and asks for snippet, contentDetails
                // and statistics together, so no second request per video is needed.
                JSONObject detailJson = YouTube.getVideoDetails(videoIds.toArray(), "snippet,contentDetails,statistics");
                if (detailJson != null) {
                    try {
                        JSONArray itemsArray = detailJson.getJSONArray("items");
                        for (int i = 0; i < itemsArray.length(); i++) {
                            JSONObject mediaObject = itemsArray.getJSONObject(i);
                            String mediaId = null;
                            if (mediaObject.has("id")) mediaId = mediaObject.getString("id");
                            if (mediaId == null) continue;
                            // The ID is recorded as seen before any filter below runs. A video
                            // later dropped as live, region-blocked or zero-length is therefore
                            // still treated as a duplicate on later pages.
                            if (Utils.detailVideoIdList.contains(mediaId)) continue;
                            Utils.detailVideoIdList.add(mediaId);
                            String mediaTitle = null;
                            String mediaDescription = null;
                            String mediaPublishedAt = null;
                            String mediaLiveBroadcastContent = null;
                            String mediaThumbDefault = null;
                            String mediaThumbHigh = null;
                            String mediaDuration = null;
                            String mediaCategoryId = null;
                            String mediaChannelTitle = null;
                            String mediaDefinition = null;
                            String mediaViews = null;
                            String mediaLikes = null;
                            String mediaDislikes = null;
                            if (mediaObject.has("snippet")) {
                                JSONObject partObject = mediaObject.getJSONObject("snippet");
                                if (partObject.has("liveBroadcastContent")) mediaLiveBroadcastContent = partObject.getString("liveBroadcastContent");
                                // Any liveBroadcastContent other than "none", such as a live or
                                // upcoming stream, is skipped.
                                if (mediaLiveBroadcastContent != null && !mediaLiveBroadcastContent.equals("none")) continue;
                                if (partObject.has("title")) mediaTitle = StringEscapeUtils.unescapeXml(partObject.getString("title"));
                                if (mediaTitle == null) continue;
                                if (partObject.has("description")) mediaDescription = partObject.getString("description");
                                if (partObject.has("categoryId")) mediaCategoryId = partObject.getString("categoryId");
                                if (partObject.has("channelTitle")) mediaChannelTitle = partObject.getString("channelTitle");
                                if (partObject.has("publishedAt")) mediaPublishedAt = partObject.getString("publishedAt");
                                // The small thumbnail is taken from the medium size. The large one
                                // prefers maxres, then standard, then high, checking only the
                                // first size present. A maxres entry without a URL therefore
                                // leaves the large thumbnail null rather than falling back to
                                // standard.
                                if (partObject.has("thumbnails")) {
                                    JSONObject thumbnailObject = partObject.getJSONObject("thumbnails");
                                    if (thumbnailObject.has("medium")) {
                                        JSONObject smallObject = thumbnailObject.getJSONObject("medium");
                                        if (smallObject.has("url")) mediaThumbDefault = smallObject.getString("url");
                                    }
                                    if (thumbnailObject.has("maxres")) {
                                        JSONObject maxresObject = thumbnailObject.getJSONObject("maxres");
                                        if (maxresObject.has("url")) mediaThumbHigh = maxresObject.getString("url");
                                    }
                                    else if (thumbnailObject.has("standard")) {
                                        JSONObject standardObject = thumbnailObject.getJSONObject("standard");
                                        if (standardObject.has("url")) mediaThumbHigh = standardObject.getString("url");
                                    }
                                    else if (thumbnailObject.has("high")) {
                                        JSONObject largeObject = thumbnailObject.getJSONObject("high");
                                        if (largeObject.has("url")) mediaThumbHigh = largeObject.getString("url");
                                    }
                                }
                                // A missing small thumbnail is built from the video ID, and a
                                // missing large one reuses the small one, so both end up set.
                                if (mediaThumbDefault == null) mediaThumbDefault = YouTube.getVideoThumbnail(mediaId);
                                if (mediaThumbHigh == null) mediaThumbHigh = mediaThumbDefault;
                            }
                            else continue;
                            if (mediaObject.has("contentDetails")) {
                                JSONObject partObject = mediaObject.getJSONObject("contentDetails");
                                if (partObject.has("regionRestriction")) {
                                    JSONObject regionRestrictionObject = partObject.getJSONObject("regionRestriction");
                                    if (regionRestrictionObject.has("blocked")) {
                                        boolean isBlocked = false;
                                        JSONArray blockedArray = regionRestrictionObject.getJSONArray("blocked");
                                        // Example: with blocked ["DE","FR"] and Utils.ipRegionCode
                                        // "de", the case-insensitive match skips the video.
                                        for (int j = 0; j < blockedArray.length(); j++)
                                            if (blockedArray.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                isBlocked = true;
                                                break;
                                            }
                                        if (isBlocked) continue;
                                    }
                                }
                                if (partObject.has("duration")) {
                                    mediaDuration = partObject.getString("duration");
                                    // A zero-length ISO 8601 duration (PT0S) is skipped; other
                                    // durations are converted by Utils.convertDuration for
                                    // display.
                                    if (mediaDuration.equalsIgnoreCase("PT0S")) continue;
                                    mediaDuration = Utils.convertDuration(mediaDuration);
                                }
                                if (partObject.has("definition")) mediaDefinition = partObject.getString("definition");
                            }
                            else continue;
                            if (mediaObject.has("statistics")) {
                                JSONObject partObject = mediaObject.getJSONObject("statistics");
                                // Statistics are optional, so a video without view, like or
                                // dislike counts keeps those fields null.
                                if (partObject.has("viewCount")) mediaViews = Utils.converCount(partObject.getString("viewCount"));
                                if (partObject.has("likeCount")) mediaLikes = Utils.converCount(partObject.getString("likeCount"));
                                if (partObject.has("dislikeCount")) mediaDislikes = Utils.converCount(partObject.getString("dislikeCount"));
                            }
                            YouTubeMedia media = new YouTubeMedia(
                                    mediaId,
                                    "youtube#video",
                                    mediaTitle, mediaDuration,
                                    mediaCategoryId,
                                    mediaChannelTitle,
                                    mediaDescription,
                                    mediaDefinition,
                                    mediaViews,
                                    mediaPublishedAt,
                                    mediaThumbDefault,
                                    mediaThumbHigh,
                                    mediaLikes,
                                    mediaDislikes);
                            neededChanged.add(media);
                        }
                        List<YouTubeMedia> updatedChanged = new ArrayList<>();
                        // Videos whose contentDetails lacked a duration are dropped, so every row
                        // added has a duration.
                        for (YouTubeMedia media : neededChanged) if (media.duration != null) updatedChanged.add(media);
                        // A JSONException anywhere in the loop abandons the whole batch, including
                        // videos already built, although their IDs stay in detailVideoIdList.
                        this.addDetailList(updatedChanged);
                    } catch (JSONException ignore) {}
                }
            }
            // These three steps run after every completed fetch, including a null ID list or a
            // swallowed JSON error. The spinner is hidden and the flag cleared before loadAgain,
            // so loadAgain is able to start the next fetch.
            this.showDetailLoading(false);
            this.fetchingSTList = false;
            this.loadAgain();
        }).start();
    }

    private void fetchYouTubePlaylistVideos() {
        // Same guard as the SonosTube fetch, with a separate flag, so one fetch of each kind can
        // run at the same time.
        if (this.fetchingYTList) return;
        this.fetchingYTList = true;
        // A null token means the last page was already read, so the end toast is shown once and
        // the flag is cleared.
        if (Utils.detailPageToken == null) {
            if (!this.fetchedAllYTListVideos) {
                this.fetchedAllYTListVideos = true;
                this.activity.showToast(R.string.sonostube_no_more_videos);
            }
            this.fetchingYTList = false;
            return;
        }
        this.fetchedAllYTListVideos = false;
        Map<String, YouTubeMedia> neededChanged = new HashMap<>();
        List<String> videoIds = new ArrayList<>();
        // An empty token marks the first page, the only one that shows the full-list spinner.
        if (Utils.detailPageToken.equals("")) this.showDetailLoading(true);
        new Thread(() -> {
            // Requests the playlist page for the current token. A null response skips straight to
            // the cleanup steps, leaving the token unchanged so a later call retries the same
            // page.
            JSONObject playlistJson = YouTube.listYouTubePlaylistVideos(Utils.detailPlaylistId, Utils.detailPageToken);
            if (playlistJson != null) {
                try {
                    // The token is advanced before the items are parsed. A missing nextPageToken
                    // sets it to null and disables the footer, so this page is the last.
                    if (playlistJson.has("nextPageToken")) Utils.detailPageToken = playlistJson.getString("nextPageToken");
                    else {
                        Utils.detailPageToken = null;
                        this.activity.runOnUiThread(() -> {
                            this.mWrapper.setLoadMoreEnabled(false);
                        });
                    }
                    JSONArray itemsArray = playlistJson.getJSONArray("items");
                    // An empty page also ends paging, even if the response carried a next token.
                    if (itemsArray.length() == 0) {
                        Utils.detailPageToken = null;
                        this.activity.runOnUiThread(() -> {
                            this.mWrapper.setLoadMoreEnabled(false);
                        });
                    }
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject mediaObject = itemsArray.getJSONObject(i);
                        if (mediaObject.has("snippet")) {
                            JSONObject partObject = mediaObject.getJSONObject("snippet");
                            String mediaLiveBroadcastContent = null;
                            if (partObject.has("liveBroadcastContent")) mediaLiveBroadcastContent = partObject.getString("liveBroadcastContent");
                            if (mediaLiveBroadcastContent != null && !mediaLiveBroadcastContent.equals("none")) continue;
                            String mediaId = null;
                            if (partObject.has("resourceId")) {
                                JSONObject resourceIdObject = partObject.getJSONObject("resourceId");
                                if (resourceIdObject.has("videoId")) mediaId = resourceIdObject.getString("videoId");
                            }
                            if (mediaId == null) continue;
                            // As in the SonosTube fetch, an ID is marked as seen before the
                            // details request decides whether the video is kept.
                            if (!Utils.detailVideoIdList.contains(mediaId)) Utils.detailVideoIdList.add(mediaId);
                            else continue;
                            String mediaTitle = null;
                            String mediaDescription = null;
                            String mediaPublishedAt = null;
                            String mediaThumbDefault = null;
                            String mediaThumbHigh = null;
                            String mediaChannelTitle = null;
                            if (partObject.has("title")) mediaTitle = StringEscapeUtils.unescapeXml(partObject.getString("title"));
                            if (mediaTitle == null) continue;
                            if (partObject.has("description")) mediaDescription = partObject.getString("description");
                            if (partObject.has("channelTitle")) mediaChannelTitle = partObject.getString("channelTitle");
                            if (partObject.has("publishedAt")) mediaPublishedAt = partObject.getString("publishedAt");
                            if (partObject.has("thumbnails")) {
                                JSONObject thumbnailObject = partObject.getJSONObject("thumbnails");
                                if (thumbnailObject.has("medium")) {
                                    JSONObject smallObject = thumbnailObject.getJSONObject("medium");
                                    if (smallObject.has("url")) mediaThumbDefault = smallObject.getString("url");
                                }
                                if (thumbnailObject.has("maxres")) {
                                    JSONObject maxresObject = thumbnailObject.getJSONObject("maxres");
                                    if (maxresObject.has("url")) mediaThumbHigh = maxresObject.getString("url");
                                }
                                else if (thumbnailObject.has("standard")) {
                                    JSONObject standardObject = thumbnailObject.getJSONObject("standard");
                                    if (standardObject.has("url")) mediaThumbHigh = standardObject.getString("url");
                                }
                                else if (thumbnailObject.has("high")) {
                                    JSONObject largeObject = thumbnailObject.getJSONObject("high");
                                    if (largeObject.has("url")) mediaThumbHigh = largeObject.getString("url");
                                }
                            }
                            if (mediaThumbDefault == null) mediaThumbDefault = YouTube.getVideoThumbnail(mediaId);
                            if (mediaThumbHigh == null) mediaThumbHigh = mediaThumbDefault;
                            // IDs are collected in playlist order. The map holds the partly built
                            // media, whose duration, definition and counts are filled in from the
                            // details response.
                            videoIds.add(mediaId);
                            YouTubeMedia media = new YouTubeMedia(
                                    mediaId,
                                    "youtube#video",
                                    mediaTitle,
                                    mediaChannelTitle,
                                    mediaDescription,
                                    mediaPublishedAt,
                                    mediaThumbDefault,
                                    mediaThumbHigh);
                            neededChanged.put(mediaId, media);
                        }
                    }
                    if (videoIds.size() > 0) {
                        // One details request covers the whole page and asks only for
                        // contentDetails and statistics, since the snippet data came from the
                        // playlist page.
                        JSONObject detailJson = YouTube.getVideoDetails(videoIds.toArray(), "contentDetails,statistics");
                        if (detailJson != null) {
                            JSONArray detailItemsArray = detailJson.getJSONArray("items");
                            for (int i = 0; i < detailItemsArray.length(); i++) {
                                JSONObject mediaObject = detailItemsArray.getJSONObject(i);
                                String mediaId = null;
                                if (mediaObject.has("id")) mediaId = mediaObject.getString("id");
                                if (mediaId == null) continue;
                                String mediaDuration = null;
                                String mediaDefinition = null;
                                String mediaViews = null;
                                String mediaLikes = null;
                                String mediaDislikes = null;
                                if (mediaObject.has("contentDetails")) {
                                    JSONObject partObject = mediaObject.getJSONObject("contentDetails");
                                    if (partObject.has("regionRestriction")) {
                                        JSONObject regionRestrictionObject = partObject.getJSONObject("regionRestriction");
                                        if (regionRestrictionObject.has("blocked")) {
                                            boolean isBlocked = false;
                                            JSONArray blockedArray = regionRestrictionObject.getJSONArray("blocked");
                                            for (int j = 0; j < blockedArray.length(); j++)
                                                if (blockedArray.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                    isBlocked = true;
                                                    break;
                                                }
                                            // Blocked and zero-length videos are skipped before
                                            // their map entry is updated, so their duration stays
                                            // null and they are dropped below. The same happens to
                                            // items without contentDetails.
                                            if (isBlocked) continue;
                                        }
                                    }
                                    if (partObject.has("duration")) {
                                        mediaDuration = partObject.getString("duration");
                                        if (mediaDuration.equals("PT0S")) continue;
                                        mediaDuration = Utils.convertDuration(mediaDuration);
                                    }
                                    if (partObject.has("definition")) mediaDefinition = partObject.getString("definition");
                                }
                                if (mediaObject.has("statistics")) {
                                    JSONObject partObject = mediaObject.getJSONObject("statistics");
                                    if (partObject.has("viewCount")) mediaViews = Utils.converCount(partObject.getString("viewCount"));
                                    if (partObject.has("likeCount")) mediaLikes = Utils.converCount(partObject.getString("likeCount"));
                                    if (partObject.has("dislikeCount")) mediaDislikes = Utils.converCount(partObject.getString("dislikeCount"));
                                }
                                // Details for an ID that is not in this page's map are ignored.
                                YouTubeMedia media = neededChanged.get(mediaId);
                                if (media != null) {
                                    media.duration = mediaDuration;
                                    media.quality = mediaDefinition;
                                    media.views = mediaViews;
                                    media.likes = mediaLikes;
                                    media.dislikes = mediaDislikes;
                                }
                            }
                        }
                    }
                    // The result is rebuilt by walking videoIds, so playlist order is kept.
                    // Example: for a page of A, B and C where B is region-blocked, A and C are
                    // added in that order.
                    List<YouTubeMedia> updatedChanged = new ArrayList<>();
                    for (String mediaId: videoIds) {
                        if (neededChanged.containsKey(mediaId)) {
                            YouTubeMedia media = neededChanged.get(mediaId);
                            if (media != null && media.duration != null) updatedChanged.add(media);
                        }
                    }
                    // A JSONException before this point abandons the page, but the token may
                    // already have advanced, so that page is not fetched again.
                    this.addDetailList(updatedChanged);
                } catch (JSONException ignore) {}
            }
            this.showDetailLoading(false);
            this.fetchingYTList = false;
            this.loadAgain();
        }).start();
    }

    private void addDetailList(List<YouTubeMedia> neededChanged) {
        // The append and refresh run together on the UI thread, so the adapter never sees
        // detailList change between them. A null list is ignored, while an empty one still
        // triggers a refresh.
        this.activity.runOnUiThread(() -> {
            if (neededChanged != null) {
                Utils.detailList.addAll(neededChanged);
                this.detailAdapter.updateData();
            }
        });
    }

    private void updatePlayerNotification() {
        NotificationManager notificationManager = (NotificationManager)this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under a fixed ID replaces the notification already shown with that ID rather
        // than adding another. Nothing is posted before Utils.playerNotification exists.
        if (notificationManager != null && Utils.playerNotification != null) notificationManager.notify(252, Utils.playerNotification);
    }

}
