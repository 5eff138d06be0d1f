/*
 * Broadcast receiver that sends each broadcast, according to the kind byte, to a handler on its
 * target object: a plain observer, an HdmiState update, in-app media_control requests, network and
 * power state, work handed to an executor, or the playback notification's action intents. For
 * notification intents it drives the player directly and checks each command's availability
 * through w before acting. The stop action also removes every media item and rebuilds the shuffle
 * order and playback position for the emptied list. Each branch casts the target, so its type must
 * fit the kind.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Pair;

import androidx.media3.exoplayer.ExoPlayer;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.PlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class MediaControlReceiver extends BroadcastReceiver {
    public final byte kind;
    /**
     * Its type depends on kind; a mismatch fails with a ClassCastException when a broadcast
     * arrives.
     */
    public final Object target;

    public MediaControlReceiver(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                ((BroadcastObserver) this.target).onBroadcastReceived();
                return;
            case 1:
                HdmiState hdmiState = (HdmiState) this.target;
                // The sticky broadcast replayed at registration is skipped; only later broadcasts
                // rebuild the state from the intent and the current routes.
                if (!isInitialStickyBroadcast()) {
                    List routes = hdmiState.currentRoutes();
                    hdmiState.onChanged(ib.b(context, intent, hdmiState.attributes, hdmiState.device, routes));
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.target;
                // control_type 1 and 4 post PlayerActionTask2 variants to the UI thread, and 2 and
                // 3 both toggle playback. A missing extra defaults to 0 and, like any other value,
                // is ignored.
                if (intent != null && "media_control".equals(intent.getAction())) {
                    int intExtra = intent.getIntExtra("control_type", 0);
                    if (intExtra == 1) {
                        VideoPlaybackController videoPlaybackController = mainActivity.playerController;
                        videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 2));
                        return;
                    } else if (!(intExtra == 2 || intExtra == 3)) {
                        if (intExtra == 4) {
                            VideoPlaybackController videoPlaybackController = mainActivity.playerController;
                            videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 3));
                            return;
                        }
                        return;
                    } else {
                        mainActivity.playerController.togglePlayback();
                        return;
                    }
                }
                return;
            case 3:
                NetworkStateListener listener = ((NetworkStateListener) ((FeedHolder) this.target).listener);
                String packageName = context.getPackageName();
                // A device in idle mode reports the idle state, unless the app is exempt from
                // battery optimizations, in which case the state read from the context is reported
                // as usual.
                PowerManager powerManager = (PowerManager) context.getSystemService("power");
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    listener.onStateChanged(NetworkState.of(context));
                    return;
                } else if (powerManager.isDeviceIdleMode()) {
                    listener.onStateChanged(NetworkState.idle());
                    return;
                } else {
                    listener.onStateChanged(NetworkState.of(context));
                    return;
                }
            case 4:
                ((Executor) ((NetworkMonitor) this.target).executor).execute(new TaskRunnable2(this, context, (byte) 27));
                return;
            default: {
                PlayerListener2 playerListener2 = (PlayerListener2) this.target;
                PlayerService playerService = playerListener2.service;
                int i3 = playerListener2.instanceId;
                ExoPlayer exoPlayer = playerListener2.player;
                // The intent is handled only for an existing, started player whose instance
                // matches. An intent without INSTANCE_ID defaults to this instance and so is
                // accepted.
                if (exoPlayer != null && playerListener2.started && intent.getIntExtra("INSTANCE_ID", i3) == i3) {
                    String action = intent.getAction();
                    if ("androidx.media3.ui.notification.play".equals(action)) {
                        ArrayUtils.play(exoPlayer);
                    } else if ("androidx.media3.ui.notification.pause".equals(action)) {
                        String str = ArrayUtils.label;
                        b80 player = (b80) exoPlayer;
                        // Each command runs only when w reports its code as available.
                        if (player.w(1)) {
                            player.Q(false);
                        }
                    } else if ("androidx.media3.ui.notification.prev".equals(action)) {
                        b80 player2 = (b80) exoPlayer;
                        if (player2.w(7)) {
                            player2.L();
                        }
                    } else if ("androidx.media3.ui.notification.rewind".equals(action)) {
                        b80 player3 = (b80) exoPlayer;
                        if (player3.w(11)) {
                            // The new position is the current position minus j0, capped at q
                            // unless q is -9223372036854775807, then floored at zero. For example,
                            // at 3000 with j0 5000 the seek goes to 0.
                            player3.d0();
                            long j = -(long) player3.j0;
                            long l = player3.l() + j;
                            long q = player3.q();
                            if (q != -9223372036854775807L) {
                                l = Math.min(l, q);
                            }
                            player3.J(Math.max(l, 0));
                        }
                    } else if ("androidx.media3.ui.notification.ffwd".equals(action)) {
                        b80 player4 = (b80) exoPlayer;
                        if (player4.w(12)) {
                            player4.d0();
                            // The forward seek mirrors rewind: it adds k0, caps at q unless q is
                            // the same sentinel, and floors at zero.
                            long j2 = player4.k0;
                            long l2 = player4.l() + j2;
                            long q2 = player4.q();
                            if (q2 != -9223372036854775807L) {
                                l2 = Math.min(l2, q2);
                            }
                            player4.J(Math.max(l2, 0));
                        }
                    } else if ("androidx.media3.ui.notification.next".equals(action)) {
                        b80 player5 = (b80) exoPlayer;
                        if (player5.w(9)) {
                            player5.K();
                        }
                    } else if ("androidx.media3.ui.notification.stop".equals(action)) {
                        b80 player6 = (b80) exoPlayer;
                        ArrayList arrayList = player6.p;
                        // Stop first calls X when code 3 is available, then clears the playlist
                        // when code 20 is available.
                        if (player6.w(3)) {
                            player6.X();
                        }
                        if (player6.w(20)) {
                            player6.d0();
                            int size = arrayList.size();
                            // min equals size, so every item is removed; an empty list skips the
                            // whole block.
                            int min = Math.min(Integer.MAX_VALUE, size);
                            if (size > 0 && min != 0) {
                                PeriodInfo periodInfo2 = player6.n0;
                                int p = player6.p(periodInfo2);
                                long g = player6.g(periodInfo2);
                                d72 timeline2 = periodInfo2.timeline;
                                player6.I++;
                                // Removes from the highest index down, so earlier removals don't
                                // shift the indices still to be removed.
                                for (int i4 = min - 1; i4 >= 0; i4--) {
                                    arrayList.remove(i4);
                                }
                                // Drop the removed indices from the shuffle order and shift the rest down.
                                Permutation permutation = player6.O;
                                int[] iArr = permutation.permutation;
                                int[] iArr2 = new int[(iArr.length - min)];
                                int i5 = 0;
                                // Entries below min are dropped and counted in i5, so each kept
                                // entry moves left by that count and, if non-negative, is reduced
                                // by min. For example, [3,0,2,1] with min 2 becomes [1,0].
                                for (int i6 = 0; i6 < iArr.length; i6++) {
                                    int i7 = iArr[i6];
                                    if (i7 < 0 || i7 >= min) {
                                        int i8 = i6 - i5;
                                        if (i7 >= 0) {
                                            i7 -= min;
                                        }
                                        iArr2[i8] = i7;
                                    } else {
                                        i5++;
                                    }
                                }
                                // The new order is seeded from the old order's random source.
                                player6.O = new Permutation(iArr2, new Random(permutation.random.nextLong()));
                                hg1 concatenatedTimeline = new hg1(arrayList, player6.O);
                                Pair pair;
                                // When both timelines are non-empty, the old position is carried
                                // over by uid. If the new timeline lacks that uid,
                                // resolveWindowIndex picks a replacement window and its default
                                // position is used; if it finds none, window -1 is used.
                                if (!timeline2.p() && !concatenatedTimeline.p()) {
                                    pair = timeline2.i(player6.a, player6.o, p, ArrayUtils.msToUs(g));
                                    Object obj = pair.first;
                                    if (concatenatedTimeline.b(obj) == -1) {
                                        int windowIndex = Player2.resolveWindowIndex(player6.a, player6.o, player6.G, player6.H, obj, timeline2, concatenatedTimeline);
                                        if (windowIndex != -1) {
                                            WindowHolder windowHolder2 = player6.a;
                                            concatenatedTimeline.m(windowIndex, windowHolder2, 0L);
                                            pair = player6.D(concatenatedTimeline, windowIndex, ArrayUtils.usToMs(windowHolder2.defaultPositionUs));
                                        } else {
                                            pair = player6.D(concatenatedTimeline, -1, -9223372036854775807L);
                                        }
                                    }
                                } else {
                                    int i9;
                                    // When the old timeline had items and the new one is empty,
                                    // the window becomes -1 with the sentinel position; otherwise
                                    // the old window and position are passed on.
                                    if (!timeline2.p() && concatenatedTimeline.p()) {
                                        i9 = -1;
                                        g = -9223372036854775807L;
                                    } else {
                                        i9 = p;
                                    }
                                    pair = player6.D(concatenatedTimeline, i9, g);
                                }
                                PeriodInfo periodInfo = player6.C(periodInfo2, concatenatedTimeline, pair);
                                int state = periodInfo.state;
                                // If the current window was among the removed ones and its uid
                                // resolves nowhere, the resulting info is passed through B with 4,
                                // unless its state is already 1 or 4.
                                if (state != 1 && state != 4 && p >= 0 && p < min) {
                                    Object uid = periodInfo2.periodId.uid;
                                    if (Player2.resolveWindowIndex(player6.a, player6.o, player6.G, player6.H, uid, timeline2, concatenatedTimeline) == -1) {
                                        periodInfo = b80.B(periodInfo, 4);
                                    }
                                }
                                Player2 player2 = player6.l;
                                Permutation permutation2 = player6.O;
                                HandlerPoster handlerPoster = player2.handler;
                                MessageHolder messageHolder = HandlerPoster.newMessage();
                                // Message 20 carries the removed count in arg2 together with the
                                // new permutation, so the handler side uses the same order.
                                messageHolder.message = handlerPoster.handler.obtainMessage(20, 0, min, permutation2);
                                messageHolder.send();
                                // The third argument is true when the period uid differs from the
                                // previous info's.
                                player6.b0(periodInfo, 0, !periodInfo.periodId.uid.equals(player6.n0.periodId.uid), 4, player6.m(periodInfo), -1, false);
                            }
                        }
                    } else if ("androidx.media3.ui.notification.dismiss".equals(action)) {
                        playerListener2.stopNotification();
                    } else if (action != null) {
                        if (playerService != null) {
                            // Any other action is forwarded only when a service exists and the
                            // action is registered as a custom action; it is then logged and
                            // posted to the main thread.
                            if (playerListener2.customActions.containsKey(action)) {
                                String message = "Service_onCustomAction: ".concat(String.valueOf(action));
                                ConcurrentHashMap entries = AppRegistry.entries;
                                Logger3.d(message);
                                PlayerService.postMainThreadMessage(action);
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
        }
    }
}
