/*
 * Shows the videos of one SonosTube playlist, lets the user delete and reorder them, and can start
 * playing the whole list. The playlist is stored in Utils.stPlaylists as a list of media ids under
 * playlistName, and videoList holds the matching videos. A drag swaps the same indices in both
 * lists, a delete removes the video and its id, and each change is saved with
 * Utils.saveSonosTubePlaylists. playAll first loads the list into the shared detail state. Then,
 * depending on controllers, activation and trial state, it plays, shows a notice, or asks the user
 * to unlock.
 */
package frontier.sonostube.Media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SonosTubePlaylistFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class SonosTubePlaylistVideoAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private MainActivity activity;
    private final MediaBuilder mediaBuilder;
    /**
     * Starts empty and is filled by addItemList; its order must follow the id list in
     * Utils.stPlaylists for moves to stay in step.
     */
    private List<YouTubeMedia> videoList;
    /**
     * Key into Utils.stPlaylists; while it is null or not a key there, deletes and moves change
     * nothing.
     */
    private String playlistName;
    private SonosTubePlaylistFragment fragment;

    public SonosTubePlaylistVideoAdapter(MainActivity activity, SonosTubePlaylistFragment fragment, String playlistName) {
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
        videoList = new ArrayList<>();
        this.playlistName = playlistName;
        this.fragment = fragment;
    }

    /**
     * Runs a full redraw on the UI thread, so dialog callbacks can call it.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    // Follows a rename of the playlist, so edits reach it under its new name.
    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * Empties the rows without redrawing; a caught ArrayIndexOutOfBoundsException is printed, not
     * thrown.
     */
    public void clear() {
        try {
            videoList.clear();
        }
        catch (ArrayIndexOutOfBoundsException ioobEx) {
            ioobEx.printStackTrace();
        }
    }

    /**
     * Appends to the current rows, and a null list is ignored; call clear first to replace them.
     */
    public void addItemList(List<YouTubeMedia> videoList) {
        if (videoList != null)
            this.videoList.addAll(videoList);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * One row type only; onCreateViewHolder always makes a video row.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        // A position past the end of the list leaves the holder untouched.
        if (position >= videoList.size())
            return;
        // SonosTube mode passes the whole list and the playlist name, so the row builder has the
        // playlist context.
        mediaBuilder.buildVideo((VideoHolder) holder, videoList.get(position), position, Utils.ListMode.SonosTube, videoList, null, playlistName, fragment);
        RelativeLayout rlSelect = ((VideoHolder) holder).rlSelect;
        ImageButton ibDelete = ((VideoHolder) holder).ibDelete;
        ImageButton ibQueue = ((VideoHolder) holder).ibQueue;
        ImageButton ibAddToList = ((VideoHolder) holder).ibAddToList;
        ImageView ivMove = ((VideoHolder) holder).ivMove;
        // Edit mode disables the row tap, hides the queue and add-to-list buttons and shows the
        // drag handle and delete button; normal mode is the reverse.
        if (Utils.bInEdit) {
            rlSelect.setEnabled(false);
            ibQueue.setVisibility(View.GONE);
            ibAddToList.setVisibility(View.GONE);
            ivMove.setVisibility(View.VISIBLE);
            ibDelete.setVisibility(View.VISIBLE);
        } else {
            rlSelect.setEnabled(true);
            ibQueue.setVisibility(View.VISIBLE);
            ibAddToList.setVisibility(View.VISIBLE);
            ivMove.setVisibility(View.GONE);
            ibDelete.setVisibility(View.GONE);
        }
        ibDelete.setOnClickListener(v -> {
            // Read when tapped: a drag moves rows without binding them again.
            int at = holder.getAdapterPosition();
            // Title and background follow dark mode; content text is grey 155 in dark mode and
            // grey 100 in light mode.
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int selectedColor = Utils.darkMode ? 155 : 100;
            int contentColor = Color.rgb(selectedColor, selectedColor, selectedColor);
            // Back presses and outside taps can't close the dialog, and each button dismisses it
            // itself.
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(videoList.get(at).title)
                    .content(activity.getString(R.string.sonostube_delete) + '?')
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonostube_OK)
                    .onPositive((dialog, which) -> {
                        // The delete happens only while the playlist is still stored under the
                        // current name; otherwise OK just closes the dialog.
                        if (playlistName != null && Utils.stPlaylists.containsKey(playlistName)) {
                            YouTubeMedia removedMedia = videoList.remove(at);
                            List<String> mediaIdList = Utils.stPlaylists.get(playlistName);
                            if (mediaIdList != null) {
                                // The id is removed by value, so with duplicate ids the first
                                // equal one is taken out.
                                mediaIdList.remove(removedMedia.mediaId);
                                // Writes the list back under the same name, then saves all
                                // playlists, redraws and shows a toast.
                                Utils.stPlaylists.put(playlistName, mediaIdList);
                                Utils.saveSonosTubePlaylists(activity);
                                updateData();
                                activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
                            }
                        }
                        dialog.dismiss();
                    })
                    .negativeText(R.string.sonostube_cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Returns for a move onto itself or when either index is out of range; e.g. with 3 rows, a
        // move from 1 to 3 does nothing.
        if (fromPosition == toPosition || videoList.size() <= fromPosition || videoList.size() <= toPosition)
            return;
        // Moves apply only while the playlist is stored under playlistName and has an id list.
        if (playlistName != null && Utils.stPlaylists.containsKey(playlistName)) {
            List<String> mediaIdList = Utils.stPlaylists.get(playlistName);
            if (mediaIdList == null)
                return;
            // Swaps the same two indices in both lists so they stay aligned: rows [A, B, C] with
            // ids [a, b, c] moved from 0 to 1 become [B, A, C] and [b, a, c]. The new order is
            // saved at once, then notifyItemMoved shows the move.
            Collections.swap(videoList, fromPosition, toPosition);
            Collections.swap(mediaIdList, fromPosition, toPosition);
            Utils.stPlaylists.put(playlistName, mediaIdList);
            Utils.saveSonosTubePlaylists(activity);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemDismiss(final int position) {
        // Checks the range and the stored id list before asking; if either check fails, no dialog
        // appears.
        if (videoList.size() > position && playlistName != null && Utils.stPlaylists.containsKey(playlistName)) {
            List<String> mediaIdList = Utils.stPlaylists.get(playlistName);
            if (mediaIdList == null)
                return;
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int selectedColor = Utils.darkMode ? 155 : 100;
            int contentColor = Color.rgb(selectedColor, selectedColor, selectedColor);
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(videoList.get(position).title)
                    .content(activity.getString(R.string.sonostube_delete) + '?')
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonostube_OK)
                    .onPositive((dialog, which) -> {
                        // Removes the row at the swiped position and its id by value, then saves
                        // and redraws.
                        String removedMediaId = videoList.remove(position).mediaId;
                        mediaIdList.remove(removedMediaId);
                        Utils.stPlaylists.put(playlistName, mediaIdList);
                        Utils.saveSonosTubePlaylists(activity);
                        updateData();
                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
                        dialog.dismiss();
                    })
                    .negativeText(R.string.sonostube_cancel)
                    .onNegative((dialog, which) -> {
                        // Cancel keeps the data but redraws all rows.
                        updateData();
                        dialog.dismiss();
                    })
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        }
    }

    /**
     * Plays the playlist starting from its first video; an empty list only shows a toast.
     */
    public void playAll() {
        if (videoList.isEmpty()) {
            activity.showToast(R.string.sonostube_no_videos);
        } else {
            YouTubeMedia item = videoList.get(0);
            // Keeps the mode that was in effect before switching to SonosTube. After the switch,
            // selListMode == currentMode holds only if the mode already was SonosTube. E.g. coming
            // from Related the test fails, and the first video is always started from the
            // beginning.
            Utils.ListMode currentMode = Utils.selListMode;
            Utils.selListMode = Utils.ListMode.SonosTube;
            // The activity's detail list and the detail load point, id list and playlist name are
            // set from this playlist before any check below, so they change even when nothing
            // plays.
            activity.clearAddDetailList(videoList);
            Utils.detailLoadPoint = Utils.stLoadPoint;
            Utils.detailVideoIdList.clear();
            Utils.detailVideoIdList.addAll(Utils.stVideoIdList);
            Utils.detailPlaylistName = playlistName;
            // With no controllers, only a notice is shown, and its dialog has just a Close button.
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
            }
            else if (Utils.activated) {
                // If the first video is already current in this same mode, the player is toggled;
                // otherwise related history is cleared and the video starts from position 0.
                if (Utils.selListMode == currentMode && Utils.curYTVideo != null && item.mediaId.equals(Utils.curYTVideo.mediaId))
                    activity.playerUtility.toggle();
                else {
                    item.position = 0;
                    Program.clearRelatedHistory();
                    activity.playerUtility.playYouTubeMedia(item);
                }
            }
            else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                // With no limit date yet, the current time becomes the limit date. It is saved to
                // the database under LimitDate, the current year-month and the device id, and also
                // to shared preferences. The OK button of the free-trial notice then starts
                // playback as in the activated case.
                if (Utils.limitDate == null) {
                    // Pattern: day, month without padding, four-digit year, and 12-hour time with
                    // AM/PM; Locale.US keeps the AM/PM text in English.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                    Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                    String dateStr = sdf.format(Utils.limitDate);
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(dateStr);
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_limit_date), dateStr);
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
                            .onPositive((dialog, which) -> {
                                if (Utils.selListMode == currentMode && Utils.curYTVideo != null && item.mediaId.equals(Utils.curYTVideo.mediaId))
                                    activity.playerUtility.toggle();
                                else {
                                    item.position = 0;
                                    Program.clearRelatedHistory();
                                    activity.playerUtility.playYouTubeMedia(item);
                                }
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .show();
                } else {
                    // Counts whole days from the limit date to now with Utils.daysBetween; more
                    // than 2 ends playback here, so 3 shows the trial-over dialog and 2 still
                    // plays.
                    long daysBetween = Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault()));
                    if (daysBetween > 2L) {
                        // Writes the fixed date string to the database entry and to shared
                        // preferences in place of the recorded date.
                        FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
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
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .onPositive((dialog, which) -> {
                                    // OK sets Utils.toInfo and closes the hosting fragment;
                                    // dismissAllowingStateLoss does not fail if the fragment's
                                    // state was already saved.
                                    Utils.toInfo = true;
                                    dialog.dismiss();
                                    fragment.dismissAllowingStateLoss();
                                })
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                    else {
                        // Within the limit, it plays or toggles the same way as in the activated
                        // case.
                        if (Utils.selListMode == currentMode && Utils.curYTVideo != null && item.mediaId.equals(Utils.curYTVideo.mediaId))
                            activity.playerUtility.toggle();
                        else {
                            item.position = 0;
                            Program.clearRelatedHistory();
                            activity.playerUtility.playYouTubeMedia(item);
                        }
                    }
                }
            }
            else {
                // With no activation and no trial data, asks the user to unlock, with the same OK
                // handling as the trial-over dialog.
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
