/*
 * Carries out one step, chosen by the action byte, of subscribing to a channel, adding a favorite
 * playlist, or checking a video, for a YoutubeWebFragment whose pendingTitle holds the id being
 * handled. Actions 1, 2 and 7 call YoutubeApi and post a follow-up through the activity's
 * runOnUiThread, either another PlaylistTask with action 3 to 6 or a BackgroundTask2 carrying a
 * status. Actions 3 to 6 show toasts, and action 0 ends the refresh indicator. Action 8 and any
 * unlisted value open a confirmation dialog unless the item is already stored.
 */
package unnamed;

import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistTask implements Runnable {

    /**
     * Selects the branch in run; values outside 0 to 8 fall through to the subscription dialog.
     */
    public final byte action;
    public final YoutubeWebFragment owner;

    public PlaylistTask(YoutubeWebFragment owner, byte action){
        this.action = action;
        this.owner = owner;
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public final void run() {
        switch (action){
            case 0:
                // Clears the refreshing state of the fragment's swipe-to-refresh view.
                owner.swipeRefresh.setRefreshing(false);
                break;
            case 1:
                // The result counts only as a two-element array with both entries non-null; those
                // two strings are stored as a list under pendingTitle.
                String[] info = YoutubeApi.getChannelInfo(owner.pendingTitle);
                if (info != null && info.length == 2 && info[0] != null && info[1] != null) {
                    ArrayList<String> item = new ArrayList<>();
                    item.add(info[0]);
                    item.add(info[1]);
                    DialogState.subscriptions.put(owner.pendingTitle, item);
                    // The entry is stored and reloaded before the toast is posted, so the
                    // subscribed toast follows the saved state.
                    DialogState.reloadSubscriptions(owner.activity);
                    owner.activity.runOnUiThread(new PlaylistTask(owner, (byte) 3));
                } else {
                    owner.activity.runOnUiThread(new PlaylistTask(owner, (byte) 4));
                }
                break;
            case 2:
                // Same shape as action 1 for playlists: an accepted result goes into
                // DialogState.favorites, then refreshRemote runs and action 5 is posted; any other
                // result posts action 6.
                String[] results = YoutubeApi.getPlaylistInfo(owner.pendingTitle);
                if (results != null && results.length == 2 && results[0] != null && results[1] != null) {
                    ArrayList<String> item1 = new ArrayList<>();
                    item1.add(results[0]);
                    item1.add(results[1]);
                    DialogState.favorites.put(owner.pendingTitle, item1);
                    DialogState.refreshRemote(owner.activity);
                    owner.activity.runOnUiThread(new PlaylistTask(owner, (byte) 5));
                } else {
                    owner.activity.runOnUiThread(new PlaylistTask(owner, (byte) 6));
                }
                break;
            case 3:
                owner.activity.showResourceToast(R.string.sonostube_subscribed);
                break;
            case 4:
                owner.activity.showToast(R.string.sonostube_channel_not_supported);
                break;
            case 5:
                owner.activity.showResourceToast(R.string.sonostube_added);
                break;
            case 6:
                owner.activity.showResourceToast(R.string.sonostube_private_playlist_not_supported);
                break;
            case 7:
                // 0 = playable, 1 = live, 2 = not found, 3 = blocked in the region, null = error
                Integer status;
                String playlistResult = owner.pendingTitle;

                // pendingTitle is sent as the only id in the request; a null response gives status
                // null and an empty items array gives 2.
                JSONObject response = YoutubeApi.videoDetails("snippet,contentDetails", Collections.singletonList(playlistResult).toArray());
                if (response == null) {
                    status = null;
                } else {
                    Integer temp = null;
                    try {
                        JSONArray items = response.getJSONArray("items");
                        if (items.length() == 0) {
                            temp = 2;
                        } else {
                            itemLoop:
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item2 = items.getJSONObject(i);
                                if (item2.has("snippet")) {
                                    JSONObject tmp3 = item2.getJSONObject("snippet");
                                    if (tmp3.has("liveBroadcastContent") && !tmp3.getString("liveBroadcastContent").equals("none")) {
                                        temp = 1;
                                        break;
                                    }
                                }
                                if (item2.has("contentDetails")) {
                                    JSONObject tmp4 = item2.getJSONObject("contentDetails");
                                    if (tmp4.has("regionRestriction")) {
                                        JSONObject restriction = tmp4.getJSONObject("regionRestriction");
                                        if (restriction.has("blocked")) {
                                            JSONArray array = restriction.getJSONArray("blocked");
                                            for (int j = 0; j < array.length(); j++) {
                                                if (array.getString(j).equalsIgnoreCase(AppSettings.regionCode)) {
                                                    temp = 3;
                                                    break itemLoop;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Still null only when no item matched, so the video counts as
                            // playable.
                            if (temp == null) {
                                temp = 0;
                            }
                        }
                    } catch (JSONException e) {
                        temp = null;
                    }
                    status = temp;
                }

                // The status, possibly null, goes to the UI thread with code 28 for
                // BackgroundTask2.
                owner.activity.runOnUiThread(new BackgroundTask2(owner, status, (byte) 28));
                break;
            case 8:
                // Checked before the dialog, so a playlist that is already saved only gets a
                // toast.
                if (DialogState.favorites.containsKey(owner.pendingTitle)) {
                    owner.activity.showResourceToast(R.string.sonostube_already_existed);
                } else {
                    MaterialDialogBuilder i = new MaterialDialogBuilder(owner.activity);

                    i.setTitleFromAppName();
                    i.setContent(R.string.sonostube_do_add_favorite_playlist);
                    // Cancelling and automatic dismissal are switched off, leaving the choice to
                    // DialogClickListener with code 0; the OK label sits on the negative button
                    // and cancel on the positive one.
                    i.cancelable = false;
                    i.cancelableOnTouchOutside = false;
                    i.autoDismiss = false;
                    i.setNegativeText(R.string.sonostube_OK);
                    i.onClickCallback = new DialogClickListener(owner, (byte) 0);
                    i.setPositiveText(R.string.sonostube_cancel);
                    i.onDismissListener = new DialogDismissListener((byte) 3);
                    i.showDialog();
                }
                break;
            // Any action other than 0 to 8 checks subscriptions and opens the subscribe dialog
            // with listener code 1 and dismiss code 4.
            default:
                if (DialogState.subscriptions.containsKey(owner.pendingTitle)) {
                    owner.activity.showResourceToast(R.string.sonostube_already_existed);
                } else {
                    MaterialDialogBuilder i = new MaterialDialogBuilder(owner.activity);

                    i.setTitleFromAppName();
                    i.setContent(R.string.sonostube_do_subscribe);
                    i.cancelable = false;
                    i.cancelableOnTouchOutside = false;
                    i.autoDismiss = false;
                    i.setNegativeText(R.string.sonostube_OK);
                    i.onClickCallback = new DialogClickListener(owner, (byte) 1);
                    i.setPositiveText(R.string.sonostube_cancel);
                    i.onDismissListener = new DialogDismissListener((byte) 4);
                    i.showDialog();
                }
        }
    }
}
