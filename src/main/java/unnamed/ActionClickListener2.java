/*
 * Handles clicks on playlist screen controls, choosing the action by the kind byte fixed at
 * construction and working on the PlaylistController's state and host activity. Kind 0 queues the
 * controller's video list for Sonos playback, kind 1 opens the system document picker for local
 * audio or video, kind 2 shows a rename dialog, and any other kind refreshes the controller.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;

public final class ActionClickListener2 implements View.OnClickListener {
    public final byte kind;
    public final PlaylistController target;

    public ActionClickListener2(PlaylistController ry, byte b) {
        kind = b;
        target = ry;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                VideoListHolder videoList = target.videoList;
                MainActivity activity = videoList.activity;
                ArrayList videos = (ArrayList) videoList.videos;
                // An empty list only shows a toast, and no global playback state is touched.
                if (videos.isEmpty()) {
                    activity.showResourceToast(R.string.sonostube_no_videos);
                } else {
                    VideoItem firstVideo = (VideoItem) videos.get(0);
                    // The old mode is captured before it is overwritten with 3, so the queued task
                    // can receive it.
                    int previousPlayMode = AppGlobals.playMode;
                    AppGlobals.playMode = 3;
                    activity.setQueue(videos);
                    AppGlobals.resetPlaybackState();
                    AppGlobals.currentListSource = videoList.source;
                    // The queue and globals are already replaced at this point. With no Sonos
                    // devices the queue still changes, and only the playback task is skipped.
                    if (AppGlobals.sonosDevices.isEmpty()) {
                        activity.showToast(R.string.sonostube_no_sonos);
                    } else {
                        // The work runs on the activity's workQueue with the list, the saved mode
                        // and the first video. Kind 8 selects the task's behaviour.
                        activity.workQueue.enqueue(new UiActionTask(videoList, previousPlayMode, firstVideo, (byte) 8));
                    }
                }
                return;
            case 1:
                PlaylistController impl = target;
                // A null name, or one missing from AppState.playlists, stops here before any
                // picker opens.
                if (impl.playlistName == null || ! AppState.playlists.containsKey(impl.playlistName)) {
                    impl.host.showResourceToast( R.string.sonostube_playlist_not_exist);
                    return;
                } else {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    // EXTRA_MIME_TYPES narrows the wildcard type to video and audio, and
                    // ALLOW_MULTIPLE lets several files be chosen at once.
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"video/*", "audio/*"});
                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                    // If launching raises ActivityNotFoundException because no app handles the
                    // intent, a toast is shown instead of the picker.
                    try {
                        impl.launcher.launch(intent, null);
                        return;
                    } catch (ActivityNotFoundException unused) {
                        impl.host.showToast( R.string.sonostube_local_not_kept);
                        return;
                    }
                }
            case 2:
                PlaylistController impl2 = target;
                PlaylistChangeListener changeListener = impl2.changeListener;
                String playlistName = impl2.playlistName;
                // The dialog gets no title or message, and it reports to the controller's
                // changeListener for the current playlist name.
                PlaylistFragment playlistFragment = new PlaylistFragment(0);
                playlistFragment.title = null;
                playlistFragment.message = null;
                playlistFragment.listener = changeListener;
                playlistFragment.playlistName = playlistName;
                playlistFragment.show(impl2.host.getSupportFragmentManager(), "Rename_Fragment");
                return;
            default:
                target.refresh(false, false);
                return;
        }
    }
}
