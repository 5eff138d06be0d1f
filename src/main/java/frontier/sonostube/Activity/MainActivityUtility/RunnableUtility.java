/*
 * Keeps video playback on this device or a cast target in step with audio playing on a Sonos
 * controller, using five self-rescheduling Runnables. Each Runnable has its own Handler and a
 * static volatile stop flag; the post methods clear the flag and schedule it, and the remove
 * methods set the flag and cancel it. The switch-stream, catch-play and status runnables check
 * conditions on the UI thread, make SonosController calls on a new Thread, then return to the UI
 * thread to act and reschedule. The topology runnable works on a worker thread, and the
 * cast-update runnable works only on the UI thread. They share state through static Utils fields
 * (current UUID, controller map, stream URLs, playback mode) and MainActivity fields such as
 * playerPosition, playerDuration and castUtility.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance has its own handlers, but the stop flags and the catch latch are static. A remove
 * call on one instance therefore also makes any other instance's queued runnable of the same kind
 * return early.
 */
public class RunnableUtility
{
    /**
     * All values are milliseconds, as Handler.postDelayed takes them. The switch-stream check runs
     * once, 10 s after it is posted, and is not rescheduled by itself.
     */
    private static final int SWITCH_STREAM_DELAY = 10000;
    /**
     * The first status poll waits 10 s; every later poll is rescheduled from inside
     * mCheckSonosStatus at the 5 s interval.
     */
    private static final int CHECK_SONOS_STATUS_DELAY = 10000;
    private static final int CHECK_SONOS_STATUS_INTERVAL = 5000;
    /**
     * Used both as the first delay and as the repeat delay of the topology poll.
     */
    private static final int CHECK_SONOS_INTERVAL = 5000;
    /**
     * With this interval, the video starts at most about 200 ms plus one status round trip after
     * Sonos begins reporting PLAYING, before videoDelay is added.
     */
    private static final int CATCH_SONOS_PLAY_INTERVAL = 200;
    private static final int UPDATE_CAST_INTERVAL = 1000;

    /**
     * All flags start true, so nothing runs before a post method is called. Each run checks its
     * flag first, so a copy that is already queued, or that a worker thread re-posts after
     * removeCallbacks, exits without doing work.
     */
    private static volatile boolean stoppingCatchSonosPlay = true;
    private static volatile boolean stoppingCheckSonosStatus = true;
    private static volatile boolean stoppingCheckSonosTopology = true;
    private static volatile boolean stoppingSwitchStream = true;
    private static volatile boolean stoppingUpdateFromCast = true;

    /**
     * Latch that mCatchSonosPlay sets once it has started the video. postCatchSonosPlay resets it
     * so the next track can be caught again.
     */
    private static volatile boolean bCatchedSonosPlay;
    private MainActivity activity;
    /**
     * Captured once at construction, so MainActivity.player must already be set before this object
     * is built; a later reassignment there is not seen here.
     */
    private VideoPlayer player;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor. Every
     * runnable, including re-posts made from worker threads, therefore runs on that thread.
     */
    private Handler hSwitchStream;
    private Handler hCatchSonosPlay;
    private Handler hCheckSonosStatus;
    private Handler hUpdateFromCast;
    private Handler hCheckSonosTopology;

    public RunnableUtility(MainActivity mainActivity)
    {
        activity = mainActivity;
        player = mainActivity.player;
        hSwitchStream = new Handler();
        hCatchSonosPlay = new Handler();
        hCheckSonosStatus = new Handler();
        hUpdateFromCast = new Handler();
        hCheckSonosTopology = new Handler();
    }

    /**
     * The flag must be cleared before posting, or the runnable returns at its first check and the
     * switch never happens.
     */
    void postDelayedSwitchStream()
    {
        stoppingSwitchStream = false;
        hSwitchStream.postDelayed(mSwitchStream, SWITCH_STREAM_DELAY);
    }

