/*
 * Plays one media item on two outputs that are kept aligned. A muted local VideoPlayer, or a cast
 * session, shows the picture, while the controller looked up by Utils.curUUID is given an HTTP
 * audio path and DIDL-Lite metadata through controller.initialize. The entry points
 * playYouTubeMedia, loadStorageMedia and playStorageMedia all reset state through
 * initializePlayer. Worker threads then resolve stream URLs or convert local files with FFmpeg,
 * and end in setSource on the player. VideoCallback events consume the flags
 * activity.videoPrepared and activity.audioPrepared, which play() arms once per restart. Failures
 * funnel into skipError, which moves on to another item or shows a dialog; shared state lives in
 * static Utils fields and activity fields also used by other helpers.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.bumptech.glide.Glide;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.PlaybackHistoryFragment;
import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Model.ShuffleArray;
import frontier.sonostube.Model.UriHelpers;
import frontier.sonostube.Player.VideoCallback;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;
import frontier.sonostube.Utils.ListMode;
import frontier.sonostube.Utils.MediaSource;
import frontier.sonostube.Utils.PlayOrder;
import frontier.sonostube.Utils.PlaybackMode;
import frontier.sonostube.YouTube.YouTube;
import frontier.sonostube.YouTube.YouTubeExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static frontier.sonostube.Program.match;
import static frontier.sonostube.Utils.converCount;
import static frontier.sonostube.Utils.convertDuration;
import static frontier.sonostube.Utils.formatMilliseconds;
import static org.apache.commons.text.StringEscapeUtils.unescapeXml;

/**
 * Registered as the player's VideoCallback in the constructor, so preparation, buffering, start,
 * pause, completion, progress and error events from the VideoPlayer all arrive in the overrides
 * below. Public methods post their work to the UI thread with runOnUiThread, so worker threads may
 * call them directly.
 */
public class PlayerUtility implements VideoCallback {
    /**
     * The widget fields hold the activity's own view references, copied once in the constructor,
     * so the activity must have created its views and its player before this object is built.
     */
    private MainActivity activity;
    private VideoPlayer player;
    private PlayerLayout lPlayer;
    private TextView tvTitle, tvPosition, tvDuration;
    private ImageView ivHint, ivCastTV, ivBlackScreen, ivAudio;
    private ImageButton ibOrder, ibPlay, ibBackward, ibForward, ibResync, ibReplay;
    private ImageButton ibFullscreen;
    private ProgressBar pbPlayer;
    private SeekBar sbProgress;
    private CircleProgressView cpvDecode;
    private TelephonyManager telephonyManager;

    /**
     * Milliseconds of buffered media ahead of activity.playerPosition that onLoading requires
     * before starting the local player; near the end of the item the requirement shrinks to what
     * is left.
     */
    private static final int BUFFER_EDGE = 10000;
    /**
     * Extraction attempt counter for the current item. The entry points reset it to 0 and
     * extractVideoAgain increments it before each retry. The Program.parseURL branches force it to
     * 2, so that attempt is the last one unless a Related fetch is still running.
     */
    private int extractTimes;
    /**
     * bRingedCalled records that a call rang or went off-hook since the last idle state.
     * bPausedCall records that this listener itself paused playback for that call, so idle resumes
     * playback only in that case.
     */
    private boolean bRingedCalled, bPausedCall;
    /**
     * Gates the FFmpeg statistics callback so the decode circle follows only the mp4 transcode in
     * convertToMp4; the mp3 extraction runs clear it so they don't move the circle.
     */
    private boolean bUpdateFFmpegStatistics;

