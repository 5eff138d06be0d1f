/*
 * A Runnable that packs up to four object arguments and one int, then dispatches on kind to one of
 * five private handlers. Four handlers read state from a Sonos zone, or update playlist data, and
 * post results to the UI thread. The fifth forwards an import request. The fields are
 * reinterpreted per kind, so the constructor used and the case in run must agree. Kinds 1, 2 and 4
 * are fixed by their constructors, while the general constructor takes its kind from the caller.
 */
package unnamed;

import android.util.Pair;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class UiTask2 implements Runnable {

    public final Object target;

    public final Object source;

    public final Object name;

    public final Object extra;

    /**
     * Holds the int argument for every kind, whatever that value means in the handler it reaches.
     */
    public final int skippedCount;
    public final byte kind;


    /**
     * run casts extra to Boolean for kind 0 and to VideoItem for kind 3, so callers must pass the
     * matching type.
     */
    public UiTask2(Object dialogTarget, SonosZone dialogZone, String dialogKey, int dialogEntryCount, Comparable dialogLastAdded, byte taskKind) {
        kind = taskKind;

        target = dialogTarget;
        source = dialogZone;
        name = dialogKey;
        skippedCount = dialogEntryCount;
        extra = dialogLastAdded;
    }

    public UiTask2(VideoPlaybackController dialogTarget, SonosZone dialogZone, int skippedCount, VideoItem dialogVideo, LoadedVideo dialogLoadedVideo) {
        kind = 2;

        target = dialogTarget;
        source = dialogZone;
        this.skippedCount = skippedCount;
        name = dialogVideo;
        extra = dialogLoadedVideo;
    }

    public UiTask2(PlaylistController playlistController, String playlistKey, MainActivity activity, ArrayList localFiles, int notKeptCount) {
        kind = 4;

        source = playlistController;
        name = playlistKey;
        target = activity;
        extra = localFiles;
        skippedCount = notKeptCount;
    }

    public UiTask2(LibraryContext context, Pair periodKey, ImportSource importSource, ImportOptions importOptions, int value) {
        kind = 1;

        target = context;
        source = periodKey;
        name = importSource;
        extra = importOptions;
        skippedCount = value;
    }

    @Override
    public final void run() {
        // A mismatched kind and argument types fails with ClassCastException. Any kind outside 0
        // to 3 reaches the playlist handler, which the kind 4 constructor relies on.
        switch(kind) {
            case 0:
                oplus((MainActivity) target, (SonosZone) source, (String) name, skippedCount, (Boolean) extra);
                break;

            case 1:
                oplus((LibraryContext) target, (Pair) source, (ImportSource) name, (ImportOptions) extra, skippedCount);
                break;

            case 2:
                oplus((VideoPlaybackController) target, (SonosZone) source, skippedCount, (VideoItem) name, (LoadedVideo) extra);
                break;

            case 3:
                oplus((VideoPlaybackController) target, (SonosZone) source, (String) name, skippedCount, (VideoItem) extra);
                break;

            default:
                oplus((PlaylistController) source, (String) name, (MainActivity) target, (ArrayList) extra, skippedCount);
                break;
        }
    }

    // Reads volume and mute state of the zone and hands them to the UI thread.
    private static void oplus(final MainActivity dialogState, final SonosZone dialogZone, final String dialogKey, final int dialogEntryCount, final Boolean dialogLastAdded) {
        final boolean inPictureInPicture = MainActivity.inPictureInPicture;

        final Integer vol = dialogZone.getVolume();
        // Mute is queried only when the volume read succeeded. Otherwise both are passed on as
        // null.
        final Boolean mute = (vol != null) ? dialogZone.getMute() : null;

        dialogState.runOnUiThread(new ShowPlaylistTask(dialogState, vol, dialogKey, dialogEntryCount, mute, dialogLastAdded));
    }

    // Checks whether the zone is currently playing the given URI.
    private void oplus(VideoPlaybackController target, SonosZone zone, String uri, int count, VideoItem video) {
        final String playState = zone.getTransportState();

        String trackUri = null;
        // The track URI is read only in state PLAYING. In any other state playingUri stays false.
        if ("PLAYING".equals(playState)) {
            trackUri = zone.getTrackUri();
        }

        // This is a substring test, so a uri contained anywhere in the track URI counts as
        // playing.
        final boolean playingUri = (trackUri != null) && trackUri.contains(uri);

        target.activity.runOnUiThread(new SonosStateUpdater(target, count, video, playingUri, playState, zone));
    }

    // Reads the playback position of the zone and hands it to the UI thread.
    private void oplus(VideoPlaybackController target, SonosZone zone, int count, VideoItem video, LoadedVideo loadedVideo) {
        final long position = zone.getPositionMillis();

        target.activity.runOnUiThread(new OrderedRunnable(target, count, video, position, loadedVideo, (byte) 3));
    }

    private static void oplus(PlaylistController target, String playlistKey, MainActivity activity, ArrayList localFiles, int notKeptCount) {
        // Both branches add the files. The logging, toast, refresh and warning happen only when
        // the key already existed before this call.
        if (!DialogState.playlists.containsKey(playlistKey)) {
            DialogState.addLocalFiles(activity, playlistKey, localFiles);
        } else {
            DialogState.addLocalFiles(activity, playlistKey, localFiles);

            // For example, with 5 files and 2 not kept, the log text is "Playlist: 5 local files
            // added, 2 can't be kept".
            final String notKeptSuffix = (notKeptCount > 0) ? ", " + notKeptCount + " can't be kept" : "";

            final String caption = "Playlist: " + localFiles.size() + " local files added" + notKeptSuffix;
            ConcurrentHashMap registry = SharedRegistry.entries;
            AppRegistry.log(caption);

            // The toast and view refresh are skipped when no local files were passed.
            if (!localFiles.isEmpty()) {
                activity.showResourceToast(R.string.sonostube_added);

                // Refresh the playlist view if it shows this playlist
                if (target.isShowing()) {
                    // Only a playlist view that is showing this exact key is refreshed.
                    if (playlistKey.equals(target.currentKey)) {
                        target.refresh();
                    }
                }
            }

            if (notKeptCount > 0) {
                MaterialDialogBuilder dialog = new MaterialDialogBuilder(activity);
                dialog.setTitleFromAppName();
                dialog.setContent(R.string.sonostube_local_not_kept);
                dialog.setPositiveText(R.string.sonostube_close);
                // Because cancelable is false, the dialog is meant to be closed through its
                // positive button.
                dialog.cancelable = false;
                dialog.dismissCallback = new DialogCallback((byte) 12);
                dialog.showDialog();
            }
        }
    }

    /**
     * Unpacks the pair into an Integer and a MediaPeriodId and passes them to the owner's
     * listener, which must be an ImportCoordinator.
     */
    private static void oplus(LibraryContext context, Pair periodKey, ImportSource importSource, ImportOptions importOptions, int value) {
        ((ImportCoordinator) context.owner.listener).dispatch((Integer) periodKey.first, (MediaPeriodId) periodKey.second, importSource, importOptions, value);
    }
}
