/*
 * Runnable that imports media picked from device storage in two stages selected by mode. Mode 0
 * builds a CacheEntry and a VideoItem for each Uri and posts a mode 1 task with those items to the
 * UI thread. It then fills in durations and finally posts ActivityTask mode 14. Any other mode
 * either adds the items to the play queue or, when not queueing, hands them to a ListActivityTask.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class StorageImportTask implements Runnable {
    public final MainActivity activity;
    public final ArrayList items;
    public final boolean addToQueue;
    public final byte mode;

    public StorageImportTask(MainActivity activity, ArrayList items, boolean addToQueue, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.addToQueue = addToQueue;
    }

    @Override
    public final void run() {
        final byte mode = this.mode;
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                ArrayList items = this.items;
                boolean addToQueue = this.addToQueue;
                boolean inPictureInPicture = MainActivity.inPictureInPicture;
                ArrayList videos = new ArrayList();
                ArrayList requests = new ArrayList();
                int size = items.size();
                int index = 0;
                while (index < size) {
                    Uri uri = (Uri) items.get(index);
                    index++;
                    String uriString = uri.toString();
                    PermissionHelper helper = DialogState.playlists;
                    try {
                        // A failure to persist read permission is ignored, so the item is still
                        // imported.
                        activity.getContentResolver().takePersistableUriPermission(Uri.parse(uriString),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (RuntimeException e) {
                        // persistable permission not available
                    }
                    String displayName = activity.playbackNotifier.queryDisplayName(uri);
                    // The extension is stripped only when a dot follows the first character, so
                    // "clip.mp4" becomes "clip" while ".mp4" is kept whole; a null or empty name
                    // becomes "Storage Media".
                    int dotIndex = displayName == null ? -1 : displayName.lastIndexOf('.');
                    if (dotIndex > 0) displayName = displayName.substring(0, dotIndex);
                    if (displayName == null || displayName.isEmpty()) displayName = "Storage Media";
                    String id = PlaylistManager.newLocalId();
                    // Each entry starts with duration 0 and the resolver's MIME type, and it is
                    // registered in CacheChecker.entries under a fresh local id.
                    CacheEntry request = new CacheEntry(id, uri.toString(), displayName, 0L,
                            activity.playbackNotifier.activity.getContentResolver().getType(uri), null);
                    requests.add(request);
                    CacheChecker.entries.put(id, request);
                    videos.add(CacheChecker.toItem(request));
                }
                // The mode 1 task receives this same videos list, so durations written below
                // change the VideoItems it already holds.
                activity.runOnUiThread(new StorageImportTask(activity, videos, addToQueue, (byte) 1));
                // Read durations for all items after the first, and for the first one too when adding to the queue
                for (int i = 0; i < requests.size(); i++) {
                    if (!addToQueue && i == 0) continue;
                    long duration = 0;
                    // Durations are read only from Android Q on, and only positive results replace
                    // the initial 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        duration = activity.playbackNotifier.readMediaDuration(Uri.parse(((CacheEntry) requests.get(i)).uri));
                    }
                    if (duration > 0) {
                        ((CacheEntry) requests.get(i)).duration = duration;
                        ((VideoItem) videos.get(i)).duration = CacheChecker.toItem((CacheEntry) requests.get(i)).duration;
                    }
                }
                activity.runOnUiThread(new ActivityTask(activity, (byte) 14));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                ArrayList items = this.items;
                boolean addToQueue = this.addToQueue;
                boolean inPictureInPicture = MainActivity.inPictureInPicture;
                ConcurrentHashMap registry = SharedRegistry.entries;
                Logger3.debug("Storage: " + items.size() + " files picked" + (addToQueue ? " for the queue" : ""));
                PlaybackManager playbackManager = activity.playbackNotifier;
                if (addToQueue) {
                    // Queueing does nothing for an empty pick or before AppGlobals.isLoaded is
                    // set.
                    if (items.isEmpty() || !AppGlobals.isLoaded) return;
                    VideoItem currentItem = AppGlobals.getActiveStream();
                    // With columnCount 2 and a non-empty hiddenIds, the picks are appended there
                    // and the adapter is refreshed. Otherwise a new queue starts with the current
                    // stream, rewound to position 0, followed by the picks, and columnCount
                    // becomes 2.
                    if (AppGlobals.columnCount == 2 && !AppGlobals.hiddenIds.isEmpty()) {
                        AppGlobals.hiddenIds.addAll(items);
                        playbackManager.adapter.refresh();
                    } else {
                        ArrayList list = new ArrayList();
                        if (currentItem != null) {
                            currentItem.position = 0;
                            list.add(currentItem);
                        }
                        list.addAll(items);
                        AppGlobals.columnCount = 2;
                        playbackManager.activity.playQueue(list);
                    }
                    if (currentItem != null) playbackManager.activity.queuePanel.select(currentItem);
                    playbackManager.activity.showResourceToast(R.string.sonostube_added);
                } else {
                    // Without queueing, the picks go to a mode 0 ListActivityTask run through the
                    // playback manager's runOnUi.
                    playbackManager.runOnUi(new ListActivityTask(activity, items, (byte) 0));
                }
                return;
            }
        }
    }
}
