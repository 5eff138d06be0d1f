/*
 * Runs one activity-bound job chosen by taskType: loading favorites, syncing playlists, showing
 * one of two prompt dialogs, saving favorites, publishing room volume or refreshing the playback
 * notifier. Some jobs hand follow-up work to the UI thread through runOnUiThread, and others call
 * activity methods directly. Saving favorites holds the DialogState.class lock while it serializes
 * and writes. It then schedules a delayed refresh whether or not the write succeeded.
 */
package unnamed;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run. Values 0 to 5 have their own cases, and any other value falls to
     * the notifier refresh.
     */
    public final byte taskType;
    public final MainActivity activity;

    public BackgroundTask(MainActivity activity, byte taskType) {
        this.taskType = taskType;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                // Loads favorites only until a load succeeds. A false result leaves the flag
                // false, so a later task 0 tries again.
                if (!DialogState.favoritesLoaded) {
                    DialogState.favoritesLoaded = DialogState.loadFavorites(activity);
                }
                if (activity.webFragment != null)
                    activity.runOnUiThread(new ActivityTask(activity, (byte) 8));
                break;
            case 1:
                // A null session skips the whole sync, with no toast and no UI task.
                TaggedHolder sp = DialogState.createSyncSession(activity);
                if (sp != null) {
                    ArrayList<String> keys = new ArrayList<>();
                    boolean notify = false;
                    // Each playlist file is synced in turn. A result of 2 reloads that playlist
                    // and marks a toast, while 4 adds the key to a list handled by a single
                    // UI-thread task.
                    for (final String syncKey : DialogState.PLAYLIST_FILE_NAMES) {
                        final int syncResult = sp.syncPlaylist(syncKey, true);
                        String message = StringBuilders.concat("LibrarySync ", syncKey, ": ")
                                .append(StringFormat2.syncResultName(syncResult)).toString();
                        ConcurrentHashMap entries = LogRegistry.entries;
                        Logger3.d(message);
                        if (syncResult == 2) {
                            DialogState.reloadAfterSync(activity, syncKey);
                            notify = true;
                        } else if (syncResult == 4) {
                            keys.add(syncKey);
                        }
                    }
                    // Only one toast is shown, however many playlists were reloaded.
                    if (notify) {
                        activity.showResourceToast(R.string.sonostube_dropbox_pulled);
                    }
                    if (!keys.isEmpty()) {
                        activity.runOnUiThread(new ListActivityTask(activity, keys, (byte) 1));
                    }
                }
                break;
            case 2: {
                PromptDialog dialog = new PromptDialog(activity);
                dialog.prepare();
                dialog.message = activity.getString(R.string.sonostube_dropbox_sync_confirm);
                dialog.cancelable = false;
                dialog.cancelOnTouchOutside = false;
                dialog.autoDismiss = false;
                dialog.setPositiveText(R.string.sonostube_Yes);
                dialog.positiveListener = new MainActivityActions(activity, (byte) 11);
                dialog.setNegativeText(R.string.sonostube_No);
                dialog.negativeListener = new MainActivityActions(activity, (byte) 12);
                dialog.show();
                break;
            }
            case 3:
                synchronized (DialogState.class) {
                    if (DialogState.favoritePlaylists != null) {
                        // retried when the playlists change while they are written
                        int attempt = 1;
                        // A RuntimeException on every try sleeps 40 ms each time and moves attempt
                        // from 1 to 2, 3 and 4, ending the loop after three writes. Success, a
                        // JSON or IO error, or an interrupted sleep reaches the break after one
                        // pass.
                        while (attempt <= 3) {
                            try {
                                JSONArray array = new JSONArray();
                                for (String playlistId : (LinkedList<String>) DialogState.favoritePlaylists.keyOrder) {
                                    JSONObject object = new JSONObject();
                                    List values = (List) DialogState.favoritePlaylists.get(playlistId);
                                    // Entries whose value is not a two-element list of title and
                                    // image URL are left out of the file.
                                    if (values != null && values.size() == 2) {
                                        object.put("playlist_id", playlistId);
                                        object.put("title", values.get(0));
                                        object.put("image_url", values.get(1));
                                        array.put(object);
                                    }
                                }
                                DialogState.writeFile(new File(activity.getFilesDir(), "FavPlaylists"), array.toString());
                            } catch (JSONException | IOException e) {
                                Logger3.d("Storage_saveFavoritePlaylistsToInternal: " + e);
                            } catch (RuntimeException e) {
                                String message = "Storage_saveFavoritePlaylistsToInternal: the library changed while it was written, try "
                                        + attempt;
                                ConcurrentHashMap entries = LogRegistry.entries;
                                Logger3.d(message);
                                try {
                                    Thread.sleep(40L);
                                    attempt++;
                                    continue;
                                } catch (InterruptedException interrupted) {
                                }
                            }
                            break;
                        }
                    }
                }
                // Runs after the lock is released, even when favoritePlaylists is null.
                DialogState.scheduleDelayedRefresh(activity);
                break;
            case 4: {
                PromptDialog dialog = new PromptDialog(activity);
                dialog.prepare();
                dialog.message = String.format(activity.getString(R.string.sonostube_update), UpdateChecker.latestVersion);
                dialog.setPositiveText(R.string.sonostube_update_app);
                dialog.setNegativeText(R.string.sonostube_cancel);
                dialog.cancelable = false;
                dialog.cancelOnTouchOutside = false;
                dialog.autoDismiss = false;
                dialog.positiveListener = new MainActivityActions(activity, (byte) 13);
                dialog.negativeListener = new DialogDismissListener((byte) 0);
                dialog.show();
                break;
            }
            case 5:
                activity.publishRoomVolume();
                break;
            default:
                if (activity.isPlayerFullSize()) {
                    activity.playbackNotifier.refresh(true);
                }
        }
    }
}
