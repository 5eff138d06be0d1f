/*
 * Runnable whose action byte picks one playback step for a video: extracting streams, reporting an
 * error, playing an item, starting a new video, or handing it outside. Action 0 first checks
 * whether a newer yt-dlp release should be loaded, then extracts. Action 5 clears the pending
 * counter before extracting. Action 4 resets the controller, installs a copy of the video as the
 * global current one, updates the screen and leaves the rest to a PlaybackRunnable on a new
 * thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.chaquo.python.PyObject;

import frontier.sonostube.R;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class VideoLoadRunnable implements Runnable {
   public final byte action;
   public final VideoPlaybackController presenter;
   public final VideoItem video;

   public VideoLoadRunnable(VideoPlaybackController presenter, VideoItem video, byte action) {
      this.action = action;
      this.presenter = presenter;
      this.video = video;
   }

   public final void run() {
      VideoPlaybackController presenter;
      VideoItem video;
      switch (this.action) {
         case 0:
            presenter = this.presenter;
            video = this.video;
            // Each extraction started through action 0 raises pendingCount by one, and action 5
            // sets it back to 0.
            ++presenter.pendingCount;
            Context context = presenter.activity;
            PyObject loadedModule = YtDlpHelper.downloadRelease;
            // The check and any reload run under the YtDlpHelper class lock, so two runs of this
            // block can't clear the loaded state at the same time.
            synchronized(YtDlpHelper.class) {
               // The check is skipped when there is no context or nothing is loaded yet.
               if (context != null && YtDlpHelper.downloadRelease != null) {
                  SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("yt_dlp", 0);
                  // Looks for a newer yt-dlp release at most every twelve hours.
                  if (System.currentTimeMillis() - prefs.getLong("last_release_check", 0L) > 43200000L) {
                     String latest = YtDlpHelper.fetchLatestRelease();
                     String incompatible = YtDlpHelper.readFileTrimmed(new File(context.getFilesDir(), "yt-dlp.incompatible"));
                     // A null result from fetchLatestRelease writes no timestamp, so the next run
                     // checks again.
                     if (latest != null) {
                        // Reloads only a version that is neither the loaded one nor the one
                        // recorded in yt-dlp.incompatible. The three static fields are cleared
                        // before initialize is called.
                        if (!latest.equals(YtDlpHelper.loadedVersion) && !latest.equals(incompatible)) {
                           StringBuilder message = new StringBuilder();
                           message.append("lookAgain: ");
                           message.append(latest);
                           message.append(" is newer than ");
                           message.append(YtDlpHelper.loadedVersion);
                           message.append(", loading it");
                           YtDlpHelper.log(message.toString());
                           YtDlpHelper.downloadRelease = null;
                           YtDlpHelper.readMixFunction = null;
                           YtDlpHelper.loadedVersion = null;
                           YtDlpHelper.initialize(context);
                        } else {
                           // Only this branch records the check time, so the interval restarts
                           // only after a check that found nothing to load.
                           prefs.edit().putLong("last_release_check", System.currentTimeMillis()).apply();
                           StringBuilder message = new StringBuilder();
                           message.append("lookAgain: ");
                           message.append(latest);
                           message.append(" is ");
                           message.append(latest.equals(YtDlpHelper.loadedVersion) ? "what is loaded" : "known not to run here");
                           YtDlpHelper.log(message.toString());
                        }
                     }
                  }
               }
            }

            // Extraction runs whether or not a check or reload took place.
            presenter.extractYouTube(video);
            return;
         case 1:
            presenter = this.presenter;
            video = this.video;
            VideoItem current = AppGlobals.currentVideo;
            // The error shows only while this video is still the current one, so a failure for a
            // video already replaced stays silent.
            if (current != null && video != null && video.id.equals(current.id)) {
               presenter.showError(presenter.activity.getString(R.string.sonostube_error_init) + " [Error Code 25]");
            }
            break;
         case 2:
            presenter = this.presenter;
            video = this.video;
            presenter.playItem(video);
            return;
         // Actions 2 and 3 do the same thing.
         case 3:
            presenter = this.presenter;
            video = this.video;
            presenter.playItem(video);
            return;
         case 4:
            presenter = this.presenter;
            video = this.video;
            AppGlobals.minItems = 1;
            AppGlobals.fallbackStream = null;
            boolean resumed;
            // Resumed means the video's ID matches the one held in pendingVideoId.
            if (video != null && video.id != null && video.id.equals(presenter.pendingVideoId)) {
               resumed = true;
            } else {
               resumed = false;
            }

            VideoItem backup = AppGlobals.backupStream;
            boolean keepList;
            // The list under the video is kept only for a resumed video in single-column mode, and
            // only when a backup stream exists or a mix is playing.
            if (resumed && AppGlobals.columnCount == 1 && (backup != null || YoutubeApi.isPlayingMix)) {
               keepList = true;
            } else {
               keepList = false;
            }

            presenter.activity.runOnUiThread(new MediaTaskRunnable((byte)12));
            presenter.stopPlayback();
            presenter.savedPosition = -1L;
            presenter.switchCount = 0;
            presenter.resetState();
            long seekPosition;
            // A resumed video with a pending seek of 90000 gets savedPosition 90000; any other
            // case keeps -1.
            if (resumed && (seekPosition = presenter.pendingSeekPosition) > 0L) {
               presenter.savedPosition = seekPosition;
            }

            // Pending values are cleared in every case, so a later call can't resume from them.
            presenter.pendingVideoId = null;
            presenter.pendingSeekPosition = 0L;
            if (video != null) {
               // The global current video becomes a copy, and primaryPlayer is cleared.
               video = new VideoItem(video);
               AppGlobals.primaryPlayer = null;
               AppGlobals.currentVideo = video;
            } else {
               // A null video shows error code 13 here and code 14 further down.
               presenter.showError(presenter.activity.getString(R.string.sonostube_error_video) + " [Error Code 13]");
               video = null;
            }

            // Without keepList, the backup stream is dropped from the globals.
            if (!keepList) {
               backup = null;
            }

            AppGlobals.backupStream = backup;
            if (keepList && backup != null) {
               presenter.activity.setControlsOnUi(true);
            }

            if (keepList) {
               StringBuilder message = new StringBuilder();
               message.append("Play: the list under the video stays, ");
               message.append(AppGlobals.hiddenIds.size());
               message.append(" related videos");
               message.append(backup == null ? " (still being read)" : "");
               ConcurrentHashMap registry = SharedRegistry.entries;
               Logger3.debug(message.toString());
            }

            // The PlaybackRunnable thread started after this block receives the video and
            // keepList, and it is started even when the video is null.
            if (video != null) {
               presenter.totalText.setText(AppGlobals.stripLeadingZero(video.duration));
               presenter.titleText.setText(video.title);
               if (AppGlobals.columnCount != 1) {
                  int queueIndex = video.queueIndex;
                  if (queueIndex >= 0) {
                     // Queue positions are one-based, so queueIndex 2 becomes position 3, and a
                     // negative index leaves the queue position unchanged.
                     presenter.activity.playbackNotifier.queue.setPosition(queueIndex + 1);
                  }
               }

               // 8 is View.GONE, which hides the cover.
               presenter.activity.coverView.setVisibility(8);
               // Neighbour and notifier updates, like the queue position, happen only when
               // columnCount isn't 1.
               if (AppGlobals.columnCount != 1) {
                  presenter.updateNeighbors(video);
                  PlaybackNotifier notifier = presenter.activity.playbackNotifier;
                  notifier.onVideoChanged(video);
                  notifier.refresh();
               }
            } else {
               presenter.showError(presenter.activity.getString(R.string.sonostube_error_video) + " [Error Code 14]");
            }

            (new Thread(new PlaybackRunnable(presenter, video, keepList, (byte)0))).start();
            return;
         case 5:
            presenter = this.presenter;
            video = this.video;
            presenter.pendingCount = 0;
            presenter.extractYouTube(video);
            return;
         default:
            presenter = this.presenter;
            video = this.video;
            // Any other action value hands the video and the activity to
            // YoutubeApi.openExternally.
            YoutubeApi.openExternally(presenter.activity, video);
            return;
      }

   }
}
