/*
 * Handles clicks for several screens through one View.OnClickListener, where the kind byte picks
 * the action and the three Object slots are cast to different types for each kind. Kind 0 adds the
 * adapter's selected local file or video id to a named playlist. Kind 1 creates a playlist from a
 * dialog's text field. Kind 2 toggles screen brightness, kind 3 toggles a zone's mute state, and
 * any other kind applies a device selection and closes its fragment. Playlist actions write
 * through the shared DialogState maps and storage, then post PlaylistAddTask or
 * PlaylistMessageTask runnables so feedback reaches the UI thread, while remote work starts on new
 * threads.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whoever creates a handler must pass objects that match its kind. A mismatch only shows up at
 * click time, as a ClassCastException from the casts in onClick.
 */
public final class ClickActionHandler implements View.OnClickListener {

    /**
     * Chooses the branch in onClick; any value other than 0 to 3 falls through to the default
     * branch.
     */
    public final byte kind;
    /**
     * Read differently per kind: kind 0 uses a FilterListAdapter and a playlist name (tertiary
     * unused); kind 1 a NewPlaylistDialog, EditText and View; kind 2 MainActivity, ImageButton and
     * BrightnessSeekBar; kind 3 SonosRoomAdapter, zone id and button; default SonosSelectFragment,
     * DeviceListAdapter and a list.
     */
    public final Object target;
    public final Object secondary;
    public final Object tertiary;

    public ClickActionHandler(Object target, Object secondary, Object tertiary, byte kind) {
        this.kind      = kind;
        this.target    = target;
        this.secondary = secondary;
        this.tertiary  = tertiary;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                FilterListAdapter filterListAdapter = (FilterListAdapter) this.target;
                String playlists       = (String) this.secondary;

                String videoId = filterListAdapter.videoId;
                MainActivity mainActivity = (MainActivity) filterListAdapter.activity;
                // A selected local file takes precedence over videoId. When both are null the
                // click does nothing.
                CacheEntry activeItem = (CacheEntry) filterListAdapter.selectedFile;
                if (activeItem != null) {
                    String sonosVideo = activeItem.uri;

                    // Scheduled half a second ahead before the duplicate check, so the follow-up
                    // task runs whether the file is a duplicate, is added, or fails the permission
                    // step below.
                    view.postDelayed(new PlaylistAddTask(filterListAdapter, (byte) 2), 500L);

                    // Duplicates are found by playlist name and file uri in the stored playlists.
                    // They are only reported with a toast and never added a second time.
                    if (DialogState.playlistStorage.containsLocalFile(playlists, sonosVideo)) {
                        mainActivity.showResourceToast(R.string.sonostube_already_existed);
                    }
                    else {
                        ContentResolver resolver = mainActivity.getContentResolver();

                        try {
                            Uri path = Uri.parse(sonosVideo);
                            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                            // Keeps read access to the local file after the app restarts
                            resolver.takePersistableUriPermission(path, flags);
                        } catch (RuntimeException e) {
                            // If the read grant throws, the file is not added. A non-cancelable
                            // dialog explains this, and its close button uses TaskDispatcher type
                            // 2, which only dismisses the dialog.
                            MaterialDialogBuilder dialogBuilder = new MaterialDialogBuilder(mainActivity);
                            dialogBuilder.setTitleFromAppName();
                            int theResource = R.string.sonostube_local_not_kept;
                            dialogBuilder.setContent(theResource);
                            int theResource2 = R.string.sonostube_close;
                            dialogBuilder.setPositiveText(theResource2);
                            dialogBuilder.cancelable = false;
                            dialogBuilder.onPositive = new TaskDispatcher((byte) 2);

                            dialogBuilder.showDialog();

                            // Returns before any entry is created, so the playlist never stores a
                            // file whose read access could not be kept.
                            return;
                        }

                        // The copy gets a fresh local id, so the playlist entry is a separate
                        // CacheEntry from the selected one. Its last constructor argument is null,
                        // and duration is copied just below because the constructor does not take
                        // it.
                        String newId = PlaylistManager.newLocalId();
                        CacheEntry newVideo = new CacheEntry(newId, activeItem.uri, activeItem.title, activeItem.artist, activeItem.album, null);

                        CacheEntry secondVideo = newVideo;
                        secondVideo.duration = activeItem.duration;
                        // The new entry goes in as a one-item list together with the activity and
                        // the playlist name.
                        DialogState.addLocalFiles(mainActivity, playlists, Collections.singletonList(secondVideo));

                        String debugMessage = "Playlist: a local file added";
                        ConcurrentHashMap registry = AppRegistry.entries;
                        Logger3.log(debugMessage);
                        mainActivity.showResourceToast(R.string.sonostube_added);
                    }
                }
                else {
                    // The remote-video path only acts when the named playlist already exists in
                    // DialogState.playlists. For an unknown name nothing is scheduled or shown.
                    if (videoId != null) {
                        List<String> currentList = (List<String>) DialogState.playlists.get(playlists);

                        if (currentList != null) {
                            view.postDelayed(new PlaylistAddTask(filterListAdapter, (byte) 2), 500L);

                            // PlaylistAddTask type 0 is used for a video already in the list and
                            // type 1 after a successful add. Both go through runOnUiThread so they
                            // run on the UI thread.
                            if (currentList.contains(videoId)) {
                                mainActivity.runOnUiThread(new PlaylistAddTask(filterListAdapter, (byte) 0));
                            }
                            else {
                                // The list is changed in place, the same list object is put back
                                // under its name, and reloadPlaylists is called, so the change
                                // passes through both the map's put and the reload.
                                currentList.add(videoId);
                                DialogState.playlists.put(playlists, currentList);
                                DialogState.reloadPlaylists(mainActivity);
                                mainActivity.runOnUiThread(new PlaylistAddTask(filterListAdapter, (byte) 1));
                            }
                        }
                    }
                }
                break;
            }

