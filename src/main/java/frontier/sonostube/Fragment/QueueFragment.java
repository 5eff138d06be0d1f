/*
 * Shows a dialog of queue actions for one YouTubeMedia item: play now, play next, add to the end,
 * or replace the queue. Each action changes the shared list Utils.detailList and the shared
 * current, previous and next pointers held in Utils, then refreshes the list through
 * helperUtility. Which buttons appear depends on whether the player is open and whether queue list
 * mode is selected. Play now and replace stop local or cast playback, stop the current controller
 * on a worker thread, then return to the UI thread to rebuild the list and start playback. Each
 * handler dismisses the dialog when it finishes.
 */
package frontier.sonostube.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.ShuffleArray;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class QueueFragment extends BaseDialogFragment {

    /**
     * The item that every button acts on. It is null after the framework recreates the fragment
     * through the no-argument constructor, so each handler then does nothing except dismiss.
     */
    private YouTubeMedia video;
    /**
     * The dialog that opened this one, or null. When it is non-null, the upgrade prompts set
     * Utils.toInfo and dismiss it instead of calling activity.selectInfo().
     */
    private BaseDialogFragment fragment;

    /**
     * Only this factory fills both fields, through the private constructor. A recreated instance
     * keeps them null.
     */
    public static QueueFragment newInstance(YouTubeMedia video, BaseDialogFragment fragment){
        return new QueueFragment(video, fragment);
    }

    /**
     * Fragments must keep a public no-argument constructor so the framework can recreate them. An
     * instance built this way has no video and no parent fragment.
     */
    public QueueFragment(){}

    private QueueFragment(YouTubeMedia video, BaseDialogFragment fragment){
        this.video = video;
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_queue, container, false);
        TextView tvQueueTitle = (TextView) rootView.findViewById(R.id.playback_queue_title);
        Button btPlayNowTitle = (Button) rootView.findViewById(R.id.play_now_title);
        Button btPlayNextTitle = (Button) rootView.findViewById(R.id.play_next_title);
        Button btAddEndQueueTitle = (Button) rootView.findViewById(R.id.add_end_queue_title);
        Button btReplaceQueueTitle = (Button) rootView.findViewById(R.id.replace_queue_title);
        View vPlayNextSeperator = rootView.findViewById(R.id.play_next_separator);
        View vAddEndQueue = rootView.findViewById(R.id.add_end_queue_separator);
        View vReplaceQueue = rootView.findViewById(R.id.replace_queue_separator);

        tvQueueTitle.setTypeface(Utils.boldPanton);
        btPlayNowTitle.setTypeface(Utils.regularPanton);
        btPlayNextTitle.setTypeface(Utils.regularPanton);
        btAddEndQueueTitle.setTypeface(Utils.regularPanton);
        btReplaceQueueTitle.setTypeface(Utils.regularPanton);

        // There are three layouts. With the player open in queue mode, all four actions show. With
        // the player open in another list mode, only play now and play next show. With the player
        // closed, only play now shows. Each button is hidden or shown together with its separator.
        if (Utils.isOpenedPlayer && Utils.selListMode == Utils.ListMode.Queue) {
            btPlayNextTitle.setVisibility(View.VISIBLE);
            vPlayNextSeperator.setVisibility(View.VISIBLE);
            btAddEndQueueTitle.setVisibility(View.VISIBLE);
            vAddEndQueue.setVisibility(View.VISIBLE);
            btReplaceQueueTitle.setVisibility(View.VISIBLE);
            vReplaceQueue.setVisibility(View.VISIBLE);
        } else if (Utils.isOpenedPlayer) {
            btPlayNextTitle.setVisibility(View.VISIBLE);
            vPlayNextSeperator.setVisibility(View.VISIBLE);
            btAddEndQueueTitle.setVisibility(View.GONE);
            vAddEndQueue.setVisibility(View.GONE);
            btReplaceQueueTitle.setVisibility(View.GONE);
            vReplaceQueue.setVisibility(View.GONE);
        } else {
            btPlayNextTitle.setVisibility(View.GONE);
            vPlayNextSeperator.setVisibility(View.GONE);
            btAddEndQueueTitle.setVisibility(View.GONE);
            vAddEndQueue.setVisibility(View.GONE);
            btReplaceQueueTitle.setVisibility(View.GONE);
            vReplaceQueue.setVisibility(View.GONE);
        }

        // Play now. It stops whatever is playing, then either places the video at index 0 of the
        // queue or replaces the list with it. Before playing, it checks whether any controller
        // exists and whether the app is activated or still inside its trial window.
        btPlayNowTitle.setOnClickListener((v) -> {
            if (video != null) {
                // Only in queue mode does a match with the current video count as already playing.
                // From other list modes, the same video can still be restarted.
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.curYTVideo != null
                        && video.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    activity.showToast(R.string.sonostube_already_playing);
                    dismiss();
                    return;
                }
                // Local playback and cast playback are exclusive here. When the mode is not local
                // and castUtility is null, nothing is stopped at this step.
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    activity.playerUtility.stop();
                }else if (activity.castUtility != null) {
                    activity.castUtility.stop();
                }
                // The controller is stopped on a new thread. All dialogs and list changes that
                // follow are posted back with runOnUiThread, because views and dialogs must be
                // touched on the UI thread.
                new Thread(() -> {
                    if (Utils.curUUID != null ) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.stop();
                        }
                    }
                    // This block runs after the controller stop returns, which can be after the
                    // dialog has already been dismissed at the end of the click handler.
                    activity.runOnUiThread(() -> {
                        // With no controllers known, playback is refused. A non-cancelable dialog
                        // with only a close button is shown instead.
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
                        }else if (Utils.activated){
                            // In queue mode the video is moved to the front and its real index is
                            // stored. For example, with the list [A, B, C], playing C removes it
                            // and inserts it at 0, giving [C, A, B] and position 0.
                            if (Utils.selListMode == Utils.ListMode.Queue){
                                video.position = addDetailVideo(0, video);
                            }else{
                                // Outside queue mode, the list becomes just this video and the
                                // mode switches to queue, so later queue actions see a one-item
                                // list.
                                video.position = 0;
                                clearAddDetailVideo(video);
                                Utils.selListMode = Utils.ListMode.Queue;
                            }
                            // The related history is cleared before each new play-now start in
                            // every branch, so playback begins from a fresh history.
                            Program.clearRelatedHistory();
                            activity.playerUtility.playYouTubeMedia(video);
                        }else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null){
                            // First use without activation starts the trial. The current time
                            // becomes Utils.limitDate and is recorded both remotely and in shared
                            // preferences under key_limit_date.
                            if (Utils.limitDate == null){
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                                Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                                String dateString = dateFormat.format(Utils.limitDate);
                                // The start time is stored under LimitDate, then the current
                                // year-month, then the device id. Both ids were checked for null
                                // in the branch condition.
                                FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth)
                                        .child(Utils.uniDevId).setValue(dateString);
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(activity.getString(R.string.key_limit_date), dateString);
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
                                            // During the first trial run, playback is deferred
                                            // until the user taps OK. The queue steps repeat those
                                            // of the activated branch.
                                            if (Utils.selListMode == Utils.ListMode.Queue){
                                                video.position = addDetailVideo(0, video);
                                            }else{
                                                video.position = 0;
                                                clearAddDetailVideo(video);
                                                Utils.selListMode = Utils.ListMode.Queue;
                                            }
                                            Program.clearRelatedHistory();
                                            activity.playerUtility.playYouTubeMedia(video);
                                            dialog.dismiss();
                                        })
                                        .positiveColorRes(R.color.blue)
                                        .show();
                            }else{
                                // This counts the days from the stored trial start to now, in the
                                // default time zone, using Utils.daysBetween.
                                long daysBetween = Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault()));
                                // A result of 3 or more days ends the trial. A fixed date string
                                // then replaces the stored value both remotely and locally, and
                                // the prompt offers to open the info screen instead of playing.
                                if (daysBetween > 2){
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
                                            .onNegative((dialog, which) -> dialog.dismiss())
                                            .onPositive((dialog, which) -> {
                                                // OK leads to the info screen. Without a parent
                                                // dialog, the activity opens it directly. Otherwise
                                                // Utils.toInfo is set before the parent dialog is
                                                // dismissed, with state loss allowed.
                                                if (fragment == null) {
                                                    activity.selectInfo();
                                                    dialog.dismiss();
                                                } else {
                                                    Utils.toInfo = true;
                                                    dialog.dismiss();
                                                    fragment.dismissAllowingStateLoss();
                                                }
                                            })
                                            .positiveColorRes(R.color.blue)
                                            .negativeColorRes(R.color.red)
                                            .show();
                                }else{
                                    // While still inside the trial window, the video plays at
                                    // once, with no prompt.
                                    if (Utils.selListMode == Utils.ListMode.Queue){
                                        video.position = addDetailVideo(0, video);
                                    }else{
                                        video.position = 0;
                                        clearAddDetailVideo(video);
                                        Utils.selListMode = Utils.ListMode.Queue;
                                    }
                                    Program.clearRelatedHistory();
                                    activity.playerUtility.playYouTubeMedia(video);
                                }
                            }
                        }else{
                            // This branch is reached when the app is not activated and the device
                            // id or a year-month value is missing. The unlock prompt is shown, and
                            // its OK button behaves like the one on the trial-over prompt.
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
                                        if (fragment == null) {
                                            activity.selectInfo();
                                            dialog.dismiss();
                                        } else {
                                            Utils.toInfo = true;
                                            dialog.dismiss();
                                            fragment.dismissAllowingStateLoss();
                                        }
                                    })
                                    .positiveColorRes(R.color.blue)
                                    .negativeColorRes(R.color.red)
                                    .show();
                        }
                    });
                }).start();
            }
            // Dismissal happens right away for every outcome, without waiting for the worker
            // thread or for any prompt that thread will show.
            dismiss();
        });
        // Play next. It needs a current video; without one, the dialog only closes.
        btPlayNextTitle.setOnClickListener((v) -> {
            if (video != null && Utils.curYTVideo != null) {
                if (video.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    activity.showToast(R.string.sonostube_already_playing);
                    dismiss();
                    return;
                }
                // In queue mode the video is inserted right after the current item. The current
                // index is looked up again by mediaId, because stored positions can be stale.
                if (Utils.selListMode == Utils.ListMode.Queue){
                    int listSize = Utils.detailList.size();
                    // When the current video is not found in the list, pos is -1 and is stored on
                    // curYTVideo. The list is then left unchanged and no toast appears.
                    int pos = Program.getIndexOfDetailList(Utils.curYTVideo.mediaId);
                    Utils.curYTVideo.position = pos;
                    if (listSize > 0 && pos >= 0) {
                        // addDetailVideo returns where the video actually landed, which can be one
                        // less than requested. Example: with [A, B, C, D], the current item B at
                        // index 1, and A added next, the call asks for 2, removes A, and inserts
                        // at 1, giving [B, A, C, D]. Then addedPos is 1 and the current index pos
                        // is 0.
                        int addedPos = addDetailVideo(pos + 1, video);
                        pos = addedPos - 1;
                        Utils.curYTVideo.position = pos;
                        // Play next turns off repeat-one, so that the inserted item can actually
                        // follow. The order mode and its button icon become keep-order.
                        if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                            keepOrder();
                        }
                        listSize = Utils.detailList.size();
                        switch (Utils.selPlayOrder) {
                            case KeepOrder: //Keep Order
                            case RepeatAll: //Repeat All
                                // The item before the current one is at addedPos - 2. When the
                                // current item is at index 0 (addedPos 1), previous wraps to the
                                // last item for both keep-order and repeat-all.
                                if (addedPos > 1){
                                    Utils.preYTVideo = Utils.detailList.get(addedPos - 2);
                                    Utils.preYTVideo.position = addedPos - 2;
                                }else{
                                    Utils.preYTVideo = Utils.detailList.get(listSize - 1);
                                    Utils.preYTVideo.position = listSize - 1;
                                }
                                break;
                            case Shuffle: //Shuffle
                                // The shuffle order is rebuilt for the new size before neighbours
                                // are asked for. A missing predecessor (-1) falls back to the
                                // current item itself.
                                ShuffleArray.updateArray(listSize);
                                int prev = ShuffleArray.getPrev(pos);
                                if (prev == -1){prev = pos;}
                                Utils.preYTVideo = Utils.detailList.get(prev);
                                Utils.preYTVideo.position = prev;
                                break;
                            default:
                                break;
                        }
                        // Next always points at the inserted video, whatever the play order, and
                        // its position is the index it landed on.
                        Utils.nextYTVideo = video;
                        Utils.nextYTVideo.position = addedPos;
                        activity.showPreButton(Utils.preYTVideo != null);
                        activity.showNextButton(Utils.nextYTVideo != null);
                        activity.showToast(R.string.sonostube_added);
                    }
                }else{
                    // Outside queue mode, the queue is rebuilt as [current, video] and the mode
                    // switches to queue.
                    Utils.curYTVideo.position = 0;
                    activity.clearAddDetailList(new ArrayList<>(Arrays.asList(Utils.curYTVideo, video)));
                    Utils.selListMode = Utils.ListMode.Queue;
                    if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                        keepOrder();
                    }
                    // In this two-item list, previous and next both point to the new video at
                    // index 1.
                    Utils.preYTVideo = video;
                    Utils.preYTVideo.position = 1;
                    Utils.nextYTVideo = video;
                    Utils.nextYTVideo.position = 1;
                    activity.showPreButton(true);
                    activity.showNextButton(true);
                    activity.showToast(R.string.sonostube_added);
                }
            }
            dismiss();
        });
        // Add to the end. Any earlier copy with the same mediaId is removed, the video is
        // appended, and the mode switches to queue. The previous and next pointers are then
        // recomputed around the current item.
        btAddEndQueueTitle.setOnClickListener((v) -> {
            if (video != null) {
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.curYTVideo != null
                        && video.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    activity.showToast(R.string.sonostube_already_playing);
                    dismiss();
                    return;
                }
                // This runs on the UI thread, so the runOnUiThread call inside addDetailVideo runs
                // immediately. listSize below therefore already includes the appended video.
                addDetailVideo(video);
                Utils.selListMode = Utils.ListMode.Queue;
                int listSize = Utils.detailList.size();
                if (listSize > 0 && Utils.curYTVideo != null) {
                    int pos = Program.getIndexOfDetailList(Utils.curYTVideo.mediaId);
                    Utils.curYTVideo.position = pos;
                    switch (Utils.selPlayOrder) {
                        case KeepOrder: //Keep Order
                        // Repeat-one shares the keep-order rules. Previous and next become null at
                        // the list ends instead of wrapping.
                        case RepeatOne:
                            if (pos > 0) {
                                Utils.preYTVideo = Utils.detailList.get(pos - 1);
                                Utils.preYTVideo.position = pos - 1;
                            }else{
                                Utils.preYTVideo = null;
                            }
                            if (pos < listSize - 1) {
                                Utils.nextYTVideo = Utils.detailList.get(pos + 1);
                                Utils.nextYTVideo.position = pos + 1;
                            }else{
                                Utils.nextYTVideo = null;
                            }
                            break;
                        // Repeat-all wraps at both ends. For example, with 4 items and the current
                        // item at index 3, next becomes index 0, and previous becomes index 2.
                        case RepeatAll: //Repeat All
                            if (pos > 0){
                                Utils.preYTVideo = Utils.detailList.get(pos - 1);
                                Utils.preYTVideo.position = pos - 1;
                            }else{
                                Utils.preYTVideo = Utils.detailList.get(listSize - 1);
                                Utils.preYTVideo.position = listSize - 1;
                            }
                            if (pos < listSize - 1) {
                                Utils.nextYTVideo = Utils.detailList.get(pos + 1);
                                Utils.nextYTVideo.position = pos + 1;
                            }else{
                                Utils.nextYTVideo = Utils.detailList.get(0);
                                Utils.nextYTVideo.position = 0;
                            }
                            break;
                        // Neighbours come from the rebuilt shuffle order. When there is no
                        // neighbour (-1), the pointer falls back to the current item.
                        case Shuffle: //Shuffle
                            ShuffleArray.updateArray(listSize);
                            int prev = ShuffleArray.getPrev(pos);
                            int next = ShuffleArray.getNext(pos);
                            if (prev == -1){prev = pos;}
                            if (next == -1){next = pos;}
                            Utils.preYTVideo = Utils.detailList.get(prev);
                            Utils.preYTVideo.position = prev;
                            Utils.nextYTVideo = Utils.detailList.get(next);
                            Utils.nextYTVideo.position = next;
                            break;
                        default:
                            break;
                    }
                    activity.showPreButton(Utils.preYTVideo != null);
                    activity.showNextButton(Utils.nextYTVideo != null);
                    activity.showToast(R.string.sonostube_added);
                }
            }
            dismiss();
        });
        // Replace queue. Playback is stopped the same way as in play now, then the list is
        // replaced by this video alone and playback starts. No activation or trial check is made
        // here.
        btReplaceQueueTitle.setOnClickListener((v) -> {
            if (video != null) {
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.curYTVideo != null
                        && video.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    activity.showToast(R.string.sonostube_already_playing);
                    dismiss();
                    return;
                }
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    activity.playerUtility.stop();
                }else if (activity.castUtility != null){
                    activity.castUtility.stop();
                }
                new Thread(() -> {
                    if (Utils.curUUID != null) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.stop();
                        }
                    }
                    activity.runOnUiThread(() -> {
                        // The video is given position 0 before the list is replaced, because it
                        // becomes the only item.
                        video.position = 0;
                        clearAddDetailVideo(video);
                        Utils.selListMode = Utils.ListMode.Queue;
                        Program.clearRelatedHistory();
                        activity.playerUtility.playYouTubeMedia(video);
                    });
                }).start();
            }
            dismiss();
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the dialog with commitAllowingStateLoss and puts it on the back stack. An
     * IllegalStateException from the transaction is swallowed, so the dialog is then simply not
     * shown.
     */
    @Override
    public void show(FragmentManager manager, String tag){
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag).addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Moves a video to the end of Utils.detailList and refreshes the list view. Only the first
     * entry with the same mediaId is removed, so the list keeps one copy.
     */
    private void addDetailVideo(YouTubeMedia newvideo){
        final YouTubeMedia video = newvideo;
        activity.runOnUiThread(() -> {
            if (video != null){
                // The loop walks a copy, so that removing from Utils.detailList does not break the
                // iteration.
                for (YouTubeMedia yt : new ArrayList<>(Utils.detailList)){
                    if (video.mediaId.equals(yt.mediaId)){
                        Utils.detailList.remove(yt);
                        break;
                    }
                }
                Utils.detailList.add(video);
                activity.helperUtility.clearUpdateDetailList();
            }
        });
    }

    /**
     * Inserts newvideo at position after removing its first duplicate, and returns the index it
     * ends up at. When the removed copy sat before position, every later index shifts down by one.
     * Example: with [A, B, C] and C inserted at 1, C is found at 2, which is not before 1, so it
     * goes in at 1, giving [A, C, B] and a return of 1. With null input, nothing changes and
     * position is returned.
     */
    private int addDetailVideo(int position, YouTubeMedia newvideo){
        int newPos = position;
        if (newvideo != null){
            int iPos = -1;
            int i = -1;
            for (YouTubeMedia yt : new ArrayList<>(Utils.detailList) ){
                i++;
                if (newvideo.mediaId.equals(yt.mediaId) ) {
                    iPos = i;
                    Utils.detailList.remove(yt);
                    break;
                }
            }
            // Example of the shift: with [A, B, C] and A inserted at 2, A is found at 0 and
            // removed, giving [B, C]. It is then added at 1, giving [B, A, C], and the method
            // returns 1.
            if (iPos >= 0 && iPos < newPos){
                Utils.detailList.add(newPos-1, newvideo);
                newPos -= 1;
            }else{
                Utils.detailList.add(newPos, newvideo);
            }
            activity.helperUtility.clearUpdateDetailList();
        }
        return newPos;
    }

    /**
     * Replaces the whole list with the single video and refreshes the list view. Null input leaves
     * the list untouched.
     */
    private void clearAddDetailVideo(YouTubeMedia newvideo){
        final YouTubeMedia video = newvideo;
        activity.runOnUiThread(() -> {
            if (video != null){
                Utils.detailList.clear();
                Utils.detailList.add(video);
                activity.helperUtility.clearUpdateDetailList();
            }
        });
    }

    /**
     * Switches the play order to keep-order and updates the order button icon to match.
     */
    private void keepOrder(){
        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        activity.ibOrder.setImageResource(R.mipmap.keep_order);
    }

}