    /**
     * Wires the buttons, the seek bar and the FFmpeg callbacks. The telephony manager is fetched
     * here, but call state is only observed after startListenCall.
     */
    public PlayerUtility(MainActivity activity) {
        this.activity = activity;
        this.player = activity.player;
        this.lPlayer = activity.lPlayer;
        this.tvTitle = activity.tvTitle;
        this.tvPosition = activity.tvPosition;
        this.tvDuration = activity.tvDuration;
        this.ivHint = activity.ivHint;
        this.ivCastTV = activity.ivCastTV;
        this.ivBlackScreen = activity.ivBlackScreen;
        this.ivAudio = activity.ivAudio;
        this.ibOrder = activity.ibOrder;
        this.ibPlay = activity.ibPlay;
        this.ibBackward = activity.ibBackward;
        this.ibForward = activity.ibForward;
        this.ibResync = activity.ibResync;
        this.ibReplay = activity.ibReplay;
        this.ibFullscreen = activity.ibFullscreen;
        this.pbPlayer = activity.pbPlayer;
        this.sbProgress = activity.sbProgress;
        this.cpvDecode = activity.cpvDecode;
        this.telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        extractTimes = 0;
        bRingedCalled = false;
        bPausedCall = false;
        bUpdateFFmpegStatistics = false;

        player.setCallback(this);
        ibPlay.setOnClickListener(v -> toggle());
        activity.ibPrev.setOnClickListener(v -> playPrev());
        activity.ibNext.setOnClickListener(v -> playNext());
        // Delay-video nudge. In local mode the picture plays at half speed for 1000 ms, so it
        // advances only 500 ms and ends about 500 ms behind the audio before normal speed returns.
        // Cast mode does the same through setPlaybackRate, and does nothing without a cast
        // session.
        ibBackward.setOnClickListener(v -> {
            if (Utils.playbackMode == PlaybackMode.Local) {
                activity.videoUtility.showController();
                ivHint.setImageResource(R.mipmap.delay_video);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(0.5f);
                // A Handler built with no arguments uses the current thread's looper; click
                // listeners run on the UI thread, so the speed reset and hint hiding run there
                // too.
                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            } else {
                if (activity.castUtility != null) {
                    ivHint.setImageResource(R.mipmap.delay_video);
                    ivHint.setVisibility(View.VISIBLE);
                    activity.castUtility.setPlaybackRate(0.5);
                    new Handler().postDelayed(() -> {
                        activity.castUtility.setPlaybackRate(1.0);
                        ivHint.setVisibility(View.INVISIBLE);
                    }, 1000);
                }
            }
        });
        // Opposite nudge: 1.5x speed for 1000 ms moves the picture 1500 ms, about 500 ms ahead of
        // the audio, before the rate returns to 1.0.
        ibForward.setOnClickListener(v -> {
            if (Utils.playbackMode == PlaybackMode.Local) {
                activity.videoUtility.showController();
                ivHint.setImageResource(R.mipmap.delay_audio);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(1.5f);
                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            } else {
                if (activity.castUtility != null) {
                    ivHint.setImageResource(R.mipmap.delay_audio);
                    ivHint.setVisibility(View.VISIBLE);
                    activity.castUtility.setPlaybackRate(1.5);
                    new Handler().postDelayed(() -> {
                        activity.castUtility.setPlaybackRate(1.0);
                        ivHint.setVisibility(View.INVISIBLE);
                    }, 1000);
                }
            }
        });
        ibResync.setOnClickListener(v -> resync());
        ibReplay.setOnClickListener(v -> replayVideo());

        // A maximum of 1000 gives the bar per-mille resolution. getProgressValue and
        // getPositionValue convert between this scale and milliseconds of activity.playerDuration.
        sbProgress.setMax(1000);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stop automatic slider updates while the user drags it
                activity.autoTimeSlider = false;
                // Both sides are paused while the thumb is dragged, so neither keeps playing past
                // the position being chosen. The local pause also restarts the controls' hide
                // timer.
                pauseVideo(false, true);
                // Controller calls are made on a new thread here, as elsewhere in this class,
                // keeping them off the UI thread.
                new Thread(() -> {
                    if (Utils.curUUID != null) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.pause();
                        }
                    }
                }).start();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write activity.playerPosition. The setProgress calls from
                // onVideoProgressUpdate arrive with fromUser false and are ignored here.
                if (fromUser) {
                    activity.playerPosition = getPositionValue(progress);
                    tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
                    hideAfterTimeout();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Pending runnables from the previous state are removed so none of them acts on
                // the old position after the seek.
                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();

                // The play button gives way to the spinner until onStarted restores it with the
                // pause icon.
                ibPlay.setVisibility(View.INVISIBLE);
                activity.helperUtility.updatePlayerNotificationPlayPause(false);
                pbPlayer.setVisibility(View.VISIBLE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                    activity.updatePictureInPictureActions(true, false);
                }

                // lastBufferTime goes back to 0, as in onPrepared. onError only tries the
                // alternate stream while it is still 0.
                activity.lastBufferTime = 0;
                // Same restart sequence as play(). audioPrepared lets onPlaybackReady seek the
                // controller once, and videoPrepared lets onLoading or onImmediatePlay start the
                // local player once.
                activity.audioPrepared = true;
                if (Utils.playbackMode == PlaybackMode.Local) {
                    activity.videoPrepared = true;
                    player.seekTo(activity.playerPosition);
                    hideAfterTimeout();
                } else {
                    // In cast mode the cast session is seeked instead; without one the drag only
                    // moves the displayed position.
                    if (activity.castUtility != null) {
                        activity.castUtility.seek(activity.playerPosition);
                    }
                }
            }
        });

        Config.enableRedirection();
        // Worked example: a statistics time of 30000 on a 120000 ms file gives 100 * 30000 /
        // 120000 = 25 on the circle. Nothing is set when the duration is 0 or no storage item is
        // current; convertToMp4 spins the circle instead in that case.
        Config.enableStatisticsCallback(statistics -> {
            if (bUpdateFFmpegStatistics && Utils.curStorageVideo != null && Utils.curStorageVideo.duration > 0) {
                float value = 100.f * statistics.getTime() / Utils.curStorageVideo.duration;
                // The value reaches the view through runOnUiThread, not from the callback's own
                // thread.
                activity.runOnUiThread(() -> cpvDecode.setValue(value));
            }
        });
        Config.enableLogCallback(logMessage -> {

        });
    }

    /**
     * Pauses for calls when Utils.pauseWhenCall is set and resumes afterwards. It only receives
     * events between startListenCall and stopListenCall.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                bRingedCalled = true;
                if (Utils.pauseWhenCall) {
                    activity.runOnUiThread(() -> {
                        // Playback is paused only if something is actually playing, locally or on
                        // the cast session. This keeps bPausedCall false for an item that was
                        // already paused, so it is not resumed when the call ends.
                        if ((Utils.playbackMode == PlaybackMode.Local && player.isPlaying()) ||
                                (Utils.playbackMode == PlaybackMode.Cast && activity.castUtility != null && activity.castUtility.isPlaying())) {
                            bPausedCall = true;
                            pause();
                        }
                    });
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Idle is handled only after a ring or off-hook; an idle report with no call seen
                // does nothing.
                if (bRingedCalled) {
                    bRingedCalled = false;
                    if (Utils.pauseWhenCall && bPausedCall) {
                        activity.runOnUiThread(PlayerUtility.this::play);
                    } else if (Utils.playbackMode == PlaybackMode.Local && Utils.curUUID != null) {
                        new Thread(() -> {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                String playbackStatus = controller.getPlaybackStatus();
                                // The status string is compared exactly with PLAYING; any other
                                // status leaves the player alone.
                                if (playbackStatus.equals("PLAYING")) {
                                    long trackTime = controller.currentTrackTime();
                                    activity.runOnUiThread(() -> {
                                        if (trackTime >= 0) {
                                            player.pause();
                                            activity.playerPosition = trackTime;
                                            play();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    // Cleared on every idle after a call, so a later call starts with a fresh
                    // decision.
                    bPausedCall = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Off-hook also sets the flag, so an outgoing call followed by idle goes through
                // the same idle handling as an answered incoming one.
                bRingedCalled = true;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Runs when a local source is ready. The local player is muted so it carries picture only, and
     * the position resets to 0. The duration comes from the player, and the slider stays dimmed
     * and disabled until onStarted. checkBufferStatus(true) switches on the buffer reports that
     * onLoading consumes.
     */
    @Override
    public void onPrepared(VideoPlayer player) {
        activity.videoPrepared = true;
        player.mute();
        activity.playerPosition = 0;
        tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
        sbProgress.setProgress(getProgressValue(activity.playerPosition));
        sbProgress.setEnabled(false);
        sbProgress.setAlpha(0.5f);
        activity.playerDuration = player.getDuration();
        tvDuration.setText(formatMilliseconds(activity.playerDuration, false));
        activity.lastBufferTime = 0;
        player.checkBufferStatus(true);
    }

    /**
     * Called with the buffered position while buffer checks are on; starts the local player once
     * enough lies ahead, following the rule stated below.
     */
    @Override
    public void onLoading(VideoPlayer player, long bufferPosition) {
        // Not allowed to start the buffer and resume playback until:
        // 1. Reach the specified bufferedPosition_edge OR
        // 2. The buffered length reaches the remaining length of the completion

        double bufferedPosition_edge = (activity.playerDuration - activity.playerPosition < BUFFER_EDGE ? (activity.playerDuration - activity.playerPosition - 1000) : BUFFER_EDGE);
        // Worked example: duration 60000 and position 55000 leave 5000, which is below
        // BUFFER_EDGE, so the edge is 4000 and buffering must reach 59000. With 500 ms left the
        // formula gives -500, clamped here to 0 so any buffer suffices. Far from the end the edge
        // stays 10000.
        if (bufferedPosition_edge < 0) {
            bufferedPosition_edge = 0;
        }
        // videoPrepared is cleared before the start, so later buffer reports can't start the
        // player again, and checkBufferStatus(false) stops those reports.
        if (activity.videoPrepared && (bufferPosition - activity.playerPosition) >= bufferedPosition_edge) {
            activity.videoPrepared = false;
            player.checkBufferStatus(false);
            player.start(true);
        }
    }

    /**
     * Starts at once without the buffer threshold, guarded by the same one-shot videoPrepared flag
     * as onLoading.
     */
    @Override
    public void onImmediatePlay(VideoPlayer player) {
        if (activity.videoPrepared) {
            activity.videoPrepared = false;
            player.checkBufferStatus(false);
            player.start(true);
        }
    }

    /**
     * Aligns the controller with the local player's start. playerPosition is re-derived from the
     * slider, so it is rounded to the bar's resolution: with a 200000 ms duration, steps are 200
     * ms and progress 250 gives 50000. audioPrepared makes this a single seek per play(), and
     * postCatchSonosPlay is armed before the seek is sent.
     */
    @Override
    public void onPlaybackReady() {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeSwitchStream();
        activity.playerPosition = getPositionValue(sbProgress.getProgress());
        if (activity.audioPrepared && Utils.curUUID != null) {
            activity.audioPrepared = false;
            activity.runnableUtility.postCatchSonosPlay();
            new Thread(() -> {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    // A null seek result counts as failure and is retried up to 3 more times, 4
                    // attempts in all. The target is formatMilliseconds with its second argument
                    // true, unlike the false form used for the on-screen labels.
                    String errorString = controller.seek(formatMilliseconds(activity.playerPosition, true));
                    int tries = 0;
                    while (errorString == null && tries < 3) {
                        ++tries;
                        errorString = controller.seek(formatMilliseconds(activity.playerPosition, true));
                    }
                    // Once every attempt has failed, Utils.reviewed is set and stored under a key
                    // suffixed with Utils.appVer. A dialog is offered only if the window has focus
                    // and a YouTube item is current.
                    if (errorString == null) {
                        activity.runOnUiThread(() -> {
                            Utils.reviewed = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            editor.apply();
                            if (activity.hasWindowFocus() && Utils.curYTVideo != null) {
                                int textColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                                int backColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                                int greyColor = (Utils.darkMode) ? 155 : 100;
                                int itemColor = Color.rgb(greyColor, greyColor, greyColor);
                                try {
                                    // Exceptions from building or showing the dialog are
                                    // swallowed, and Program.updateConfig still runs afterwards.
                                    new MaterialDialog.Builder(activity)
                                            .titleColor(textColor)
                                            .backgroundColor(backColor)
                                            .contentColor(itemColor)
                                            .title(R.string.app_name)
                                            .content(getString(R.string.sonostube_error_audio) + " [Error Code 4]")
                                            .positiveText(R.string.sonostube_send_us)
                                            .negativeText(R.string.sonostube_close)
                                            .autoDismiss(false)
                                            .cancelable(false)
                                            .onPositive((dialog, which) -> {
                                                StringBuilder stringBuilder = new StringBuilder(getString(R.string.sonostube_error_audio) + " [Error Code 4]");
                                                if (Utils.curYTVideo != null) {
                                                    stringBuilder.append("\n\nYouTube: ");
                                                    stringBuilder.append(Utils.curYTVideo.mediaId);
                                                    stringBuilder.append("\n\nPlayer Position: ");
                                                    stringBuilder.append(activity.playerPosition);
                                                    stringBuilder.append("\n\nPlayer Duration: ");
                                                    stringBuilder.append(activity.playerDuration);
                                                    if (Utils.videoStreamUrl != null) {
                                                        // The expire value captured from the stream URL is
                                                        // reported next to the current time in epoch
                                                        // seconds, so the two can be compared in the report.
                                                        String videoTimeStamp = match(".*expire=(\\d+)(.*)", Utils.videoStreamUrl);
                                                        if (videoTimeStamp != null) {
                                                            stringBuilder.append("\n\nVideo Time Stamp: ");
                                                            stringBuilder.append(videoTimeStamp);
                                                            stringBuilder.append("\n\nCurrent Time Stamp: ");
                                                            stringBuilder.append(System.currentTimeMillis() / 1000L);
                                                        }
                                                    }
                                                } else if (Utils.curStorageVideo == null) {
                                                    stringBuilder.append("\n\n").append(getString(R.string.sonostube_no_video_loaded));
                                                }
                                                activity.sendErrorToUs(stringBuilder.toString());
                                                // Both buttons end playback the same way: YouTube
                                                // items call stopPlayer, and storage items call
                                                // closePlayer.
                                                if (Utils.mediaSource == MediaSource.YouTube) {
                                                    activity.helperUtility.stopPlayer();
                                                } else {
                                                    activity.helperUtility.closePlayer();
                                                }
                                                dialog.dismiss();
                                            })
                                            .onNegative((dialog, which) -> {
                                                if (Utils.mediaSource == MediaSource.YouTube) {
                                                    activity.helperUtility.stopPlayer();
                                                } else {
                                                    activity.helperUtility.closePlayer();
                                                }
                                                dialog.dismiss();
                                            })
                                            .positiveColorRes(R.color.blue)
                                            .negativeColorRes(R.color.red)
                                            .show();
                                } catch (Exception ignored) {
                                }
                                Program.updateConfig(activity);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Switches the UI to the playing state: spinner hidden, pause icon, slider and resync enabled,
     * and the nudge buttons only with Utils.enabledAdvancedSync. autoTimeSlider resumes the slider
     * tracking that a drag turned off. The periodic status check is removed and then reposted, so
     * only one is pending.
     */
    @Override
    public void onStarted() {
        activity.runnableUtility.removeCheckSonosStatus();
        activity.autoTimeSlider = true;
        pbPlayer.setVisibility(View.GONE);
        // bShowAudio comes from onMediaFormatChange. When it is set, the audio artwork is shown
        // over a black screen instead of the video surface.
        if (Utils.bShowAudio) {
            ivBlackScreen.setVisibility(View.VISIBLE);
            ivAudio.setVisibility(View.VISIBLE);
        } else {
            ivBlackScreen.setVisibility(View.GONE);
            ivAudio.setVisibility(View.GONE);
        }

        ibPlay.setImageResource(R.mipmap.pause);
        Utils.isPauseIcon = true;
        ibPlay.setVisibility(View.VISIBLE);
        activity.helperUtility.updatePlayerNotificationPlayPause(true);
        sbProgress.setEnabled(true);
        sbProgress.setAlpha(1.0f);
        ibResync.setEnabled(true);
        ibResync.setAlpha(1.0f);
        if (Utils.enabledAdvancedSync) {
            ibBackward.setVisibility(View.VISIBLE);
            ibForward.setVisibility(View.VISIBLE);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, true);
        }
        activity.runnableUtility.postDelayedCheckSonosStatus();
        // updateVideoSize runs last, after the overlays above have been set for the current media
        // type.
        player.updateVideoSize();
    }

    /**
     * Counterpart of onStarted: status checks stop, the play icon returns, and resync and both
     * nudge buttons are disabled while paused.
     */
    @Override
    public void onPaused() {
        activity.runnableUtility.removeCheckSonosStatus();
        ibPlay.setImageResource(R.mipmap.play);
        Utils.isPauseIcon = false;
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5f);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, false);
        }
    }

    /**
     * When the local player stalls, both sides pause, and play() restarts them from
     * activity.playerPosition through the buffer threshold again. If no controller is registered
     * for Utils.curUUID, this callback leaves the player untouched.
     */
    @Override
    public void onBuffering(VideoPlayer player) {
        SonosController controller = Utils.allControllers.get(Utils.curUUID);
        if (controller != null) {
            player.pause();
            new Thread(() -> {
                controller.pause();
                // play() posts itself to the UI thread, so calling it from this worker after the
                // controller pause is allowed and keeps the order pause, then restart.
                play();
            }).start();
        }
    }

    /**
     * Clears runnables and resets the position and controls, then chooses what follows. RepeatOne
     * restarts the same storage or YouTube item. A YouTube item in Related mode continues only
     * with Utils.autoplay, and shows a dialog when no next related video is known. Other list
     * modes play Utils.nextYTVideo when there is one. A storage item without RepeatOne simply
     * stays stopped.
     */
    @Override
    public void onCompletion(VideoPlayer player) {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();

        activity.playerPosition = 0;
        tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
        sbProgress.setProgress(getProgressValue(activity.playerPosition));
        sbProgress.setEnabled(true);
        sbProgress.setAlpha(1.0f);
        ibPlay.setImageResource(R.mipmap.play);
        Utils.isPauseIcon = false;
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5f);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, false);
        }

        if (Utils.selPlayOrder == PlayOrder.RepeatOne) {
            Program.clearRelatedHistory();
            if (Utils.curStorageVideo != null) {
                playStorageMedia(Utils.curStorageVideo, true);
            } else {
                playYouTubeMedia(Utils.curYTVideo);
            }
        } else {
            if (Utils.curYTVideo != null) {
                if (Utils.selListMode == ListMode.Related) {
                    if (Utils.autoplay) {
                        if (Utils.nextYTVideo == null) {
                            // togglePlay(false) runs before the dialog, and the slider stays
                            // enabled while the dialog explains that no related video exists.
                            player.togglePlay(false);
                            activity.runOnUiThread(() -> {
                                sbProgress.setEnabled(true);
                                sbProgress.setAlpha(1.0f);
                            });
                            int textColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                            int backColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                            int greyColor = (Utils.darkMode) ? 155 : 100;
                            int itemColor = Color.rgb(greyColor, greyColor, greyColor);
                            activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                    .titleColor(textColor)
                                    .backgroundColor(backColor)
                                    .contentColor(itemColor)
                                    .title(R.string.app_name)
                                    .content(R.string.sonostube_no_related_videos)
                                    .negativeText(R.string.sonostube_close)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .negativeColorRes(R.color.red)
                                    .show());
                        } else {
                            playYouTubeMedia(Utils.nextYTVideo);
                        }
                    }
                } else {
                    if (Utils.nextYTVideo != null) {
                        playYouTubeMedia(Utils.nextYTVideo);
                    }
                }
            }
        }
    }

    /**
     * Stops both sides, then decides on a worker thread between one stream fallback and skipError.
     * The fallback needs a YouTube item that never buffered (lastBufferTime 0) and an
     * optionalVideoStreamUrl that differs from the current video URL. It reinitializes the
     * controller and switches the video source to that alternate URL. Afterwards videoStreamUrl
     * equals optionalVideoStreamUrl, so a second error on the same item goes straight to
     * skipError.
     */
    @Override
    public void onError(String errorMessage) {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();

        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5f);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        activity.videoPrepared = false;
        activity.audioPrepared = false;
        player.stop();
        if (activity.castUtility != null) {
            activity.castUtility.stop();
        }
        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    controller.stop();
                    if (Utils.curYTVideo != null && activity.lastBufferTime == 0 && Utils.optionalVideoStreamUrl != null && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {
                        // A null initialize result counts as failure. Up to 3 retries follow, each
                        // preceded by stop(), for 4 attempts in all.
                        String errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        int tries = 0;
                        while (errorString == null && tries < 3) {  // Try initialize until successful
                            ++tries;
                            controller.stop();
                            errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        }
                        if (errorString == null) {
                            // Checked again because the retries take time, and another item may
                            // have replaced the YouTube one; skipError is skipped in that case.
                            if (Utils.curYTVideo != null) {
                                skipError(errorMessage);
                            }
                        } else {
                            activity.runOnUiThread(() -> {
                                // The alternate URL is used on its own, so playerAudioStreamUrl is
                                // cleared, matching how b-keys are used in extractVideo(JSONArray,
                                // ...).
                                Utils.videoStreamUrl = Utils.optionalVideoStreamUrl;
                                Utils.playerAudioStreamUrl = null;
                                activity.audioPrepared = true;
                                if (Utils.playbackMode == PlaybackMode.Local) {
                                    if (Utils.videoStreamUrl != null) {
                                        Uri videoUri = Uri.parse(Utils.videoStreamUrl);
                                        if (videoUri != null) {
                                            player.setSource(videoUri, false, true);
                                        } else {
                                            skipError(activity.getString(R.string.sonostube_error_video) + " [Error Code 5]");
                                        }
                                    }
                                } else {
                                    if (activity.castUtility != null && Utils.videoStreamUrl != null) {
                                        Uri videoUri = Uri.parse(Utils.videoStreamUrl);
                                        if (videoUri != null) {
                                            // In cast mode the local player still gets the source,
                                            // with false as its last argument, and the cast
                                            // session loads the current YouTube item from position
                                            // 0.
                                            player.setSource(videoUri, false, false);
                                        } else {
                                            skipError(activity.getString(R.string.sonostube_error_video) + " [Error Code 6]");
                                        }
                                        activity.castUtility.loadCastVideo(null, Utils.curYTVideo, 0);
                                    }
                                }
                            });
                        }
                    } else {
                        // Without the fallback conditions the error goes straight to skipError,
                        // provided an item is still current.
                        if (Utils.curStorageVideo != null || Utils.curYTVideo != null) {
                            skipError(errorMessage);
                        }
                    }
                } else {
                    if (Utils.curStorageVideo != null || Utils.curYTVideo != null) {
                        skipError(errorMessage);
                    }
                }
            } else {
                if (Utils.curStorageVideo != null || Utils.curYTVideo != null) {
                    skipError(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Ignored while autoTimeSlider is false, which lasts from the start of a drag until onStarted,
     * so the thumb doesn't jump away from the user's finger.
     */
    @Override
    public void onVideoProgressUpdate(long playerPosition) {
        if (activity.autoTimeSlider) {
            activity.playerPosition = playerPosition;
            tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
            sbProgress.setProgress(getProgressValue(activity.playerPosition));
        }
    }

    /**
     * The player requests a conversion; convertToMp4 transcodes the file and plays the converted
     * pair once it is ready.
     */
    @Override
    public void onStorageMediaConvert(StorageMedia storageMedia) {
        convertToMp4(storageMedia);
    }

    /**
     * Only stored here; onStarted reads it to choose between the video surface and the audio
     * artwork.
     */
    @Override
    public void onMediaFormatChange(boolean isAudio) {
        Utils.bShowAudio = isAudio;
    }

    /**
     * Loads a YouTube item. On the UI thread it cancels any FFmpeg run, resets through
     * initializePlayer, stores the item as Utils.curYTVideo, fills the header and computes
     * neighbours for list modes. A worker then stops the controller and starts extraction, and in
     * Related mode it fetches the related list in parallel. A null argument reports through
     * skipError but the method still runs to its end with no current item.
     */
    public void playYouTubeMedia(YouTubeMedia youtubeMedia) {
        activity.runOnUiThread(() -> {
            Utils.mediaSource = MediaSource.YouTube;
            Program.cancelFFmpeg(activity);
            initializePlayer();

            YouTubeMedia curYTMedia = null;
            if (youtubeMedia != null) {
                // Utils.curYTVideo receives a new YouTubeMedia built from the argument, and
                // Utils.curStorageVideo is cleared so the two sources never both look current.
                curYTMedia = new YouTubeMedia(youtubeMedia);
                Utils.curStorageVideo = null;
                Utils.curYTVideo = curYTMedia;
            } else {
                skipError(getString(R.string.sonostube_error_video) + " [Error Code 7]");
            }
            // Cleared before the neighbours are recomputed. In Related mode it stays null until
            // the related fetch below fills it.
            Utils.nextYTVideo = null;
            if (curYTMedia != null) {
                tvDuration.setText(curYTMedia.duration);
                tvTitle.setText(curYTMedia.title);
                // Scrolling uses the item's list position and is skipped for Related mode and for
                // negative positions.
                if (Utils.selListMode != ListMode.Related && curYTMedia.position >= 0) {
                    activity.helperUtility.scrollDetailList(curYTMedia.position + 1);
                }
                if (curYTMedia.thumbnailURL != null && !activity.isFinishing()) {
                    try {
                        // Glide throws IllegalArgumentException for a destroyed activity;
                        // isFinishing is checked first and the exception is swallowed for the
                        // remaining cases.
                        Glide.with(activity).load(curYTMedia.thumbnailURL).into(ivCastTV);
                    } catch (IllegalArgumentException ignored) {
                    }
                } else {
                    ivCastTV.setImageResource(R.color.transparent);
                }
                if (Utils.selListMode != ListMode.Related) {  // Related videos are loaded in a separate thread below
                    int detailCount = Utils.detailList.size();
                    if (0 < detailCount) {
                        // Neighbours go to Utils.preYTVideo and Utils.nextYTVideo, and each
                        // neighbour's position field is set to its index, which changes the list
                        // entries themselves. Worked example with 5 items at index 4: KeepOrder
                        // and RepeatOne give previous index 3 and no next item, while RepeatAll
                        // wraps next to index 0. At index 0, RepeatAll wraps previous to index 4.
                        int detailIndex = Program.getIndexOfDetailList(curYTMedia.mediaId);
                        switch (Utils.selPlayOrder) {
                            case KeepOrder:
                            case RepeatOne:
                                if (0 < detailIndex) {
                                    Utils.preYTVideo = Utils.detailList.get(detailIndex - 1);
                                    Utils.preYTVideo.position = detailIndex - 1;
                                } else {
                                    Utils.preYTVideo = null;
                                }
                                if (detailIndex < detailCount - 1) {
                                    Utils.nextYTVideo = Utils.detailList.get(detailIndex + 1);
                                    Utils.nextYTVideo.position = detailIndex + 1;
                                } else {
                                    Utils.nextYTVideo = null;
                                }
                                break;
                            case RepeatAll:
                                if (0 < detailIndex) {
                                    Utils.preYTVideo = Utils.detailList.get(detailIndex - 1);
                                    Utils.preYTVideo.position = detailIndex - 1;
                                } else {
                                    Utils.preYTVideo = Utils.detailList.get(detailCount - 1);
                                    Utils.preYTVideo.position = detailCount - 1;
                                }
                                if (detailIndex < detailCount - 1) {
                                    Utils.nextYTVideo = Utils.detailList.get(detailIndex + 1);
                                    Utils.nextYTVideo.position = detailIndex + 1;
                                } else {
                                    Utils.nextYTVideo = Utils.detailList.get(0);
                                    Utils.nextYTVideo.position = 0;
                                }
                                break;
                            case Shuffle:
                                // ShuffleArray is refreshed for the current list size. A -1
                                // neighbour falls back to the current index, so previous or next
                                // may be the current item itself and the buttons still show.
                                ShuffleArray.updateArray(detailCount);
                                int preIndex = ShuffleArray.getPrev(detailIndex);
                                int nextIndex = ShuffleArray.getNext(detailIndex);
                                preIndex = (preIndex == -1) ? detailIndex : preIndex;
                                nextIndex = (nextIndex == -1) ? detailIndex : nextIndex;
                                Utils.preYTVideo = Utils.detailList.get(preIndex);
                                Utils.preYTVideo.position = preIndex;
                                Utils.nextYTVideo = Utils.detailList.get(nextIndex);
                                Utils.nextYTVideo.position = nextIndex;
                                break;
                        }
                        // The buttons follow the computed neighbours. An empty list leaves them
                        // hidden, as initializePlayer set them.
                        activity.showPreButton(Utils.preYTVideo != null);
                        activity.showNextButton(Utils.nextYTVideo != null);
                    }
                    activity.helperUtility.updateDetailList();
                }
            } else {
                skipError(getString(R.string.sonostube_error_video) + " [Error Code 8]");
            }
            YouTubeMedia tempYTMedia = curYTMedia;
            // The controller is stopped on this worker before extraction begins, so the previous
            // audio doesn't continue while the new streams are resolved.
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                    }
                }
                if (tempYTMedia != null) {
                    if (Utils.selListMode == ListMode.Related) {
                        // The detail list is emptied and fetchingRelated set. While it stays true,
                        // extractVideoAgain keeps retrying past its usual limit in Related mode.
                        clearDetailList();
                        YouTube.fetchingRelated = true;
                        activity.runOnUiThread(() -> {
                            if (activity.isPlayerFullscreen()) {
                                activity.helperUtility.showDetailLoading(true);
                            }
                        });
                        extractTimes = 0;
                        // Extraction starts first on this worker, and the related fetch runs on
                        // its own thread, so neither waits for the other.
                        extractVideo(tempYTMedia, false);
                        new Thread(() -> {
                            List<YouTubeMedia> mediaList = new ArrayList<>();
                            // Related ids are fetched first, then their details come in one
                            // request asking for the snippet, contentDetails and statistics parts.
                            List<String> ids = YouTube.getPlayerRelatedVideos(tempYTMedia.mediaId);
                            if (ids != null && 0 < ids.size()) {
                                try {
                                    JSONObject jsonObject = YouTube.getVideoDetails(ids.toArray(), "snippet,contentDetails,statistics");
                                    if (jsonObject != null) {
                                        JSONArray itemArray = jsonObject.getJSONArray("items");
                                        for (int i = 0; i < itemArray.length(); i++) {
                                            JSONObject mediaObj = itemArray.getJSONObject(i);
                                            String mediaId = null;
                                            if (mediaObj.has("id")) {
                                                mediaId = mediaObj.getString("id");
                                            }
                                            if (mediaId != null && mediaObj.has("snippet")) {
                                                JSONObject snippetObj = mediaObj.getJSONObject("snippet");
                                                // An item is dropped when liveBroadcastContent is
                                                // anything but none, when it has no title, when it
                                                // is blocked in Utils.ipRegionCode, or when its
                                                // duration is PT0S.
                                                if (snippetObj.has("liveBroadcastContent") && !snippetObj.getString("liveBroadcastContent").equals("none")) {
                                                    continue;
                                                }
                                                String title = null;
                                                if (snippetObj.has("title")) {
                                                    title = unescapeXml(snippetObj.getString("title"));
                                                }
                                                if (title == null) {
                                                    continue;
                                                }
                                                String description = null;
                                                if (snippetObj.has("description")) {
                                                    description = snippetObj.getString("description");
                                                }
                                                String categoryId = null;
                                                if (snippetObj.has("categoryId")) {
                                                    categoryId = snippetObj.getString("categoryId");
                                                }
                                                String channelTitle = null;
                                                if (snippetObj.has("channelTitle")) {
                                                    channelTitle = snippetObj.getString("channelTitle");
                                                }
                                                String publishTime = null;
                                                if (snippetObj.has("publishedAt")) {
                                                    publishTime = snippetObj.getString("publishedAt");
                                                }
                                                String small_thumbnail = null;
                                                String large_thumbnail = null;
                                                // The small thumbnail comes from medium. The large
                                                // one prefers maxres, then standard, then high, and
                                                // otherwise reuses the small one. A missing medium
                                                // falls back to YouTube.getVideoThumbnail, and a
                                                // still missing large copies the small one.
                                                if (snippetObj.has("thumbnails")) {
                                                    JSONObject thumbnails = snippetObj.getJSONObject("thumbnails");
                                                    if (thumbnails.has("medium")) {
                                                        JSONObject thumbnail = thumbnails.getJSONObject("medium");
                                                        if (thumbnail.has("url")) {
                                                            small_thumbnail = thumbnail.getString("url");
                                                        }
                                                    }
                                                    if (thumbnails.has("maxres")) {
                                                        JSONObject thumbnail = thumbnails.getJSONObject("maxres");
                                                        if (thumbnail.has("url")) {
                                                            large_thumbnail = thumbnail.getString("url");
                                                        }
                                                    } else if (thumbnails.has("standard")) {
                                                        JSONObject thumbnail = thumbnails.getJSONObject("standard");
                                                        if (thumbnail.has("url")) {
                                                            large_thumbnail = thumbnail.getString("url");
                                                        }
                                                    } else if (thumbnails.has("high")) {
                                                        JSONObject thumbnail = thumbnails.getJSONObject("high");
                                                        if (thumbnail.has("url")) {
                                                            large_thumbnail = thumbnail.getString("url");
                                                        }
                                                    } else {
                                                        large_thumbnail = small_thumbnail;
                                                    }
                                                }
                                                if (small_thumbnail == null) {
                                                    small_thumbnail = YouTube.getVideoThumbnail(mediaId);
                                                }
                                                if (large_thumbnail == null) {
                                                    large_thumbnail = small_thumbnail;
                                                }
                                                String duration = null;
                                                String definition = null;
                                                if (mediaObj.has("contentDetails")) {
                                                    JSONObject content = mediaObj.getJSONObject("contentDetails");

                                                    if (content.has("regionRestriction")) {
                                                        JSONObject restriction = content.getJSONObject("regionRestriction");
                                                        if (restriction.has("blocked")) {
                                                            boolean blocked = false;
                                                            JSONArray array = restriction.getJSONArray("blocked");
                                                            for (int j = 0; j < array.length(); j++) {
                                                                String code = array.getString(j);
                                                                // Region codes are compared case-insensitively. The
                                                                // continue after this loop skips the whole item,
                                                                // because it sits in the outer item loop.
                                                                if (code.equalsIgnoreCase(Utils.ipRegionCode)) {
                                                                    blocked = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (blocked) {
                                                                continue;
                                                            }
                                                        }
                                                    }

                                                    if (content.has("duration")) {
                                                        duration = content.getString("duration");
                                                        if (duration.equals("PT0S")) {
                                                            continue;
                                                        }
                                                        // The ISO 8601 duration string goes through
                                                        // convertDuration, and the converted text is what
                                                        // extractVideo later checks against 10:00.
                                                        duration = convertDuration(duration);
                                                    }
                                                    if (content.has("definition")) {
                                                        definition = content.getString("definition");
                                                    }
                                                }
                                                String viewCount = null;
                                                String likeCount = null;
                                                String dislikeCount = null;
                                                if (mediaObj.has("statistics")) {
                                                    JSONObject statistics = mediaObj.getJSONObject("statistics");
                                                    if (statistics.has("viewCount")) {
                                                        viewCount = converCount(statistics.getString("viewCount"));
                                                    }
                                                    if (statistics.has("likeCount")) {
                                                        likeCount = converCount(statistics.getString("likeCount"));
                                                    }
                                                    if (statistics.has("dislikeCount")) {
                                                        dislikeCount = converCount(statistics.getString("dislikeCount"));
                                                    }
                                                }

                                                YouTubeMedia mediaItem = new YouTubeMedia(mediaId, "youtube#video", title,
                                                        duration, categoryId, channelTitle, description, definition,
                                                        viewCount, publishTime, small_thumbnail, large_thumbnail,
                                                        likeCount, dislikeCount);
                                                mediaList.add(mediaItem);
                                            }
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                            // An empty result falls back to YouTube.fetchRelatedVideos with the
                            // item's category. Otherwise, on the UI thread, the first related item
                            // becomes next, the list is replaced and fetchingRelated is cleared.
                            if (mediaList.isEmpty()) {
                                YouTube.fetchRelatedVideos(activity, tempYTMedia.mediaId, tempYTMedia.categoryId);
                            } else {
                                activity.runOnUiThread(() -> {
                                    Utils.nextYTVideo = mediaList.get(0);
                                    activity.clearAddDetailList(mediaList);
                                    activity.showNextButton(true);
                                    activity.helperUtility.showDetailLoading(false);
                                    YouTube.fetchingRelated = false;
                                });
                            }
                        }).start();
                    } else {
                        extractTimes = 0;
                        extractVideo(tempYTMedia, false);
                    }
                }
            }).start();
        });
    }

    /**
     * Imports a content Uri. Metadata is read on a worker; mp3 and wav play directly, and other
     * formats get a separate mp3 extracted into a tmp folder under the app's files dir. The cache
     * key is the MD5 of the title plus the duration: a 183000 ms file named song.mkv becomes title
     * song, extension mkv and id md5(song)_183000. A later load of the same file therefore finds
     * tmp/<id>.mp4 and tmp/<id>.mp3 again.
     */
    public void loadStorageMedia(Uri contentUri) {
        activity.runOnUiThread(() -> {
            Utils.mediaSource = MediaSource.Storage;
            Program.cancelFFmpeg(activity);
            initializePlayer();

            if (contentUri != null) {
                new Thread(() -> {
                    String fileTitle = activity.helperUtility.getStorageMediaTitle(contentUri);
                    long fileDuration = activity.helperUtility.getStorageMediaDuration(contentUri);
                    String fileFormat = activity.helperUtility.getStorageMediaMimeType(contentUri);
                    Bitmap fileThumb = activity.helperUtility.getStorageMediaThumbnail(contentUri);
                    // A null title becomes Storage Media. A title without a dot keeps its full
                    // name and is treated as mp4.
                    fileTitle = (fileTitle != null) ? fileTitle : "Storage Media";
                    String fileExt;

                    int index = fileTitle.lastIndexOf(".");
                    if (index != -1) {
                        fileExt = fileTitle.substring(index + 1).toLowerCase();
                        fileTitle = fileTitle.substring(0, index);
                    } else {
                        fileExt = "mp4";
                    }
                    // Locale.US keeps the digits of the duration ASCII, so the id and file names
                    // match on every device locale.
                    String fileId = String.format(Locale.US, "%s_%d", Program.getMd5(fileTitle), fileDuration);
                    long finalfileDuration = fileDuration;
                    String finalfileTitle = fileTitle;
                    activity.runOnUiThread(() -> {
                        tvDuration.setText(formatMilliseconds(finalfileDuration, false));
                        tvTitle.setText(finalfileTitle);
                    });

                    // mp3 and wav are passed as both the video and the audio extension and MIME
                    // type, using the original Uri with no audio file.
                    if (fileExt.equalsIgnoreCase("mp3") || fileExt.equalsIgnoreCase("wav")) {
                        StorageMedia finalStorageMedia = new StorageMedia(fileId, finalfileTitle, contentUri, null, null,
                                fileExt, fileExt, finalfileDuration, fileFormat, fileFormat, fileThumb);
                        activity.playerUtility.playStorageMedia(finalStorageMedia, true);
                    } else {
                        String destFilePath = activity.getFilesDir().toString();
                        File destDir = new File(destFilePath + "/tmp");
                        // An existing tmp folder is handed to Program.updateTmpDir; a missing one
                        // is just created.
                        if (destDir.exists()) {
                            Program.updateTmpDir(destDir);
                        } else {
                            destDir.mkdirs();
                        }

                        File videoFile = new File(destDir, String.format(Locale.US, "%s.mp4", fileId));
                        File audioFile = new File(destDir, String.format(Locale.US, "%s.mp3", fileId));
                        // Both cached files must exist to reuse them. If only one exists, both are
                        // deleted and the conversion is redone.
                        if (videoFile.exists() && audioFile.exists()) {
                            StorageMedia finalStorageMedia = new StorageMedia(fileId, finalfileTitle, Uri.fromFile(videoFile), videoFile.getAbsolutePath(), audioFile,
                                    "mp4", "mp3", finalfileDuration, "video/mp4", "audio/mp3", fileThumb);
                            activity.playerUtility.playStorageMedia(finalStorageMedia, true);
                        } else {
                            videoFile.delete();
                            audioFile.delete();
                            File inputFile = new File(destDir, String.format(Locale.US, "%s.%s", fileId, fileExt));
                            // Without a file path, the content is copied into tmp/<id>.<ext>
                            // through the content resolver. A FileNotFoundException leaves the
                            // path null and leads to the m4a branch below.
                            String fileRealPath = UriHelpers.getFilePathForUri(activity, contentUri);    // May be null
                            if (fileRealPath == null) {
                                try {
                                    InputStream microphone = activity.getContentResolver().openInputStream(contentUri);
                                    activity.helperUtility.copyInputStreamToFile(microphone, inputFile);
                                    fileRealPath = inputFile.getAbsolutePath();
                                } catch (FileNotFoundException ignored) {
                                }
                            }
                            if (fileRealPath != null) {
                                // An unknown duration (0 or less) is read with FFprobe, and a
                                // string such as 183.5 seconds becomes 183500 ms. Parse errors
                                // keep the old value. Utils.bRunningFFmpeg brackets every FFmpeg
                                // and FFprobe call in this class.
                                if (fileDuration <= 0) {
                                    Utils.bRunningFFmpeg = true;
                                    MediaInformation mediaInformation = FFprobe.getMediaInformation(fileRealPath);
                                    Utils.bRunningFFmpeg = false;
                                    if (mediaInformation != null) {
                                        try {
                                            String finalDurationString = mediaInformation.getDuration();
                                            if (finalDurationString != null) {
                                                float finalDuration = Float.parseFloat(finalDurationString);
                                                fileDuration = (long) (finalDuration * 1000);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                                // The item is shown first with isReady false, so the header and
                                // the current item are set, but extraction waits for the mp3. This
                                // media keeps the original Uri as video, has no audio file yet,
                                // and carries the possibly probed duration.
                                StorageMedia finalStorageMedia = new StorageMedia(fileId, finalfileTitle, contentUri, fileRealPath, null,
                                        fileExt, null, fileDuration, fileFormat, null, fileThumb);
                                activity.playerUtility.playStorageMedia(finalStorageMedia, false);
                                bUpdateFFmpegStatistics = false;
                                // Extracts only the audio stream (-vn, -map a) as mp3 at 96k into
                                // tmp/<id>.mp3. execute blocks this worker until FFmpeg ends.
                                String[] command = new String[]{"-i", fileRealPath, "-vn", "-f", "mp3", "-b:a", "96k", "-map", "a", audioFile.getAbsolutePath()};
                                Utils.bRunningFFmpeg = true;
                                int retCode = FFmpeg.execute(command);
                                Utils.bRunningFFmpeg = false;
                                // The result is used only if this item is still current. Loading
                                // something else calls Program.cancelFFmpeg, and a cancelled run
                                // is neither played nor reported.
                                if (finalStorageMedia.equals(Utils.curStorageVideo)) {
                                    if (retCode == Config.RETURN_CODE_SUCCESS) {
                                        finalStorageMedia.audioFile = audioFile;
                                        finalStorageMedia.audioExt = "mp3";
                                        finalStorageMedia.audioMimeType = "audio/mp3";
                                        activity.playerUtility.playStorageMediaImmediately(finalStorageMedia);
                                    } else if (retCode != Config.RETURN_CODE_CANCEL) {
                                        // On failure Utils.reviewed is stored and the audio falls
                                        // back to m4a with the original source. After 22000 ms a
                                        // toast appears if this item is still current, still shows
                                        // the spinner and is still at position 0.
                                        Utils.reviewed = true;
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                        editor.apply();
                                        finalStorageMedia.audioFile = null;
                                        finalStorageMedia.audioExt = "m4a";
                                        finalStorageMedia.audioMimeType = "audio/mp4";
                                        activity.playerUtility.playStorageMediaImmediately(finalStorageMedia);
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            if (Utils.curStorageVideo != null && Utils.curStorageVideo.equals(finalStorageMedia) && pbPlayer.getVisibility() == View.VISIBLE && activity.playerPosition == 0) {
                                                activity.showToast(R.string.sonostube_video_not_supported);
                                            }
                                        }, 22000);
                                    }
                                }
                            } else {
                                // With no readable path at all, the same m4a fallback and delayed
                                // toast apply, without any FFmpeg run.
                                Utils.reviewed = true;
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                editor.apply();

                                StorageMedia finalStorageMedia = new StorageMedia(fileId, finalfileTitle, contentUri, null, null,
                                        fileExt, "m4a", finalfileDuration, fileFormat, "audio/mp4", fileThumb);
                                activity.playerUtility.playStorageMedia(finalStorageMedia, false);
                                activity.playerUtility.playStorageMediaImmediately(finalStorageMedia);
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if (Utils.curStorageVideo != null && Utils.curStorageVideo.equals(finalStorageMedia) && pbPlayer.getVisibility() == View.VISIBLE && activity.playerPosition == 0) {
                                        activity.showToast(R.string.sonostube_video_not_supported);
                                    }
                                }, 22000);
                            }
                        }
                    }
                }).start();
            } else {
                skipError(getString(R.string.sonostube_error_video) + " [Error Code 9]");
            }
        });
    }

    /**
     * Makes a storage item current and fills the header. With isReady true, a worker stops the
     * controller and calls playStorageMediaImmediately. With false, playback waits for a later
     * playStorageMediaImmediately call from the conversion code. It doesn't cancel FFmpeg, so
     * loadStorageMedia and convertToMp4 call it while their own FFmpeg work continues.
     */
    void playStorageMedia(StorageMedia storageMedia, boolean isReady) {
        activity.runOnUiThread(() -> {
            Utils.mediaSource = MediaSource.Storage;
            initializePlayer();

            StorageMedia curStorageMedia = null;
            if (storageMedia != null) {
                curStorageMedia = new StorageMedia(storageMedia);
                // Storage playback clears both YouTube neighbours and the current YouTube item,
                // which disables previous and next for this item.
                Utils.curStorageVideo = curStorageMedia;
                Utils.preYTVideo = null;
                Utils.curYTVideo = null;
            } else {
                skipError(getString(R.string.sonostube_error_video) + " [Error Code 10]");
            }
            Utils.nextYTVideo = null;
            if (curStorageMedia != null) {
                tvDuration.setText(formatMilliseconds(curStorageMedia.duration, false));
                tvTitle.setText(curStorageMedia.title);
            } else {
                skipError(getString(R.string.sonostube_error_video) + " [Error Code 11]");
            }
            StorageMedia tempStorageMedia = curStorageMedia;
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                    }
                }
                if (tempStorageMedia != null && isReady) {
                    playStorageMediaImmediately(tempStorageMedia);
                }
            }).start();
        });
    }

    /**
     * Sets Utils.curStorageVideo to the given object, builds the HTTP paths from Utils.ip,
     * Utils.Port, the media id and the extensions, then runs extractVideo on a worker. The
     * conversion paths call this with their own updated objects once the files exist.
     */
    private void playStorageMediaImmediately(StorageMedia storageMedia) {
        Utils.curStorageVideo = storageMedia;
        String title = Utils.convertTitle(storageMedia.title);

        Utils.imgStreamUrl = "https://images.example/SonosTube.png";
        Utils.curVideoHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + storageMedia.mediaId + "." + storageMedia.videoExt;
        Utils.curAudioHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + storageMedia.mediaId + "." + storageMedia.audioExt;
        Utils.curImageHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + storageMedia.mediaId + ".jpeg";
        // The metadata is stored already escaped with &lt;, &gt; and &quot;, with the title from
        // Utils.convertTitle inserted. Its MIME type comes from audioMimeType, so the m4a fallback
        // advertises audio/mp4 and the converted path audio/mp3.
        Utils.curAudioMeta = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:" + storageMedia.audioMimeType + ":*&quot;&gt;" + Utils.curAudioHttpPath + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;" + title + "&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + Utils.curImageHttpPath + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
        new Thread(() -> {
            // extractTimes is reset before the first attempt, so extractVideoAgain allows two
            // retries per load.
            extractTimes = 0;
            extractVideo(storageMedia);
        }).start();
    }

    /**
     * controlSonos is only passed to the cast pause. In local mode only the local player pauses,
     * and callers such as pause() and onStartTrackingTouch pause the controller themselves.
     */
    public void pauseVideo(boolean controlSonos, boolean startTimeout) {
        activity.runOnUiThread(() -> {
            if (Utils.playbackMode == PlaybackMode.Local) {
                player.pause();
                if (startTimeout) {
                    hideAfterTimeout();
                }
            } else {
                if (activity.castUtility != null) {
                    activity.castUtility.pause(controlSonos);
                }
            }
        });
    }

    /**
     * Restarts both sides from activity.playerPosition. It removes pending runnables, shows the
     * spinner, arms audioPrepared, and in local mode also arms videoPrepared and seeks the local
     * player. Those flags are consumed by onLoading or onImmediatePlay and by onPlaybackReady. In
     * cast mode the cast session is seeked, and nothing happens without one.
     */
    public void play() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            // The one-second hint icon appears only while the player layout's scale differs from
            // 1.0.
            if (lPlayer.getCurScale() != 1.0f) {
                ivHint.setImageResource(R.mipmap.play);
                ivHint.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> {
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            }
            ibPlay.setVisibility(View.INVISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(false);
            pbPlayer.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }

            activity.audioPrepared = true;
            if (Utils.playbackMode == PlaybackMode.Local) {
                activity.videoPrepared = true;
                player.seekTo(activity.playerPosition);
                hideAfterTimeout();
            } else {
                if (activity.castUtility != null) {
                    activity.castUtility.seek(activity.playerPosition);
                }
            }
        });
    }

    /**
     * Pauses the controller on a worker and the picture through pauseVideo, and shows the play
     * button. The icon change itself comes from onPaused.
     */
    public void pause() {
        activity.runOnUiThread(() -> {
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.pause();
                    }
                }
            }).start();
            ibPlay.setVisibility(View.VISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(true);
            if (lPlayer.getCurScale() != 1.0f) {
                ivHint.setImageResource(R.mipmap.pause);
                ivHint.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> {
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            }
            pauseVideo(false, true);
        });
    }

    /**
     * In cast mode a position of 0 reloads the whole item through playStorageMedia or
     * playYouTubeMedia instead of resuming, for example after onCompletion reset the position.
     */
    public void toggle() {
        activity.runOnUiThread(() -> {
            if (Utils.playbackMode == PlaybackMode.Local) {
                if (player.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else {
                if (activity.castUtility != null) {
                    if (activity.castUtility.isPlaying()) {
                        pause();
                    } else {
                        if (activity.playerPosition == 0) {
                            if (Utils.curStorageVideo != null) {
                                playStorageMedia(Utils.curStorageVideo, true);
                            } else {
                                playYouTubeMedia(Utils.curYTVideo);
                            }
                        } else {
                            play();
                        }
                    }
                }
            }
        });
    }

    /**
     * If no previous item is known, this only drops runnables and restarts the hide timer. Storage
     * items never have one, because initializePlayer and playStorageMedia clear it.
     */
    public void playPrev() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            if (Utils.preYTVideo != null) {
                playYouTubeMedia(Utils.preYTVideo);
            }
            hideAfterTimeout();
        });
    }

    /**
     * Same as playPrev for Utils.nextYTVideo. In Related mode the next item is whatever the
     * related fetch put first.
     */
    public void playNext() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            if (Utils.nextYTVideo != null) {
                playYouTubeMedia(Utils.nextYTVideo);
            }
            hideAfterTimeout();
        });
    }

    /**
     * Pauses with controlSonos true, then immediately calls play(), which seeks the local player
     * and, through onPlaybackReady, the controller to the same playerPosition.
     */
    public void resync() {
        activity.runOnUiThread(() -> {
            pauseVideo(true, false);
            ivHint.setImageResource(R.mipmap.resync_video_audio);
            ivHint.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                ivHint.setVisibility(View.INVISIBLE);
            }, 1000);
            play();
        });
    }

    public void stop() {
        player.stop();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    // Function to connect a video position with a SeekBar position
    int getProgressValue(long playerPosition) {
        // Worked example: duration 200000 ms and position 50000 give 50000 / 200000 * 1000 = 250.
        // A duration of 0, as before onPrepared, returns 0 instead of dividing by it.
        if (activity.playerDuration == 0) {
            return 0;
        } else {
            return (int) (playerPosition / (double) activity.playerDuration * 1000.0);
        }
    }

    // Function to connect a SeekBar position with a video position
    int getPositionValue(int progress) {
        // Inverse of getProgressValue: progress 250 with duration 200000 gives 50000. Truncation
        // to int makes a round trip land on multiples of duration / 1000, here 200 ms.
        if (activity.playerDuration == 0) {
            return 0;
        } else {
            return (int) (progress / 1000d * activity.playerDuration);
        }
    }

    /**
     * Starts call-state events for phoneStateListener; without a telephony service this does
     * nothing.
     */
    public void startListenCall() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void stopListenCall() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Clears what the previous item left behind: the global media and URL fields, the local player
     * and the cast session. It also puts the player UI into a loading state with disabled
     * controls. Utils.mediaSource must be set before the call, since it decides whether preYTVideo
     * is cleared and which play orders are kept.
     */
    private void initializePlayer() {   // Called by playYouTubeMedia, loadStorageMedia and playStorageMedia
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();

        Utils.curYTVideo = null;
        Utils.curStorageVideo = null;
        // YouTube loads keep preYTVideo, which playYouTubeMedia recomputes outside Related mode.
        if (Utils.mediaSource == MediaSource.Storage) {
            Utils.preYTVideo = null;
        }
        Utils.nextYTVideo = null;
        Utils.videoStreamUrl = null;
        Utils.optionalVideoStreamUrl = null;
        Utils.playerAudioStreamUrl = null;
        Utils.sonosAudioStreamUrl = null;
        Utils.imgStreamUrl = null;
        Utils.curVideoHttpPath = null;
        Utils.curAudioHttpPath = null;

        player.stop();
        if (activity.castUtility != null) {
            activity.castUtility.stop();
        }
        ivBlackScreen.setVisibility(View.VISIBLE);
        Utils.bShowAudio = false;
        ivAudio.setVisibility(View.GONE);
        // Any decode progress from an earlier conversion is hidden and reset to 0.
        cpvDecode.setVisibility(View.INVISIBLE);
        cpvDecode.stopSpinning();
        cpvDecode.setValue(0);
        pbPlayer.setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(true, false);
        }

        activity.playerPosition = 0;
        tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
        sbProgress.setProgress(getProgressValue(activity.playerPosition));
        activity.showPreButton(false);
        activity.showNextButton(false);
        ibPlay.setVisibility(View.INVISIBLE);
        activity.helperUtility.updatePlayerNotificationPlayPause(false);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        Utils.openedDescription = false;

        // In landscape the title line shows, empty until the new title arrives, and the fullscreen
        // button shows the exit icon.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvTitle.setText("");
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        // The first opening starts the player service, switches the room's alarms off (with that
        // setting) and maximises the layout; later loads reuse it.
        if (lPlayer.getVisibility() != View.VISIBLE) {
            activity.helperUtility.startPlayerService();
            activity.helperUtility.switchAlarms(false);
            lPlayer.setVisibility(View.VISIBLE);
            Utils.isOpenedPlayer = true;
            lPlayer.goMax(false);
        }

        sbProgress.setEnabled(false);
        sbProgress.setAlpha(0.5f);
        ibReplay.setEnabled(false);
        ibReplay.setAlpha(0.5f);
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5f);

        // Storage items and the Related list keep only KeepOrder and RepeatOne. RepeatAll or
        // Shuffle is switched to KeepOrder and the order button updated to match.
        if (Utils.mediaSource == MediaSource.Storage) {
            ivCastTV.setImageResource(R.color.transparent);
            if (Utils.selPlayOrder != PlayOrder.KeepOrder && Utils.selPlayOrder != PlayOrder.RepeatOne) {
                Utils.selPlayOrder = PlayOrder.KeepOrder;
                ibOrder.setImageResource(R.mipmap.keep_order);
            }
        } else if (Utils.selListMode == ListMode.Related && Utils.selPlayOrder != PlayOrder.KeepOrder && Utils.selPlayOrder != PlayOrder.RepeatOne) {
            Utils.selPlayOrder = PlayOrder.KeepOrder;
            ibOrder.setImageResource(R.mipmap.keep_order);
        }
    }

    /**
     * Hands the storage item's audio to the controller. When that succeeds it sets the local
     * source, and in cast mode also loads the cast video, then enables replay. A null initialize
     * result is failure and goes to extractVideoAgain. Without a current UUID or controller
     * nothing happens and the UI keeps its loading state.
     */
    private void extractVideo(StorageMedia storageMedia) {
        if (Utils.curUUID != null) {
            SonosController controller = Utils.allControllers.get(Utils.curUUID);
            if (controller != null) {
                String errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                activity.runOnUiThread(() -> {
                    if (errorString != null) {
                        activity.audioPrepared = true;
                        if (Utils.playbackMode == PlaybackMode.Local) {
                            player.setSource(storageMedia.videoUri, true, true);
                        } else {
                            player.setSource(storageMedia.videoUri, true, false);
                            activity.castUtility.loadCastVideo(storageMedia, null, 0);
                        }
                        ibReplay.setEnabled(true);
                        ibReplay.setAlpha(1f);
                    } else {
                        extractVideoAgain(storageMedia, getString(R.string.sonostube_error_init) + " [Error Code 12]");
                    }
                });
            }
        }
    }

    /**
     * Allows two retries: with extractTimes 0 and then 1 another attempt runs, and the third
     * failure calls skipError if a storage item is still current.
     */
    private void extractVideoAgain(StorageMedia storageMedia, String message) {
        activity.runOnUiThread(() -> {
            if (extractTimes < 2) {
                new Thread(() -> {
                    ++extractTimes;
                    extractVideo(storageMedia);
                }).start();
            } else {
                if (Utils.curStorageVideo != null && storageMedia != null) {
                    skipError(message);
                }
            }
        });
    }

    /**
     * Resolves stream data for the current YouTube item and ignores stale requests whose mediaId
     * no longer matches Utils.curYTVideo. local true, or Utils.bLocalParser false, uses
     * Program.parseURL and sets extractTimes to 2. Otherwise the Python module urlparser's
     * parse_url gets the watch URL and its output is parsed as a JSONArray. Retry trace from 0:
     * Python fails, the retry at 1 uses Python again, and the retry at 2 passes local true and
     * uses parseURL.
     */
    private void extractVideo(YouTubeMedia youtubeMedia, boolean local) {
        if (Utils.curYTVideo != null && youtubeMedia != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            JSONArray jsonArray;
            if (local) {
                extractTimes = 2;
                jsonArray = Program.parseURL(youtubeMedia.mediaId);
                if (jsonArray != null) {
                    extractVideo(jsonArray, youtubeMedia);
                } else {
                    if (Utils.curYTVideo != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
                        skipError(getString(R.string.sonostube_error_video) + " [Error Code 13]");
                    }
                }
            } else {
                if (Utils.bLocalParser) {
                    // The Python runtime is started only once per process; later calls reuse the
                    // running instance.
                    if (!Python.isStarted()) {
                        Python.start(new AndroidPlatform(activity));
                    }
                    Python py = Python.getInstance();
                    PyObject pyParser = py.getModule("urlparser");
                    PyObject parseURL = pyParser.get("parse_url");
                    if (parseURL != null) {
                        PyObject output = parseURL.call("https://www.youtube.com/watch?v=" + youtubeMedia.mediaId);
                        // The output is used only if the item is still current after the Python
                        // call, which may take a while.
                        if (youtubeMedia.equals(Utils.curYTVideo)) {
                            try {
                                extractVideo(new JSONArray(output.toString()), youtubeMedia);
                            } catch (JSONException exception) {
                                // The JSONException message becomes the eventual error text, which
                                // handleMediaReadError may replace with its generic wording.
                                extractVideoAgain(youtubeMedia, exception.getLocalizedMessage());
                            }
                        }
                    } else {
                        // Without a parse_url function, this falls back to Program.parseURL as the
                        // last attempt, like the non-local-parser branch.
                        extractTimes = 2;
                        jsonArray = Program.parseURL(youtubeMedia.mediaId);
                        if (jsonArray != null) {
                            extractVideo(jsonArray, youtubeMedia);
                        } else {
                            if (Utils.curYTVideo != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
                                skipError(getString(R.string.sonostube_error_video) + " [Error Code 14]");
                            }
                        }
                    }
                } else {
                    extractTimes = 2;
                    jsonArray = Program.parseURL(youtubeMedia.mediaId);
                    if (jsonArray != null) {
                        extractVideo(jsonArray, youtubeMedia);
                    } else {
                        if (Utils.curYTVideo != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
                            skipError(getString(R.string.sonostube_error_video) + " [Error Code 15]");
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks stream URLs from the map that YouTubeExtractor.extract returns, then configures the
     * controller and the local or cast player. Whenever a p-key is chosen, the separate audio
     * entry goes into playerAudioStreamUrl; b-keys are used alone. Quality follows
     * Utils.preferredMediaType and the playback mode, then falls back through b360, p360, p240,
     * b180, p144 and b144.
     */
    private void extractVideo(JSONArray jsonArray, YouTubeMedia youtubeMedia) {
        if (Utils.curYTVideo != null && youtubeMedia != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
            Map<String, String> videoMap = YouTubeExtractor.extract(jsonArray);
            if (videoMap != null) {
                Utils.playerAudioStreamUrl = null;
                if (Utils.playbackMode == PlaybackMode.Local) {
                    // Local mode in the background, or with auto, takes b360 and then b720, with
                    // no separate audio.
                    if (Utils.isBackground || Utils.preferredMediaType.equals("auto")) {
                        Utils.videoStreamUrl = videoMap.get("b360");
                        if (Utils.videoStreamUrl == null) {
                            Utils.videoStreamUrl = videoMap.get("b720");
                        }
                    } else {
                        // In local mode, hd uses p1080 only for a five-character duration that is
                        // no later than 10:00 by string comparison. 09:59 qualifies, while 12:30
                        // and the seven-character 1:02:00 don't. Otherwise hd tries p720, then
                        // b720, then p480.
                        if (Utils.preferredMediaType.equals("hd") && youtubeMedia.duration != null && youtubeMedia.duration.length() == 5 && youtubeMedia.duration.compareTo("10:00") <= 0) {
                            Utils.videoStreamUrl = videoMap.get("p1080");
                            if (Utils.videoStreamUrl != null) {
                                Utils.playerAudioStreamUrl = videoMap.get("audio");
                            }
                        }
                        if (Utils.videoStreamUrl == null && Utils.preferredMediaType.equals("hd")) {
                            Utils.videoStreamUrl = videoMap.get("p720");
                            if (Utils.videoStreamUrl != null) {
                                Utils.playerAudioStreamUrl = videoMap.get("audio");
                            }
                            if (Utils.videoStreamUrl == null) {
                                Utils.videoStreamUrl = videoMap.get("b720");
                            }
                        }
                        // sd starts directly at p480. Any other preference value reaches only the
                        // common fallback chain.
                        if (Utils.videoStreamUrl == null && (Utils.preferredMediaType.equals("hd") || Utils.preferredMediaType.equals("sd"))) {
                            Utils.videoStreamUrl = videoMap.get("p480");
                            if (Utils.videoStreamUrl != null) {
                                Utils.playerAudioStreamUrl = videoMap.get("audio");
                            }
                        }
                    }
                } else if (Utils.preferredMediaType.equals("auto")) {
                    // Cast mode with auto uses activity.playerDuration instead: under 600000 ms it
                    // tries p1080 first, then p720, b720 and p480.
                    if (activity.playerDuration < 10 * 60 * 1000) {
                        Utils.videoStreamUrl = videoMap.get("p1080");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                    }
                    if (Utils.videoStreamUrl == null) {
                        Utils.videoStreamUrl = videoMap.get("p720");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                        if (Utils.videoStreamUrl == null) {
                            Utils.videoStreamUrl = videoMap.get("b720");
                        }
                        if (Utils.videoStreamUrl == null) {
                            Utils.videoStreamUrl = videoMap.get("p480");
                            if (Utils.videoStreamUrl != null) {
                                Utils.playerAudioStreamUrl = videoMap.get("audio");
                            }
                        }
                    }
                } else {
                    // Cast mode with hd or sd follows the same ladder as local mode, without the
                    // duration limit on p1080.
                    if (Utils.preferredMediaType.equals("hd")) {
                        Utils.videoStreamUrl = videoMap.get("p1080");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                    }
                    if (Utils.videoStreamUrl == null && Utils.preferredMediaType.equals("hd")) {
                        Utils.videoStreamUrl = videoMap.get("p720");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                        if (Utils.videoStreamUrl == null) {
                            Utils.videoStreamUrl = videoMap.get("b720");
                        }
                    }
                    if (Utils.videoStreamUrl == null && (Utils.preferredMediaType.equals("hd") || Utils.preferredMediaType.equals("sd"))) {
                        Utils.videoStreamUrl = videoMap.get("p480");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                    }
                }
                // Common fallback chain for every mode, reached only while no URL has been chosen.
                if (Utils.videoStreamUrl == null) {
                    Utils.videoStreamUrl = videoMap.get("b360");
                    if (Utils.videoStreamUrl == null) {
                        Utils.videoStreamUrl = videoMap.get("p360");
                        if (Utils.videoStreamUrl != null) {
                            Utils.playerAudioStreamUrl = videoMap.get("audio");
                        }
                    }
                }
                if (Utils.videoStreamUrl == null) {
                    Utils.videoStreamUrl = videoMap.get("p240");
                    if (Utils.videoStreamUrl != null) {
                        Utils.playerAudioStreamUrl = videoMap.get("audio");
                    }
                }
                if (Utils.videoStreamUrl == null) {
                    Utils.videoStreamUrl = videoMap.get("b180");
                }
                if (Utils.videoStreamUrl == null) {
                    Utils.videoStreamUrl = videoMap.get("p144");
                    if (Utils.videoStreamUrl != null) {
                        Utils.playerAudioStreamUrl = videoMap.get("audio");
                    }
                    if (Utils.videoStreamUrl == null) {
                        Utils.videoStreamUrl = videoMap.get("b144");
                    }
                }
                // The controller's audio source is chosen separately: b360, then b180, b144 and
                // b720. The same URL becomes optionalVideoStreamUrl, the alternate that onError
                // falls back to.
                Utils.sonosAudioStreamUrl = videoMap.get("b360");
                if (Utils.sonosAudioStreamUrl == null) {
                    Utils.sonosAudioStreamUrl = videoMap.get("b180");
                }
                if (Utils.sonosAudioStreamUrl == null) {
                    Utils.sonosAudioStreamUrl = videoMap.get("b144");
                }
                if (Utils.sonosAudioStreamUrl == null) {
                    Utils.sonosAudioStreamUrl = videoMap.get("b720");
                }
                Utils.optionalVideoStreamUrl = Utils.sonosAudioStreamUrl;
                // Both a video URL and a controller audio URL are needed to continue. A null Uri
                // from parsing goes to skipError.
                if (Utils.videoStreamUrl != null && Utils.sonosAudioStreamUrl != null) {
                    Uri videoUri = Uri.parse(Utils.videoStreamUrl);
                    if (videoUri != null) {
                        String title = Utils.convertTitle(youtubeMedia.title);
                        Utils.imgStreamUrl = youtubeMedia.imgURL;
                        // A missing or empty image URL is replaced by the fixed default image.
                        if (Utils.imgStreamUrl == null || Utils.imgStreamUrl.equals("")) {
                            Utils.imgStreamUrl = "https://images.example/SonosTube.png";
                        }
                        // The controller is given this device's HTTP path, <mediaId>.mp4 under
                        // Utils.ip and Utils.Port, rather than the stream URL, and its metadata
                        // advertises audio/mp4.
                        Utils.curAudioHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + youtubeMedia.mediaId + ".mp4";
                        Utils.curImageHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + youtubeMedia.mediaId + ".jpeg";
                        Utils.curAudioMeta = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp4:*&quot;&gt;" + Utils.curAudioHttpPath + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;" + title + "&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + Utils.curImageHttpPath + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
                        new Thread(() -> {
                            if (Utils.curUUID != null) {
                                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                if (controller != null) {
                                    controller.stop();
                                    // Same initialize retry as in onError: up to 4 attempts, each
                                    // retry preceded by stop().
                                    String errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                    int tries = 0;
                                    while (errorString == null && tries < 3) {
                                        ++tries;
                                        controller.stop();
                                        errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                    }
                                    // After all attempts fail, the whole extraction is retried
                                    // through extractVideoAgain rather than reported directly.
                                    if (errorString == null) {
                                        extractVideoAgain(youtubeMedia, getString(R.string.sonostube_error_init) + " [Error Code 16]");
                                    } else {
                                        activity.runOnUiThread(() -> {
                                            // Playback history keeps at most 50 ids, newest first.
                                            // A replayed id moves to the front, and a new id
                                            // evicts the last one when the list already holds 50.
                                            // It is saved as one string joined with a
                                            // single-character separator, and the history fragment
                                            // refreshes if it exists.
                                            if (Utils.playbackHistory.contains(youtubeMedia.mediaId)) {
                                                Utils.playbackHistory.remove(youtubeMedia.mediaId);
                                            } else {
                                                if (Utils.playbackHistory.size() >= 50) {
                                                    Utils.playbackHistory.remove(Utils.playbackHistory.size() - 1);
                                                }
                                            }
                                            Utils.playbackHistory.add(0, youtubeMedia.mediaId);
                                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                            editor.putString(getString(R.string.key_playback_history), TextUtils.join("\u00ae", Utils.playbackHistory));
                                            editor.apply();
                                            PlaybackHistoryFragment playbackHistoryFragment = (PlaybackHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("Playback_History_Fragment");
                                            if (playbackHistoryFragment != null) {
                                                playbackHistoryFragment.update();
                                            }
                                            // audioPrepared lets the first onPlaybackReady after
                                            // this source seek the controller to the start
                                            // position.
                                            activity.audioPrepared = true;
                                            if (Utils.playbackMode == PlaybackMode.Local) {
                                                player.setSource(videoUri, false, true);
                                            } else {
                                                if (activity.castUtility != null) {
                                                    player.setSource(videoUri, false, false);
                                                    activity.castUtility.loadCastVideo(null, youtubeMedia, 0);
                                                }
                                            }
                                            // When the controller's audio URL differs from the
                                            // chosen video URL, the switch-stream runnable is
                                            // reposted, replacing any pending one.
                                            if (Utils.optionalVideoStreamUrl != null && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {
                                                activity.runnableUtility.removeSwitchStream();
                                                activity.runnableUtility.postDelayedSwitchStream();
                                            }
                                            ibReplay.setEnabled(true);
                                            ibReplay.setAlpha(1f);
                                            if (Utils.activated && !Utils.reviewed) {   // Video loaded successfully
                                                // canReview counts successful loads only while
                                                // Utils.activated is set and Utils.reviewed is not;
                                                // handleMediaReadError derives canReviewMax from it.
                                                ++Utils.canReview;
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    } else {
                        skipError(activity.getString(R.string.sonostube_error_video) + " [Error Code 17]");
                    }
                }
            } else {
                // An empty extraction result is retried like any other failure of this item.
                extractVideoAgain(youtubeMedia, getString(R.string.sonostube_error_video) + " [Error Code 18]");
            }
        }
    }

    /**
     * Retries while extractTimes is below 2. In Related mode it also retries for as long as
     * YouTube.fetchingRelated stays true, each time incrementing the counter. Only the retry that
     * brings it to exactly 2 passes local true. Once it gives up, skipError runs only if the item
     * is still current.
     */
    private void extractVideoAgain(YouTubeMedia youtubeMedia, String message) {
        activity.runOnUiThread(() -> {
            if (extractTimes < 2 || (Utils.selListMode == ListMode.Related && YouTube.fetchingRelated)) {
                new Thread(() -> {
                    ++extractTimes;
                    extractVideo(youtubeMedia, extractTimes == 2);
                }).start();
            } else {
                if (Utils.curYTVideo != null && youtubeMedia != null && youtubeMedia.mediaId.equals(Utils.curYTVideo.mediaId)) {
                    skipError(message);
                }
            }
        });
    }

    /**
     * Transcodes a storage file into tmp/<mediaId>.mp4 with the ultrafast preset, then extracts
     * mp3 audio from that result and plays the pair through playStorageMediaImmediately. It works
     * on a copy whose Uri, audio file, extensions and MIME types already point at the targets.
     * Both FFmpeg runs block a worker, and their results are dropped if another item became
     * current. Cancelled runs are never reported.
     */
    void convertToMp4(StorageMedia storageMedia) {
        if (storageMedia != null) {
            StorageMedia finalStorageMedia = new StorageMedia(storageMedia);
            String destFilePath = activity.getFilesDir().toString();
            File destDir = new File(destFilePath + "/tmp");
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File videoFile = new File(destDir, String.format(Locale.US, "%s.mp4", finalStorageMedia.mediaId));
            File audioFile = new File(destDir, String.format(Locale.US, "%s.mp3", finalStorageMedia.mediaId));
            finalStorageMedia.videoUri = Uri.fromFile(videoFile);
            finalStorageMedia.audioFile = audioFile;
            finalStorageMedia.videoExt = "mp4";
            finalStorageMedia.videoMimeType = "video/mp4";
            finalStorageMedia.audioExt = "mp3";
            finalStorageMedia.audioMimeType = "audio/mp3";

            new Thread(() -> {
                // Old targets are deleted first, so a partial file from an earlier run can't look
                // complete.
                videoFile.delete();
                audioFile.delete();
                activity.runOnUiThread(() -> {
                    pbPlayer.setVisibility(View.GONE);
                    // A known duration shows a determinate circle, which the statistics callback
                    // fills. An unknown duration makes the circle spin instead.
                    if (finalStorageMedia.duration > 0) {
                        cpvDecode.stopSpinning();
                        cpvDecode.setValue(0f);
                    } else {
                        cpvDecode.spin();
                    }
                    cpvDecode.setVisibility(View.VISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                        activity.updatePictureInPictureActions(true, false);
                    }
                });
                // Statistics are enabled for this transcode only and disabled again before the mp3
                // run.
                bUpdateFFmpegStatistics = true;
                String[] command = new String[]{"-i", finalStorageMedia.videoPath, "-v", "info", "-preset", "ultrafast", videoFile.getAbsolutePath()};
                Utils.bRunningFFmpeg = true;
                int retCode = FFmpeg.execute(command);
                Utils.bRunningFFmpeg = false;
                if (finalStorageMedia.equals(Utils.curStorageVideo)) {
                    if (retCode == Config.RETURN_CODE_SUCCESS) {
                        activity.runOnUiThread(() -> {
                            cpvDecode.setVisibility(View.INVISIBLE);
                            cpvDecode.stopSpinning();
                            cpvDecode.setValue(0f);
                            pbPlayer.setVisibility(View.VISIBLE);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(true, false);
                            }
                        });
                        // The converted item is shown with isReady false before the audio run, so
                        // the header is correct while the mp3 is built.
                        activity.playerUtility.playStorageMedia(finalStorageMedia, false);
                        bUpdateFFmpegStatistics = false;
                        String[] subcommand = new String[]{"-i", videoFile.getAbsolutePath(), "-vn", "-f", "mp3", "-b:a", "96k", "-map", "a", audioFile.getAbsolutePath()};
                        Utils.bRunningFFmpeg = true;
                        int subretCode = FFmpeg.execute(subcommand);
                        Utils.bRunningFFmpeg = false;
                        if (finalStorageMedia.equals(Utils.curStorageVideo)) {
                            if (subretCode == Config.RETURN_CODE_SUCCESS) {
                                activity.playerUtility.playStorageMediaImmediately(finalStorageMedia);
                            } else if (subretCode != Config.RETURN_CODE_CANCEL) {
                                skipError(getString(R.string.sonostube_error_video) + " [Error Code 19]");
                            }
                        }
                    } else if (retCode != Config.RETURN_CODE_CANCEL) {
                        skipError(getString(R.string.sonostube_error_video) + " [Error Code 20]");
                    }
                }
            }).start();
        }
    }

    /**
     * Puts the position and controls into a stopped state, then chooses what follows. RepeatOne
     * always shows the error dialog. A YouTube item moves on to the next video only while
     * Utils.isBackground is set, and Related mode also needs autoplay, showing the no-related
     * dialog when nothing is next. All other YouTube cases and every storage item show the error
     * dialog.
     */
    void skipError(String error) {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            ibResync.setEnabled(false);
            ibResync.setAlpha(0.5f);
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
            activity.playerPosition = 0;
            tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
            sbProgress.setProgress(getProgressValue(activity.playerPosition));
            sbProgress.setEnabled(false);
            sbProgress.setAlpha(0.5f);
            ibPlay.setImageResource(R.mipmap.play);
            Utils.isPauseIcon = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(false, false);
            }

            if (Utils.selPlayOrder == PlayOrder.RepeatOne) {
                handleMediaReadError(error);
            } else if (Utils.curYTVideo != null) {
                if (Utils.selListMode == ListMode.Related) {
                    if (Utils.autoplay && Utils.isBackground) {
                        if (Utils.nextYTVideo == null) {
                            player.togglePlay(false);
                            activity.runOnUiThread(() -> {
                                sbProgress.setEnabled(true);
                                sbProgress.setAlpha(1.0f);
                            });
                            int textColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                            int backColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                            int greyColor = (Utils.darkMode) ? 155 : 100;
                            int itemColor = Color.rgb(greyColor, greyColor, greyColor);
                            activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                    .titleColor(textColor)
                                    .backgroundColor(backColor)
                                    .contentColor(itemColor)
                                    .title(R.string.app_name)
                                    .content(R.string.sonostube_no_related_videos)
                                    .negativeText(R.string.sonostube_close)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .negativeColorRes(R.color.red)
                                    .show());
                        } else {
                            playYouTubeMedia(Utils.nextYTVideo);
                        }
                    } else {
                        handleMediaReadError(error);
                    }
                } else {
                    if (Utils.nextYTVideo != null && Utils.isBackground) {
                        playYouTubeMedia(Utils.nextYTVideo);
                    } else {
                        handleMediaReadError(error);
                    }
                }
            } else if (Utils.curStorageVideo != null) {
                handleMediaReadError(error);
            }
        });
    }

    /**
     * Shows a non-cancelable error dialog for a non-null message; a null message shows nothing.
     * Messages containing .py, dl or ERROR are replaced by a generic text. Both buttons stop a
     * YouTube item or close a storage player. The send button also reports the message with the
     * YouTube id or the storage extension. Program.updateConfig runs even if the dialog fails to
     * show.
     */
    private void handleMediaReadError(String error) {
        activity.runOnUiThread(() -> {
            if (error != null) {
                String dialogMessage = error;
                if (dialogMessage.contains(".py") || dialogMessage.contains("dl") || dialogMessage.contains("ERROR")) {
                    dialogMessage = "Source Error (e.g., Support Issue)";
                }
                // canReviewMax is raised to canReview + 22 only while it is below 52: canReview 10
                // with canReviewMax 30 gives 32, while a value of 52 stays.
                if (Utils.canReviewMax < 52) {
                    Utils.canReviewMax = Utils.canReview + 22;
                }
                int textColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int greyColor = (Utils.darkMode) ? 155 : 100;
                int itemColor = Color.rgb(greyColor, greyColor, greyColor);
                try {
                    String finalDialogMessage = dialogMessage;
                    new MaterialDialog.Builder(activity)
                            .titleColor(textColor)
                            .backgroundColor(backColor)
                            .contentColor(itemColor)
                            .title(R.string.app_name)
                            .content(dialogMessage)
                            .positiveText(R.string.sonostube_send_us)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                StringBuilder stringBuilder = new StringBuilder(finalDialogMessage);
                                if (Utils.curYTVideo != null) {
                                    stringBuilder.append("\n\nYouTube: ");
                                    stringBuilder.append(Utils.curYTVideo.mediaId);
                                } else if (Utils.curStorageVideo != null) {
                                    stringBuilder.append("\n\nStorage Media Extension: ");
                                    stringBuilder.append(Utils.curStorageVideo.videoExt);
                                } else {
                                    stringBuilder.append("\n\n").append(getString(R.string.sonostube_no_video_loaded));
                                }
                                activity.sendErrorToUs(stringBuilder.toString());
                                if (Utils.mediaSource == MediaSource.YouTube) {
                                    activity.helperUtility.stopPlayer();
                                } else {
                                    activity.helperUtility.closePlayer();
                                }
                                dialog.dismiss();
                            })
                            .onNegative((dialog, which) -> {
                                if (Utils.mediaSource == MediaSource.YouTube) {
                                    activity.helperUtility.stopPlayer();
                                } else {
                                    activity.helperUtility.closePlayer();
                                }
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                } catch (Exception ignored) {
                }
                Program.updateConfig(activity);
            }
        });
    }

    /**
     * Restarts the current item from 0 without extracting again. It pauses both sides, then
     * reinitializes the controller with the existing curAudioHttpPath and metadata in up to 4
     * attempts. After that it sets the local source and cast video again. Replay is only enabled
     * after a successful extractVideo, so those paths already exist.
     */
    private void replayVideo() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            ibPlay.setVisibility(View.INVISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(false);
            pbPlayer.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }
            ibResync.setEnabled(false);
            ibResync.setAlpha(0.5f);
            sbProgress.setEnabled(false);
            sbProgress.setAlpha(0.5f);

            pauseVideo(true, false);
            activity.playerPosition = 0;
            sbProgress.setProgress((int) activity.playerPosition);
            tvPosition.setText(formatMilliseconds(activity.playerPosition, false));
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                        String errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        int tries = 0;
                        while (errorString == null && tries < 3) {
                            ++tries;
                            controller.stop();
                            errorString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        }
                        // When every attempt failed, Utils.reviewed is stored and a dialog is
                        // offered for YouTube items only; storage items stay paused with no
                        // message.
                        if (errorString == null) {
                            activity.runOnUiThread(() -> {
                                Utils.reviewed = true;
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                editor.apply();
                                if (Utils.curYTVideo != null) {
                                    int textColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                                    int backColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                                    int greyColor = (Utils.darkMode) ? 155 : 100;
                                    int itemColor = Color.rgb(greyColor, greyColor, greyColor);
                                    try {
                                        new MaterialDialog.Builder(activity)
                                                .titleColor(textColor)
                                                .backgroundColor(backColor)
                                                .contentColor(itemColor)
                                                .title(R.string.app_name)
                                                .content(getString(R.string.sonostube_error_init) + " [Error Code 21]")
                                                .positiveText(R.string.sonostube_send_us)
                                                .negativeText(R.string.sonostube_close)
                                                .autoDismiss(false)
                                                .cancelable(false)
                                                .onPositive((dialog, which) -> {
                                                    StringBuilder stringBuilder = new StringBuilder(getString(R.string.sonostube_error_init) + " [Error Code 21]");
                                                    if (Utils.curYTVideo != null) {
                                                        stringBuilder.append("\n\nYouTube: ");
                                                        stringBuilder.append(Utils.curYTVideo.mediaId);
                                                    } else if (Utils.curStorageVideo == null) {
                                                        stringBuilder.append("\n\n").append(getString(R.string.sonostube_no_video_loaded));
                                                    }
                                                    activity.sendErrorToUs(stringBuilder.toString());
                                                    if (Utils.mediaSource == MediaSource.YouTube) {
                                                        activity.helperUtility.stopPlayer();
                                                    } else {
                                                        activity.helperUtility.closePlayer();
                                                    }
                                                    dialog.dismiss();
                                                })
                                                .onNegative((dialog, which) -> {
                                                    if (Utils.mediaSource == MediaSource.YouTube) {
                                                        activity.helperUtility.stopPlayer();
                                                    } else {
                                                        activity.helperUtility.closePlayer();
                                                    }
                                                    dialog.dismiss();
                                                })
                                                .positiveColorRes(R.color.blue)
                                                .negativeColorRes(R.color.red)
                                                .show();
                                    } catch (Exception ignored) {
                                    }
                                    Program.updateConfig(activity);
                                }
                            });
                        } else {
                            activity.runOnUiThread(() -> {
                                activity.audioPrepared = true;
                                if (Utils.playbackMode == PlaybackMode.Local) {
                                    if (Utils.curStorageVideo != null) {
                                        player.setSource(Utils.curStorageVideo.videoUri, true, true);
                                    } else {
                                        if (Utils.videoStreamUrl != null) {
                                            Uri videoUri = Uri.parse(Utils.videoStreamUrl);
                                            if (videoUri != null) {
                                                player.setSource(videoUri, false, true);
                                            } else {
                                                skipError(activity.getString(R.string.sonostube_error_video) + " [Error Code 22]");
                                            }
                                        }
                                    }
                                } else {
                                    if (activity.castUtility != null) {
                                        if (Utils.curStorageVideo != null) {
                                            player.setSource(Utils.curStorageVideo.videoUri, true, false);
                                            activity.castUtility.loadCastVideo(Utils.curStorageVideo, null, 0);
                                        } else {
                                            if (Utils.videoStreamUrl != null) {
                                                Uri videoUri = Uri.parse(Utils.videoStreamUrl);
                                                if (videoUri != null) {
                                                    player.setSource(videoUri, false, false);
                                                } else {
                                                    skipError(activity.getString(R.string.sonostube_error_video) + " [Error Code 23]");
                                                }
                                                activity.castUtility.loadCastVideo(null, Utils.curYTVideo, 0);
                                            }
                                        }
                                    }
                                }
                                // As in extractVideo, a differing controller URL reposts the
                                // switch-stream runnable.
                                if (Utils.optionalVideoStreamUrl != null && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {
                                    activity.runnableUtility.removeSwitchStream();
                                    activity.runnableUtility.postDelayedSwitchStream();
                                }
                            });
                        }
                    }
                }
            }).start();
            // The hide timer starts right away, while the controller work continues on its worker.
            hideAfterTimeout();
        });
    }

    /**
     * Clears Utils.detailList on the UI thread, where the list views also read it, and swallows
     * ArrayIndexOutOfBoundsException from the clear before the helper refreshes its display.
     */
    private void clearDetailList() {
        activity.runOnUiThread(() -> {
            try {
                Utils.detailList.clear();
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
            activity.helperUtility.clearUpdateDetailList();
        });
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private void hideAfterTimeout() {
        activity.videoUtility.hideAfterTimeout();
    }
}
