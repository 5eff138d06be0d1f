/*
 * Carries one of two tasks, chosen by the mode byte. Mode 0 stops whatever is registered under
 * AppGlobals.lastError and then starts extraction of the given video through the controller,
 * adding UI tasks and a background loader in the single-column, non-autoPlay case. Any other mode
 * updates the controller's chapter state for the item: it keeps the state for the same video, or
 * resets it, hides the chapter card and starts a segment-loading thread for a new one.
 */
package unnamed;

import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.Collections;
import java.util.HashSet;

public final class PlaybackRunnable implements Runnable {
    public final VideoPlaybackController player;
  public final VideoItem item;
  public final boolean autoPlay;
    /**
     * 0 selects the playback branch; every other value falls to the chapter branch.
     */
    public final byte mode;

    public PlaybackRunnable( VideoPlaybackController videoPlaybackController,  VideoItem videoItem, boolean autoPlay, byte mode) {
        this.mode = mode;
        this.player = videoPlaybackController;
        this.item = videoItem;
        this.autoPlay = autoPlay;
    }

  @Override
  public final void run() {
      switch (mode) {
          case 0:
            VideoPlaybackController videoPlaybackController = player;
            VideoItem videoItem = item;
            boolean keepPlaying = autoPlay;
              // Stops the item registered under lastError in itemsById, if there is one, before
              // anything new starts.
              if (AppGlobals.lastError != null) {
                  TransferListenerRef zoneDelegate = (TransferListenerRef) AppGlobals.itemsById.get(AppGlobals.lastError);
                  if (zoneDelegate != null) {
                      zoneDelegate.stopPlayback();
                  }
              }
              if (videoItem != null) {
                  AppGlobals.favoriteIds.add(videoItem.id);
                  // Only a single column combined with autoPlay false takes the long path: it
                  // increments the request counter, posts two UI tasks, sets isPlayingMix,
                  // extracts, and starts a VideoLoadRunnable thread.
                  if (AppGlobals.columnCount == 1) {
                      if (keepPlaying) {
                          // pendingCount is reset to 0 before every extractYouTube call on all
                          // three paths.
                          videoPlaybackController.pendingCount = 0;
                          videoPlaybackController.extractYouTube(videoItem);
                      } else {
                          AppGlobals.requestCounter.incrementAndGet();
                          videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 4));
                          YoutubeApi.isPlayingMix = true;
                          videoPlaybackController.activity.runOnUiThread(new PlayerStartTask(videoPlaybackController, (byte) 2));
                          videoPlaybackController.pendingCount = 0;
                          videoPlaybackController.extractYouTube(videoItem);
                          new Thread(new VideoLoadRunnable(videoPlaybackController, videoItem, (byte) 6)).start();
                      }
                  } else {
                      videoPlaybackController.pendingCount = 0;
                      videoPlaybackController.extractYouTube(videoItem);
                  }
              }
              return;
        default:
            ChapterController chapterController = player.chapterController;
            HashSet shownIds = chapterController.shownIds;
            if (item != null) {
                String videoId = item.id;
                if (videoId != null) {
                    // For the same video the loaded chapters are kept; only shownIds is cleared,
                    // and only when autoPlay is false.
                    if (videoId.equals(chapterController.videoId)) {
                        if (!autoPlay) {
                            shownIds.clear();
                        }
                    } else {
                        // For a new video, the id is recorded and all loaded chapter and segment
                        // data is dropped before the refresh, so the UI shows nothing stale.
                        chapterController.videoId = videoId;
                        chapterController.loadingId = null;
                        chapterController.segments = chapterController.chapters = Collections.EMPTY_LIST;
                        shownIds.clear();
                        chapterController.refresh();
                        MainActivity activity = chapterController.activity;
                        View view = activity.findView(R.id.chapter_card);
                        if (view != null) {
                            activity.hideView(view, 0L);
                        }
                        if (AppGlobals.segmentsEnabled) {
                            // The duration stays 0.0 when the item has no duration text or when
                            // parsing throws.
                            double duration = 0.0;
                            try {
                                String durationText = item.duration;
                                if (durationText != null) {
                                    duration = AppGlobals.parseDuration(durationText);
                                }
                            } catch (RuntimeException e) {
                                // An unparsable duration leaves it at 0.
                            }
                            chapterController.loadingId = videoId;
                            // The generation is incremented before the thread starts, so each
                            // loader gets a distinct, newer number than the one before.
                            int generation = ++chapterController.generation;
                            new Thread(new SegmentLoader(chapterController, videoId, duration, generation), "segments").start();
                        }
                    }
                }
            }
            return;
      }
  }
}