            case 1: {
                NewPlaylistDialog dialog = (NewPlaylistDialog) this.target;
                EditText editText  = (EditText) this.secondary;
                final View view2 = (View) this.tertiary;
                String text = editText.getText().toString();

                String pendingId = dialog.pendingVideoId;

                // An empty name is rejected with message 0. A name made only of spaces is not
                // empty and passes this check.
                if (text.isEmpty()) {
                    dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 0));
                }
                else {
                    PermissionHelper playlistMap = DialogState.playlists;
                    // Existing names are never overwritten. A duplicate gets message 1, and the
                    // dialog stays open because closeDialog is only reached after a playlist is
                    // created.
                    if (playlistMap.containsKey(text)) {
                        dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 1));
                    }
                    else {
                        int failures = 0;
                        // When the dialog carries LocalizedPlaylists, the new playlist is built
                        // from them. Otherwise the pending id list is used, then the single
                        // pending id, then an empty list.
                        if (dialog.localizedPlaylists != null) {
                            // Iterates over a copy because failing entries are removed from
                            // localFiles inside the loop. Removing from the ArrayList while
                            // iterating it directly would throw ConcurrentModificationException.
                            ArrayList<CacheEntry> localFiles = new ArrayList<>(dialog.localizedPlaylists.localFiles);

                            for (CacheEntry videoData : localFiles) {
                                Context context  = dialog.activity;

                                try {
                                    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                                    // Each local file needs a persistable read grant to stay in
                                    // the new playlist.
                                    context.getContentResolver().takePersistableUriPermission(Uri.parse(videoData.uri), flags);
                                } catch (RuntimeException e) {
                                    // Files whose access can't be kept are left out of the playlist
                                    LocalizedPlaylists pending = dialog.localizedPlaylists;
                                    pending.localFiles.remove(videoData);
                                    // The entry and its id are removed together, so localFiles and
                                    // entryIds stay matched for savePlaylist below.
                                    pending.entryIds.remove(videoData.id);

                                    ++failures;
                                }
                            }

                            // buildVideoList is called after the failing files are removed, so the
                            // map only receives entries that were kept.
                            playlistMap.put(text, dialog.localizedPlaylists.buildVideoList());

                            MainActivity activity = dialog.activity;
                            LocalizedPlaylists localized = dialog.localizedPlaylists;

                            ArrayList serializedClass = localized.entryIds;
                            ArrayList string = localized.localFiles;

                            // Save, backup and push only happen when at least one local file
                            // survived. The containsKey test holds right after the put above, so
                            // only the emptiness test decides.
                            if (!string.isEmpty() && playlistMap.containsKey(text)) {
                                DialogState.playlistStorage.savePlaylist(text, serializedClass, string);
                                DialogState.backupAsync(activity);
                                DialogState.pushPlaylistsAsync(activity);
                            }

                            // Builds text such as "Playlist: a new one with 3 videos and 2 local
                            // files" from the sizes after removal. When any file failed, a suffix
                            // built from ", ", the failure count and " can't be kept" is added.
                            StringBuilder sb = new StringBuilder();
                            {
                                sb.append("Playlist: a new one with ");
                                int size = dialog.localizedPlaylists.buildVideoList().size();
                                sb.append(size);
                                sb.append(" videos");
                                sb.append(" and ");
                                int pendingNum = dialog.localizedPlaylists.localFiles.size();
                                sb.append(pendingNum);
                                sb.append(" local files");
                                {
                                    String str = "";
                                    if (failures > 0) {
                                        String separator = ", ";
                                        int fails = failures;
                                        String text2 = " can't be kept";
                                        str = StringFormat2.concat(separator, fails, text2);
                                    }
                                    sb.append(str);
                                }
                            }
                            String logMessage = sb.toString();

                            ConcurrentHashMap registry = AppRegistry.entries;
                            Logger3.log(logMessage);
                            dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 2));
                        }
                        else {
                            // pendingVideoIds wins over pendingVideoId. Messages 3, 4 and 5 tell
                            // which of the three sources filled the new playlist.
                            ArrayList<String> contents = dialog.pendingVideoIds;
                            if (contents != null) {
                                playlistMap.put(text, contents);
                                dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 3));
                            }
                            else {
                                String sonosVideo = pendingId;
                                if (sonosVideo != null) {
                                    // Wrapped in a new ArrayList because Collections.singletonList
                                    // is immutable, and playlist lists are later changed in place,
                                    // as kind 0 does with add.
                                    ArrayList<String> otherList = new ArrayList<>(Collections.singletonList(sonosVideo));
                                    playlistMap.put(text, otherList);
                                    dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 4));
                                }
                                else {
                                    ArrayList<String> newList2 = new ArrayList<>();
                                    playlistMap.put(text, newList2);
                                    dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 5));
                                }
                            }
                            failures = 0;
                        }

                        // Reached for every accepted name. The playlists are reloaded and the
                        // optional change listener is told before the dialog closes.
                        DialogState.reloadPlaylists(dialog.activity);
                        PlaylistChangeListener playlistChangeListener = dialog.changeListener;
                        if (playlistChangeListener != null) {
                            playlistChangeListener.onPlaylistsChanged();
                        }

                        // failures can only be nonzero on the LocalizedPlaylists path, so message
                        // 6 then follows message 2.
                        if (failures > 0) {
                            dialog.activity.runOnUiThread(new PlaylistMessageTask(dialog, (byte) 6));
                        }

                        // Hides the soft keyboard using the window token of the view passed as
                        // tertiary. The string is the input-method service name.
                        Object systemService = view2.getContext().getSystemService("input_method");
                        InputMethodManager manager = (InputMethodManager) systemService;

                        if (manager != null) {
                            int flags = 0;
                            manager.hideSoftInputFromWindow(view2.getWindowToken(), flags);
                        }

                        dialog.closeDialog(false, false);
                    }
                }

                break;
            }

            case 2: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                ImageButton brightnessButton = (ImageButton) this.secondary;
                BrightnessSeekBar seekBar = (BrightnessSeekBar) this.tertiary;
                boolean pictureInPicture = MainActivity.inPictureInPicture;

                // Toggles between two levels. At 255 or more it drops to 3 with the low icon;
                // anything below 255 jumps to 255 with the high icon. For example, 128 becomes 255
                // and 255 becomes 3.
                if (mainActivity2.brightnessLevel >= 255) {
                    int level = 3;
                    mainActivity2.brightnessLevel = level;

                    int level2 = 3;

                    // applyBrightness receives the same value just stored in brightnessLevel, so
                    // the field and the applied level agree.
                    QueueUtil.applyBrightness(mainActivity2, level2);

                    int resource = R.mipmap.brightness_low;
                    brightnessButton.setImageResource(resource);
                }
                else {
                    int level3 = 255;
                    mainActivity2.brightnessLevel = level3;

                    int level4 = 255;

                    QueueUtil.applyBrightness(mainActivity2, level4);

                    int resource2 = R.mipmap.brightness_high;
                    brightnessButton.setImageResource(resource2);
                }

                // After either branch the seek bar is set from the stored level, and the gesture
                // controller is then notified through onBrightnessChanged.
                int newBrightness = mainActivity2.brightnessLevel;
                seekBar.setProgress(newBrightness);

                mainActivity2.gestureController.onBrightnessChanged();
                return;
            }

            case 3: {
                SonosRoomAdapter sonosRoomAdapter = (SonosRoomAdapter) this.target;
                String sonosId = (String) this.secondary;
                ImageView volumeButton = (ImageButton) this.tertiary;

                // The mute flag comes from AppGlobals.thumbnailCache and the zone from itemsById,
                // both looked up by the zone id. If either is missing, the click is ignored.
                Boolean muted = (Boolean) AppGlobals.thumbnailCache.get(sonosId);
                SonosZone sonosZone = (SonosZone) AppGlobals.itemsById.get(sonosId);

                if (sonosZone != null && muted != null) {
                    // The mute change runs on a new thread and is given the current mute value.
                    // The icon is updated at once, without waiting for that thread.
                    new Thread(new BackgroundTask4(sonosRoomAdapter, sonosZone, muted, sonosId, (byte) 5)).start();

                    // The zone was not muted before the click, so the volume-off icon is shown.
                    if (!muted) {
                        int resource3 = R.drawable.ic_pl_volume_off;
                        volumeButton.setImageResource(resource3);
                    }
                    else {
                        // The zone was muted before the click. The volume icon is set only when a
                        // cached volume exists for the id; otherwise the icon is left unchanged.
                        Integer volume = (Integer) AppGlobals.channelCache.get(sonosId);

                        if (volume != null) {
                            if (volume == 0) {
                                int resource5 = R.drawable.ic_pl_volume;
                                volumeButton.setImageResource(resource5);
                            }
                            else if (volume < 22) {
                                int resource6 = R.drawable.ic_pl_volume;
                                volumeButton.setImageResource(resource6);
                            }
                            else if (volume < 52) {
                                int resource7 = R.drawable.ic_pl_volume;
                                volumeButton.setImageResource(resource7);
                            }
                            else {
                                int theResource = R.drawable.ic_pl_volume;
                                volumeButton.setImageResource(theResource);
                            }
                        }
                    }
                }

                return;
            }

            default: {
                SonosSelectFragment sonosSelectFragment = (SonosSelectFragment) this.target;
                DeviceListAdapter manager  = (DeviceListAdapter) this.secondary;
                ArrayList selection = (ArrayList) this.tertiary;

                // A null zone skips the selection work, but the fragment is closed in every case.
                SonosRoomAdapter sonosRoomAdapter2 = sonosSelectFragment.zone;

                if (sonosRoomAdapter2 != null) {
                    String uuid = sonosSelectFragment.currentUuid;
                    ArrayList items = (ArrayList) manager.selectedItems;

                    // Work only starts when isBusy is false and lastError is non-null. isBusy is
                    // set before the thread starts, so while it stays true a second click skips
                    // this block.
                    if (AppGlobals.isBusy == false) {
                        if (AppGlobals.lastError != null) {
                            AppGlobals.isBusy = true;

                            // Interaction through the adapter's controller is switched off before
                            // the background task starts.
                            sonosRoomAdapter2.controller.setInteractive(false);

                            new Thread(new BackgroundTask4(sonosRoomAdapter2, uuid, items, selection, (byte) 6)).start();
                        }
                    }
                }

                sonosSelectFragment.closeDialog(false, false);
                return;
            }
        }
    }
}
