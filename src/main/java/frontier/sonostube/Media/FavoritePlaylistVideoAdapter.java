/*
 * Backs a RecyclerView list of the YouTube videos in one favorite playlist, and starts playing
 * that list on demand. Callers fill the list with clear and addItemList, then call updateData so
 * the view refreshes on the UI thread. Each row is inflated from video_item and filled by
 * MediaBuilder, which also gets the whole list, the playlist id and the fragment. playAll copies
 * the list and paging state into shared Utils fields, then picks a path based on whether Sonos
 * controllers exist, whether the service is activated, and a trial date kept in shared preferences
 * and in Firebase.
 */
package frontier.sonostube.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.FavoritePlaylistFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FavoritePlaylistVideoAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private MainActivity activity;
    /**
     * A single builder is created per adapter and reused for every row.
     */
    private final MediaBuilder mediaBuilder;
    /**
     * Starts empty, grows only through addItemList and empties through clear; the same list object
     * is handed to buildVideo and clearAddDetailList.
     */
    private List<YouTubeMedia> videoList;
    private String playlistId;
    private FavoritePlaylistFragment fragment;

    public FavoritePlaylistVideoAdapter(MainActivity activity, FavoritePlaylistFragment fragment, String playlistId) {
        this.activity = activity;
        this.mediaBuilder = new MediaBuilder(activity);
        this.videoList = new ArrayList<>();
        this.playlistId = playlistId;
        this.fragment = fragment;
    }

    /**
     * notifyDataSetChanged must run on the main thread; posting it through runOnUiThread lets this
     * be called from any thread.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Clearing does not notify the view, so call updateData afterwards; until then the
     * RecyclerView may ask to bind positions that no longer exist.
     */
    public void clear() {
        try {
            videoList.clear();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored and duplicates are appended as they are; nothing is notified here
     * either.
     */
    public void addItemList(List<YouTubeMedia> itemList) {
        if (itemList != null) {
            videoList.addAll(itemList);
        }
    }

    /**
     * Every row reports the same type, so all rows share one holder kind.
     */
    @Override
    public int getItemViewType(int position) { return -1; }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself;
        // onBindViewHolder's cast depends on this always returning a VideoHolder.
        return new VideoHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_item, viewGroup, false));

    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        // Skips stale positions left over when the list was cleared or shrunk before the view was
        // notified.
        if (position >= videoList.size()) return;

        // Passes the full list and playlist id along with the single item, so the row builder
        // works with the list's context rather than one video alone.
        mediaBuilder.buildVideo((VideoHolder)holder, videoList.get(position), position, Utils.ListMode.YouTube, videoList,
                playlistId, null, fragment);
    }

    /**
     * Drag callbacks do nothing here, so the list order never changes from this adapter.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

    }

    /**
     * Swipe callbacks likewise leave videoList untouched.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Playback always starts from the first video in the list; an empty list only shows a toast.
     */
    public void playAll() {
        if (this.videoList.isEmpty()) {
            activity.showToast(R.string.sonostube_no_videos);
        } else {
            final YouTubeMedia media = this.videoList.get(0);
            // The old mode is saved before being overwritten so the later checks can tell whether
            // YouTube mode was already active. Only then, with the current video equal to the
            // first item, does playback toggle instead of restarting.
            final Utils.ListMode selListMode = Utils.selListMode;
            Utils.selListMode = Utils.ListMode.YouTube;
            activity.clearAddDetailList(this.videoList);
            // The detail page state takes the YouTube paging token and id list, and the old detail
            // ids are replaced rather than appended to.
            Utils.detailPageToken = Utils.ytPageToken;
            Utils.detailVideoIdList.clear();
            Utils.detailVideoIdList.addAll(Utils.ytVideoIdList);
            Utils.detailPlaylistId = playlistId;
            // Without any Sonos controller, only an informational dialog is shown and nothing
            // plays.
            if (Utils.allControllers.isEmpty()) {
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonostube_no_sonos)
                        .negativeText(R.string.sonostube_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            } else if (Utils.activated) {
                // Example: if mode was already YouTube and curYTVideo has the same mediaId as item
                // 0, toggle is called; otherwise item 0 is reset to position 0, related history is
                // cleared, and it is played.
                if (Utils.selListMode == selListMode && Utils.curYTVideo != null && media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    this.activity.playerUtility.toggle();
                } else {
                    media.position = 0;
                    Program.clearRelatedHistory();
                    this.activity.playerUtility.playYouTubeMedia(media);
                }
            } else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                if (Utils.limitDate == null) { // first_initial
                    // The pattern gives a two-digit day, a month without padding, a 12-hour clock
                    // and an AM/PM marker, in US locale so the marker is always in English.
                    SimpleDateFormat format = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                    Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                    final String strLimitDate = format.format(Utils.limitDate);
                    // The start time is written under LimitDate, then the current year-month, then
                    // the device id, and also stored locally under key_limit_date.
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth)
                            .child(Utils.uniDevId).setValue(strLimitDate);
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(this.activity.getString(R.string.key_limit_date), strLimitDate);
                    editor.apply();

                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(this.activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonostube_free_trial)
                            .positiveText(R.string.sonostube_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                // The video starts only after the user accepts the trial dialog,
                                // using the same toggle-or-play rule as the activated path.
                                if (Utils.selListMode == selListMode && Utils.curYTVideo != null && media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                                    this.activity.playerUtility.toggle();
                                } else {
                                    media.position = 0;
                                    Program.clearRelatedHistory();
                                    this.activity.playerUtility.playYouTubeMedia(media);
                                }
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .show();
                } else if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                    // trial period is over: store a placeholder date that marks it as used up
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth)
                            .child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                    // The same marker goes into shared preferences so the local copy matches the
                    // Firebase value.
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(this.activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                    editor.apply();
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonostube_free_trial_over)
                            .negativeText(R.string.sonostube_cancel)
                            .positiveText(R.string.sonostube_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .onPositive((dialog, which) -> {
                                // The flag is set before the fragment closes, so whatever reacts
                                // to that dismissal can see it.
                                Utils.toInfo = true;
                                dialog.dismiss();
                                fragment.dismissAllowingStateLoss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                } else {
                    // Trial still running: more than 2 days must pass before it expires, so a gap
                    // of exactly 2 days still plays here.
                    if (Utils.selListMode == selListMode && Utils.curYTVideo != null && media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                        this.activity.playerUtility.toggle();
                    } else {
                        media.position = 0;
                        Program.clearRelatedHistory();
                        this.activity.playerUtility.playYouTubeMedia(media);
                    }
                }
            } else {
                // This dialog is reached when the device id or either year-month value is missing.
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonostube_unlock_service)
                        .negativeText(R.string.sonostube_cancel)
                        .positiveText(R.string.sonostube_OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            // Accepting sets the same flag and closes the fragment, just as in the
                            // expired-trial dialog.
                            Utils.toInfo = true;
                            dialog.dismiss();
                            fragment.dismissAllowingStateLoss();
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            }
        }
    }
}
