/*
 * Shows the videos of one YouTube playlist in a RecyclerView and can start playing the playlist
 * from its first video. Rows are VideoHolders filled by a MediaBuilder in the YouTube list mode,
 * which also receives the whole list and the playlist id. clear and addItemList change the list
 * without notifying the view, and updateData redraws it on the UI thread. playAll copies the list
 * and paging state into the shared Utils detail fields, then passes through checks for known
 * controllers, activation and a free trial before playback starts.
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
import frontier.sonostube.Fragment.YouTubePlaylistFragment;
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

public class YouTubePlaylistVideoAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private MainActivity activity;
    private final MediaBuilder mediaBuilder;
    private List<YouTubeMedia> videoList;
    /**
     * The playlist this adapter shows; it is handed to MediaBuilder on each bind and copied into
     * Utils.detailPlaylistId by playAll.
     */
    private String playlistId;
    private YouTubePlaylistFragment fragment;

    public YouTubePlaylistVideoAdapter(MainActivity activity, YouTubePlaylistFragment fragment, String playlistId) {
        super();
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
        videoList = new ArrayList<YouTubeMedia>();
        this.playlistId = playlistId;
        this.fragment = fragment;
    }

    /**
     * The redraw happens on the UI thread, so this may be called from a loader thread.
     */
    public void updateData() {
        activity.runOnUiThread(()->notifyDataSetChanged());
    }

    public void clear() {
        try {
            videoList.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the current list; null is ignored and nothing is redrawn until updateData is
     * called.
     */
    public void addItemList(List<YouTubeMedia> videoItems) {
        if ( videoItems != null) {
            videoList.addAll(videoItems);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new VideoHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (position >= videoList.size())
            return;
        // Passes the full list and the playlist id along with the row's item, so the builder has
        // the whole playlist and its id and not only the tapped entry.
        mediaBuilder.buildVideo((VideoHolder) holder,videoList.get(position),position,
                Utils.ListMode.YouTube, videoList, playlistId, null, fragment);
    }

    public void playAll() {
        // With no videos, only a toast is shown and no shared state changes.
        if (videoList.isEmpty()) {
            activity.showToast(R.string.sonostube_no_videos);
        }
        else {
            YouTubeMedia videoItem = videoList.get(0);
            // Remembers the mode in force before switching to YouTube. The later checks compare
            // against it, so toggling only happens when the YouTube list was already active.
            Utils.ListMode savedListMode = Utils.selListMode;
            Utils.selListMode = Utils.ListMode.YouTube;

            // The detail list, page token, id list and playlist id are replaced before any of the
            // checks below, so they hold this playlist even when a dialog stops playback.
            activity.clearAddDetailList(videoList);
            Utils.detailPageToken = Utils.ytPageToken;
            Utils.detailVideoIdList.clear();
            Utils.detailVideoIdList.addAll(Utils.ytVideoIdList);
            Utils.detailPlaylistId = playlistId;

            // When Utils.allControllers is empty, a close-only dialog is shown and nothing plays.
            if (Utils.allControllers.isEmpty()) {
                // Dark mode draws white titles on black with light grey content, and light mode
                // draws black on white with darker grey; every dialog here uses the same scheme.
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                // autoDismiss(false) leaves closing to the button handlers, and cancelable(false)
                // blocks back-press and outside taps, so the user must press a button.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonostube_no_sonos)
                        .negativeText(R.string.sonostube_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which)->dialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            }
            else if (Utils.activated) {
                // Because savedListMode was captured before the switch, the mode test passes only
                // if YouTube mode was already active. For example, coming from Related with the
                // same video playing, Related differs from YouTube, so the video restarts instead
                // of toggling.
                if ((Utils.selListMode == savedListMode) && (Utils.curYTVideo != null) &&
                        videoItem.mediaId.equals(Utils.curYTVideo.mediaId))
                    activity.playerUtility.toggle();
                else {
                    // Playback starts from the first entry, marked with position 0, after the
                    // related-video history is cleared.
                    videoItem.position = 0;
                    Program.clearRelatedHistory();
                    activity.playerUtility.playYouTubeMedia(videoItem);
                }
            }
            else {
                // The device id and both year-month values must be known before the trial check.
                // The device id and current year-month also serve as keys of the Firebase path
                // written below.
                if ((Utils.uniDevId == null) || (Utils.curYearMonth == null) || (Utils.preYearMonth == null)) {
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
                            .onNegative((dialog, which)->dialog.dismiss())
                            .onPositive((dialog, which)->{
                                // Raises Utils.toInfo and closes the playlist fragment; nothing
                                // plays.
                                Utils.toInfo = true;
                                dialog.dismiss();
                                fragment.dismissAllowingStateLoss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                }
                else {
                    // First play starts the free trial; it expires after two days
                    if (Utils.limitDate == null) {
                        // hh is a 12-hour field paired with the a AM/PM marker, and M gives the
                        // month without padding. Locale.US keeps the marker text and digits the
                        // same whatever the device locale.
                        SimpleDateFormat fmt = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                        Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                        String strLimitDate = fmt.format(Utils.limitDate);
                        // The trial start is stored in Firebase under
                        // LimitDate/<year-month>/<device id> and in shared preferences under
                        // key_limit_date, both as the formatted string.
                        FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth)
                                .child(Utils.uniDevId).setValue(strLimitDate);
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_limit_date), strLimitDate);
                        editor.apply();

                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_free_trial)
                                .positiveText(R.string.sonostube_OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which)->{
                                    // Playback waits for OK. The same toggle-or-play choice as the
                                    // activated branch runs inside the handler, before the dialog
                                    // is dismissed.
                                    if ((Utils.selListMode == savedListMode) && (Utils.curYTVideo != null) &&
                                            videoItem.mediaId.equals(Utils.curYTVideo.mediaId))
                                        activity.playerUtility.toggle();
                                    else {
                                        videoItem.position = 0;
                                        Program.clearRelatedHistory();
                                        activity.playerUtility.playYouTubeMedia(videoItem);
                                    }
                                    dialog.dismiss();
                                })
                                .positiveColorRes(R.color.blue)
                                .show();
                    }
                    else {
                        // Only a result above 2 ends the trial: a result of 2 still plays, while 3
                        // shows the trial-over dialog.
                        if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                            // The stored trial date in both Firebase and preferences is
                            // overwritten with the fixed string "01-1-1900 00:00:00 AM".
                            FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth)
                                    .child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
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
                                    .onNegative((dialog, which)->dialog.dismiss())
                                    .onPositive((dialog, which)->{
                                        // Same outcome as the unlock dialog's OK: raise
                                        // Utils.toInfo and close the fragment without playing.
                                        Utils.toInfo = true;
                                        dialog.dismiss();
                                        fragment.dismissAllowingStateLoss();
                                    })
                                    .positiveColorRes(R.color.blue)
                                    .negativeColorRes(R.color.red)
                                    .show();
                        }
                        else {
                            // Within the trial, the same toggle-or-play choice as the activated
                            // branch runs, without a dialog.
                            if ((Utils.selListMode == savedListMode) && (Utils.curYTVideo != null) &&
                                    videoItem.mediaId.equals(Utils.curYTVideo.mediaId))
                                activity.playerUtility.toggle();
                            else {
                                videoItem.position = 0;
                                Program.clearRelatedHistory();
                                activity.playerUtility.playYouTubeMedia(videoItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Swipe-to-dismiss and drag-to-move are no-ops, so rows cannot be removed or reordered here.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    /**
     * Every row shares one view type, so one holder kind is reused.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }
}
