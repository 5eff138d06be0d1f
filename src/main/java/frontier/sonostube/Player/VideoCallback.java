/*
 * Declares the events a listener receives from a VideoPlayer: loading, preparation, start, pause,
 * buffering, completion, progress, errors, format changes and storage-media conversion; some pass
 * the player itself, others only a value.
 */
package frontier.sonostube.Player;

import frontier.sonostube.Media.StorageMedia;

public interface VideoCallback {

    void onCompletion(VideoPlayer player);

    void onLoading(VideoPlayer player, long thumbnailTime);

    void onPrepared(VideoPlayer player);

    void onImmediatePlay(VideoPlayer player);

    void onStarted();

    void onPaused();

    void onStorageMediaConvert(StorageMedia value);

    void onError(String msg);

    void onMediaFormatChange(boolean local);

    void onVideoProgressUpdate(long position);

    void onBuffering(VideoPlayer player);

    void onPlaybackReady();
}