    /**
     * Posts without delay and clears the latch, so polling begins at once for a fresh start of
     * Sonos playback.
     */
    void postCatchSonosPlay()
    {
        stoppingCatchSonosPlay = false;
        bCatchedSonosPlay = false;
        hCatchSonosPlay.post(mCatchSonosPlay);
    }

    void postDelayedCheckSonosStatus()
    {
        stoppingCheckSonosStatus = false;
        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_DELAY);
    }

    /**
     * Public so code outside this package can start the topology poll; the first run comes after 5
     * s.
     */
    public void postDelayedCheckSonosTopology()
    {
        stoppingCheckSonosTopology = false;
        hCheckSonosTopology.postDelayed(mCheckSonosTopology, CHECK_SONOS_INTERVAL);
    }

    /**
     * Starts the one-second cast position refresh immediately.
     */
    void postUpdateFromCast()
    {
        stoppingUpdateFromCast = false;
        hUpdateFromCast.post(mUpdateFromCast);
    }

    /**
     * The flag is set before removeCallbacks so that a run already past the queue, or a worker
     * thread about to re-post, stops at the flag check.
     */
    void removeSwitchStream()
    {
        stoppingSwitchStream = true;
        hSwitchStream.removeCallbacks(mSwitchStream);
    }

    void removeCatchSonosPlay()
    {
        stoppingCatchSonosPlay = true;
        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
    }

    void removeCheckSonosStatus()
    {
        stoppingCheckSonosStatus = true;
        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
    }

    /**
     * Public counterpart of postDelayedCheckSonosTopology. Once the flag is set, a re-post from a
     * worker thread still in flight returns at once when it runs.
     */
    public void removeCheckSonosTopology()
    {
        stoppingCheckSonosTopology = true;
        hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
    }

    void removeUpdateFromCast()
    {
        stoppingUpdateFromCast = true;
        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
    }

    /**
     * One-shot fallback that switches to the alternate video stream and restarts the Sonos audio.
     * After 10 s, if no buffer time has been recorded, mCatchSonosPlay has not already cancelled
     * this, and Utils.optionalVideoStreamUrl differs from the current URL, it does the switch;
     * otherwise it simply cancels itself.
     */
    private final Runnable mSwitchStream = new Runnable()
    {
        @Override
        public void run()
        {
            if (stoppingSwitchStream) return;

            activity.runOnUiThread(() ->
            {
                // All four conditions must hold: a YouTube video is loaded, lastBufferTime is
                // still 0, an optional URL exists, and it differs from videoStreamUrl. If both
                // URLs are equal, switching would reload the same stream, so the else branch just
                // cancels.
                if (Utils.curYTVideo != null && activity.lastBufferTime == 0 && Utils.optionalVideoStreamUrl != null &&
                        !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl))
                {
                    // Pending polls are cancelled before the player is stopped, so none of them
                    // acts on a player that is being torn down. The topology poll is left running.
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    hSwitchStream.removeCallbacks(mSwitchStream);
                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                    // audioPrepared stays false until Sonos reinitializes successfully below.
                    activity.audioPrepared = false;
                    player.stop();

                    if (activity.castUtility != null) activity.castUtility.stop();

                    // Stopping and reinitializing the Sonos controller is done on a new Thread,
                    // off the UI thread; all results are handed back through runOnUiThread.
                    new Thread(() ->
                    {
                        if (Utils.curUUID != null)
                        {
                            final SonosController curController = Utils.allControllers.get(Utils.curUUID);
                            if (curController != null)
                            {
                                curController.stop();

                                // Retry the Sonos initialization up to three more times
                                String state = curController.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                int count = 0;
                                // A null state counts as a failed initialize. For example, with
                                // three nulls and then a success, count ends at 3 with a state,
                                // giving four attempts at most, each preceded by stop.
                                while (state == null && count < 3)
                                {
                                    count++;
                                    curController.stop();
                                    state = curController.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                }

                                // On final failure, the review flag is stored as true under the
                                // key_review string joined with appVer. A dialog then offers to
                                // send an error report or to close; it cannot be cancelled, and it
                                // stays open until a button dismisses it.
                                if (state == null) activity.runOnUiThread(() ->
                                        {
                                            Utils.reviewed = true;
                                            final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                            editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                            editor.apply();

                                            // The title, background and body colours follow
                                            // Utils.darkMode, the same scheme the pause dialogs
                                            // below use.
                                            final int color = Utils.darkMode ? 0xFFFFFFFF : 0xFF000000;
                                            final int backgroundColor = Utils.darkMode ? 0xFF000000 : 0xFFFFFFFF;
                                            final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                                            new MaterialDialog.Builder(activity).titleColor(color).backgroundColor(backgroundColor).contentColor(contentColor)
                                                    .title(R.string.app_name).content(activity.getString(R.string.sonostube_error_audio) + " [Error Code 1]")
                                                    .positiveText(R.string.sonostube_send_us).negativeText(R.string.sonostube_close).autoDismiss(false)
                                                    .cancelable(false).onPositive((dialog, which) ->
                                            {
                                                // The report starts with the error text. For a
                                                // YouTube video it adds the media id, player
                                                // position and duration, and, when the stream URL
                                                // yields an expire value through Program.match, that
                                                // value beside the current Unix seconds.
                                                final StringBuilder sb = new StringBuilder(activity.getString(R.string.sonostube_error_audio)
                                                        + " [Error Code 1]");
                                                if (Utils.curYTVideo != null)
                                                {
                                                    sb.append("\n\nYouTube: ");
                                                    sb.append(Utils.curYTVideo.mediaId);
                                                    sb.append("\n\nPlayer Position: ");
                                                    sb.append(activity.playerPosition);
                                                    sb.append("\n\nPlayer Duration: ");
                                                    sb.append(activity.playerDuration);
                                                    if (Utils.videoStreamUrl != null)
                                                    {
                                                        final String videoExpire = Program.match(".*expire=(\\d+)(.*)", Utils.videoStreamUrl);
                                                        if (videoExpire != null)
                                                        {
                                                            sb.append("\n\nVideo Time Stamp: ");
                                                            sb.append(videoExpire);
                                                            sb.append("\n\nCurrent Time Stamp: ");
                                                            sb.append(System.currentTimeMillis() / 1000);
                                                        }
                                                    }
                                                }
                                                else if (Utils.curStorageVideo == null)
                                                {
                                                    sb.append("\n\n");
                                                    sb.append(activity.getString(R.string.sonostube_no_video_loaded));
                                                }
                                                activity.sendErrorToUs(sb.toString());

                                                // Both buttons end the same way: YouTube playback is
                                                // stopped, while any other media source closes the
                                                // player.
                                                if (Utils.mediaSource == Utils.MediaSource.YouTube) activity.helperUtility.stopPlayer();
                                                else activity.helperUtility.closePlayer();

                                                dialog.dismiss();
                                            }).onNegative((dialog, which) ->
                                            {
                                                if (Utils.mediaSource == Utils.MediaSource.YouTube) activity.helperUtility.stopPlayer();
                                                else activity.helperUtility.closePlayer();

                                                dialog.dismiss();
                                            }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                                        });
                                else activity.runOnUiThread(() ->
                                        {
                                            // On success, the optional URL becomes the current
                                            // one. playerAudioStreamUrl is cleared and
                                            // audioPrepared is set, since Sonos now holds the
                                            // audio.
                                            Utils.videoStreamUrl = Utils.optionalVideoStreamUrl;
                                            Utils.playerAudioStreamUrl = null;
                                            activity.audioPrepared = true;
                                            // In local mode the new URL goes straight to the
                                            // player. In cast mode the source is set locally with
                                            // a different final flag, and the video is also loaded
                                            // onto the cast target.
                                            if (Utils.playbackMode == Utils.PlaybackMode.Local)
                                            {
                                                if (Utils.videoStreamUrl != null)
                                                {
                                                    final Uri contentUri = Uri.parse(Utils.videoStreamUrl);
                                                    if (contentUri != null) player.setSource(contentUri, false, true);
                                                    else activity.playerUtility.skipError(activity.getString(R.string.sonostube_error_video)
                                                            + " [Error Code 2]");
                                                }
                                            }
                                            else if (activity.castUtility != null && Utils.videoStreamUrl != null)
                                            {
                                                final Uri contentUri = Uri.parse(Utils.videoStreamUrl);
                                                if (contentUri != null) player.setSource(contentUri, false, false);
                                                else activity.playerUtility.skipError(activity.getString(R.string.sonostube_error_video)
                                                        + " [Error Code 3]");
                                                activity.castUtility.loadCastVideo(null, Utils.curYTVideo, 0);
                                            }
                                        });
                            }
                        }
                    }).start();
                }
                else hSwitchStream.removeCallbacks(mSwitchStream);
            });
        }
    };

    /**
     * Polls Sonos every 200 ms until it reports PLAYING while the local or cast player is still
     * idle. It then starts the video once, offset by Utils.videoDelay seconds, and also cancels
     * the stream-switch fallback.
     */
    private final Runnable mCatchSonosPlay = new Runnable()
    {
        @Override
        public void run()
        {
            if (stoppingCatchSonosPlay) return;

            activity.runOnUiThread(() ->
            {
                // Sonos is queried only when nothing has been caught yet, a Sonos room is
                // selected, and the player for the current mode is not playing; in every other
                // case the poll just reschedules.
                if (!bCatchedSonosPlay && Utils.curUUID != null && ((Utils.playbackMode == Utils.PlaybackMode.Local && !activity.playerUtility.isPlaying()) ||
                        (Utils.playbackMode == Utils.PlaybackMode.Cast && activity.castUtility != null && !activity.castUtility.isPlaying())))
                    new Thread(() ->
                    {
                        // The controller lookup and status query run on a worker thread; the
                        // decision based on the answer is made back on the UI thread.
                        final SonosController curController = Utils.allControllers.get(Utils.curUUID);
                        if (curController != null)
                        {
                            final String state = curController.getPlaybackStatus();
                            activity.runOnUiThread(() ->
                            {
                                // The latch and player state are checked again, because either may
                                // have changed while the status request was running.
                                if (!bCatchedSonosPlay && state.equals("PLAYING"))
                                    if (Utils.playbackMode == Utils.PlaybackMode.Local && !activity.playerUtility.isPlaying())
                                    {
                                        bCatchedSonosPlay = true;
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                        final Handler handler = new Handler();
                                        // The local start waits videoDelay seconds; for example, a
                                        // videoDelay of 0.5 gives a 500 ms delay before
                                        // player.start(false).
                                        handler.postDelayed(() -> player.start(false), (long) (1000 * Utils.videoDelay));
                                    }
                                    else if (Utils.playbackMode == Utils.PlaybackMode.Cast && activity.castUtility != null && !activity.castUtility.isPlaying())
                                    {
                                        bCatchedSonosPlay = true;
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                        final long playerPosition = activity.castUtility.getPlayerPosition();

                                        final Handler handler = new Handler();
                                        // The cast delay adds the gap between cast and activity
                                        // positions to videoDelay. For example, cast position
                                        // 3000, activity position 2500 and videoDelay 0.5 give 500
                                        // + 500 = 1000 ms before play.
                                        handler.postDelayed(() -> activity.castUtility.play(), playerPosition - activity.playerPosition + (long) (1000 * Utils.videoDelay));
                                    }
                                    else
                                    {
                                        // Each repeat removes any queued copy first, so only one
                                        // pending copy of the poll exists at a time.
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                    }
                                else
                                {
                                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                }
                            });
                        }
                        else
                        {
                            // This re-post runs on the worker thread; the Handler still delivers
                            // the runnable on its own looper.
                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                            hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                        }
                    }).start();
                else
                {
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                }
            });
        }
    };

    /**
     * Every 5 s while playback is well inside the track, asks Sonos for its state and makes the
     * video follow it. A Sonos pause pauses the video and shows a notice. A stop before the end,
     * or buffering, re-runs playerUtility.play(). The poll always reschedules itself.
     */
    private final Runnable mCheckSonosStatus = new Runnable()
    {
        @Override
        public void run()
        {
            if (stoppingCheckSonosStatus) return;

            activity.runOnUiThread(() ->
            {
                if (Utils.curUUID != null)
                {
                    final SonosController curController = Utils.allControllers.get(Utils.curUUID);
                    if (curController != null)
                    {
                        if (Utils.playbackMode == Utils.PlaybackMode.Local)
                        {
                            // Sonos is queried only more than 10 s from both ends. For example, at
                            // duration 200000 and position 195000 only 5000 ms remain, so the poll
                            // just reschedules.
                            if (player.isPlaying() && activity.playerPosition > 10000 && activity.playerDuration - activity.playerPosition > 10000)
                                new Thread(() ->
                                {
                                    final String state = curController.getPlaybackStatus();
                                    activity.runOnUiThread(() ->
                                    {
                                        // The player is checked again after the status query. Once
                                        // a PAUSED answer has paused it, later polls skip the
                                        // query, so the notice appears once per pause.
                                        if (player.isPlaying())
                                            switch (state)
                                            {
                                                // Besides pausing the video, Sonos is also told to
                                                // pause on its own thread, then a notice that cannot
                                                // be cancelled says playback was paused from Sonos.
                                                case "PAUSED":
                                                    player.pause();
                                                    new Thread(curController::pause).start();
                                                    final int color = Utils.darkMode ? 0xFFFFFFFF : 0xFF000000;
                                                    final int backgroundColor = Utils.darkMode ? 0xFF000000 : 0xFFFFFFFF;
                                                    final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                                    new MaterialDialog.Builder(activity).titleColor(color).backgroundColor(backgroundColor).contentColor(contentColor)
                                                            .title(R.string.app_name).content(R.string.sonostube_paused_from_sonos)
                                                            .negativeText(R.string.sonostube_close).autoDismiss(false).cancelable(false)
                                                            .onNegative((dialog, which) -> dialog.dismiss())
                                                            .negativeColorRes(R.color.red).show();
                                                    break;
                                                // STOPPED re-runs play only while position is below
                                                // duration; a stop at or past the end is left alone.
                                                case "STOPPED":
                                                    if (activity.playerPosition < activity.playerDuration)
                                                    {
                                                        // canReviewMax is raised to canReview plus 22 only
                                                        // while it is below 52.
                                                        if (Utils.canReviewMax < 52) Utils.canReviewMax = Utils.canReview + 22;
                                                        player.pause();
                                                        activity.playerUtility.play();
                                                    }
                                                    break;
                                                // BUFFERING re-runs play whatever the position,
                                                // after the same canReviewMax adjustment.
                                                case "BUFFERING":
                                                    if (Utils.canReviewMax < 52) Utils.canReviewMax = Utils.canReview + 22;
                                                    player.pause();
                                                    activity.playerUtility.play();
                                                    break;
                                            }

                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                    });
                                }).start();
                            else
                            {
                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                            }
                        }
                        // Cast
                        else if (activity.castUtility != null && activity.castUtility.isPlaying() && activity.playerPosition > 10000 &&
                                activity.playerDuration - activity.playerPosition > 10000)
                            new Thread(() ->
                            {
                                final String state = curController.getPlaybackStatus();
                                activity.runOnUiThread(() ->
                                {
                                    if (activity.castUtility.isPlaying())
                                        switch (state)
                                        {
                                            case "PAUSED":
                                                activity.playerUtility.pauseVideo(false, false);
                                                new Thread(curController::pause).start();
                                                final int color = Utils.darkMode ? 0xFFFFFFFF : 0xFF000000;
                                                final int backgroundColor = Utils.darkMode ? 0xFF000000 : 0xFFFFFFFF;
                                                final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                                new MaterialDialog.Builder(activity).titleColor(color).backgroundColor(backgroundColor).contentColor(contentColor)
                                                        .title(R.string.app_name).content(R.string.sonostube_paused_from_sonos)
                                                        .negativeText(R.string.sonostube_close).autoDismiss(false).cancelable(false)
                                                        .onNegative((dialog, which) -> dialog.dismiss())
                                                        .negativeColorRes(R.color.red).show();
                                                break;
                                            case "STOPPED":
                                                if (activity.playerPosition < activity.playerDuration)
                                                {
                                                    if (Utils.canReviewMax < 52) Utils.canReviewMax = Utils.canReview + 22;
                                                    activity.playerUtility.pauseVideo(false, false);
                                                    activity.playerUtility.play();
                                                }
                                                break;
                                            // Unlike the local branch, buffering during cast also
                                            // sends a pause to Sonos before play is re-run.
                                            case "BUFFERING":
                                                if (Utils.canReviewMax < 52) Utils.canReviewMax = Utils.canReview + 22;
                                                activity.playerUtility.pauseVideo(false, false);
                                                new Thread(curController::pause).start();
                                                activity.playerUtility.play();
                                                break;
                                        }

                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                });
                            }).start();
                        else
                        {
                            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                            hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                        }
                    }
                    else
                    {
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                    }
                }
                else
                {
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                }
            });
        }
    };

    /**
     * Every 5 s, on a worker thread, fetches the Sonos group topology from the first saved IP. If
     * the singles or groups differ from those in Utils, it redirects the current room to its new
     * coordinator when needed, replaces the shared maps and refreshes the room UI.
     */
    @SuppressWarnings("unchecked")
    private final Runnable mCheckSonosTopology = new Runnable()
    {
        @Override
        public void run()
        {
            if (stoppingCheckSonosTopology) return;

            new Thread(() ->
            {
                // Utils.sonosing is checked so this poll does not apply a change while another
                // Sonos update holds it.
                if (!Utils.savedIPs.isEmpty() && !Utils.sonosing)
                {
                    boolean sameTopology = true;
                    final SonosController controller = new SonosController(Utils.savedIPs.get(0), Utils.savedPort);
                    // Controllers, single players and groups (coordinator to members)
                    final List<Object> topology = controller.checkGroupTopology();
                    // The result is used only when it has exactly three entries, in the order
                    // controllers, single UUIDs and groups; any other result skips straight to
                    // rescheduling.
                    if (topology != null && topology.size() == 3)
                    {
                        final LinkedHashMap<String, SonosController> allControllers = (LinkedHashMap<String, SonosController>) topology.get(0);
                        // An empty controller map cancels the queued copy, but the repost at the
                        // end of this thread still runs.
                        if (allControllers.isEmpty()) hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
                        else
                        {
                            final List<String> allSingles = (ArrayList<String>) topology.get(1);
                            final LinkedHashMap<String, List<String>> allGroups = (LinkedHashMap<String, List<String>>) topology.get(2);
                            // Singles are equal when the counts match and every new UUID was
                            // already known; for example, old A,B against new A,C differs because
                            // C is missing.
                            if (Utils.allSingles.size() != allSingles.size()) sameTopology = false;
                            if (sameTopology) for (final String uuid : allSingles)
                                if (!Utils.allSingles.contains(uuid))
                                {
                                    sameTopology = false;
                                    break;
                                }
                            // Each new coordinator must already be a coordinator, with a member
                            // list of the same size. Members are compared by count only, so an
                            // exchange of members of equal count counts as unchanged.
                            if (sameTopology)
                                for (final Map.Entry<String, List<String>> entry : allGroups.entrySet())
                                {
                                    final String coordinator = entry.getKey();
                                    if (!Utils.allGroups.containsKey(coordinator))
                                    {
                                        sameTopology = false;
                                        break;
                                    }
                                    final List<String> oldMembers = Utils.allGroups.get(coordinator);
                                    final List<String> newMembers = entry.getValue();
                                    if (oldMembers == null || newMembers == null || oldMembers.size() != newMembers.size())
                                    {
                                        sameTopology = false;
                                        break;
                                    }
                                }
                            // The change is applied only when a room is selected, and sonosing is
                            // checked again just before it is set.
                            if (!sameTopology && !Utils.sonosing && Utils.curUUID != null)
                            {
                                // sonosing stays true until the UI update below has finished,
                                // which blocks overlapping applies from later polls.
                                Utils.sonosing = true;
                                final SonosController curController = allControllers.get(Utils.curUUID);
                                if (curController != null) curController.active = true;
                                // When the current room is no longer a single, it is either a
                                // coordinator, whose members are marked active, or a member of
                                // some group.
                                if (!allSingles.contains(Utils.curUUID))
                                {
                                    List<String> members = allGroups.get(Utils.curUUID);
                                    // As a member, the room is switched to its group's
                                    // coordinator: the video is paused, the new UUID is saved to
                                    // preferences, and the coordinator and members are marked
                                    // active with each member paused.
                                    if (members == null)
                                        for (final Map.Entry<String, List<String>> entry : allGroups.entrySet())
                                        {
                                            members = entry.getValue();
                                            if (members.contains(Utils.curUUID))
                                            {
                                                activity.runOnUiThread(() -> activity.playerUtility.pauseVideo(false, false));
                                                Utils.curUUID = entry.getKey();
                                                final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                                                editor.apply();
                                                final SonosController curNewController = allControllers.get(Utils.curUUID);
                                                if (curNewController != null) curNewController.active = true;
                                                for (final String member : members)
                                                {
                                                    final SonosController controllerTemp = allControllers.get(member);
                                                    if (controllerTemp != null)
                                                    {
                                                        controllerTemp.active = true;
                                                        controllerTemp.pause();
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    else for (final String member : members)
                                    {
                                        final SonosController controllerTemp = allControllers.get(member);
                                        if (controllerTemp != null) controllerTemp.active = true;
                                    }
                                }

                                // The shared collections are replaced only after the current UUID
                                // has been settled, so UI code reading them sees the new
                                // coordinator.
                                Utils.allControllers = allControllers;
                                Utils.allSingles = allSingles;
                                Utils.allGroups = allGroups;

                                // Controllers, room UI and group title are refreshed on the UI
                                // thread and a toast is shown; sonosing is cleared last.
                                activity.runOnUiThread(() ->
                                {
                                    Utils.updateControllers(activity);
                                    activity.updateSonosRoomUI();
                                    activity.updateGroupTitle();
                                    activity.showToast(R.string.sonostube_group_change);
                                    Utils.sonosing = false;
                                });
                            }
                        }
                    }
                }

                // The poll reschedules whatever the outcome, including failed fetches and
                // unchanged topology.
                hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
                hCheckSonosTopology.postDelayed(mCheckSonosTopology, CHECK_SONOS_INTERVAL);
            }).start();
        }
    };

    /**
     * Every second, copies the cast target's position into activity.playerPosition and updates the
     * position text and seek bar.
     */
    private final Runnable mUpdateFromCast = new Runnable()
    {
        @Override
        public void run()
        {
            if (stoppingUpdateFromCast) return;

            // The repost happens only inside the UI block, so if castUtility is null when a run
            // starts, the loop ends until postUpdateFromCast is called again.
            if (activity.castUtility != null) activity.runOnUiThread(() ->
            {
                activity.playerPosition = activity.castUtility.getPlayerPosition();
                activity.tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                activity.sbProgress.setProgress(activity.playerUtility.getProgressValue(activity.playerPosition));
                // Unlike the other loops, no removeCallbacks comes before this repost, so posting
                // it twice leaves two refresh chains running.
                hUpdateFromCast.postDelayed(mUpdateFromCast, UPDATE_CAST_INTERVAL);
            });
        }
    };
}
