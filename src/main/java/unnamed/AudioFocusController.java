/*
 * Tracks audio focus for one player. updateFocus uses the playback state, playWhenReady and
 * shouldPlay to request or abandon focus through the lazily supplied AudioManager, and returns 1,
 * 0 or -1. The focus request is built on first need with a FocusChangeListener bound to this
 * controller and the looper's handler, then reused. applyFocusState records each focus state and
 * posts message 34 to the player's handler whenever the target volume switches between full and
 * 0.2. attributes must be set before the first request, because a null value throws there.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public final class AudioFocusController {
    public final Lazy audioManagerSupplier;
    public AudioAttributesHolder attributes;
    public FocusRequestHolder focusRequest;
    public final Handler handler;
    /**
     * Focus state held in a byte: 0 at start and after abandoning, 1 after a refused request and 2
     * after a granted or delayed one, while 3 and 4 are not set in this class.
     */
    public byte focusState;
    public Player2 player;
    /**
     * Current target volume: 1.0 by default and 0.2 while in state 4.
     */
    public float volume = 1.0F;
    public boolean playWhenReady;

    public AudioFocusController(Context context, Looper looper, Player2 player2) {
        // Wraps the context in a memoized supplier, whose get() result is cast to AudioManager
        // each time focus is requested or abandoned.
        this.audioManagerSupplier = CertificateCleaner.memoize(new ContextInfoProvider(context, (byte) 0));
        this.player = player2;
        this.handler = new Handler(looper);
        this.focusState = 0;
    }

    public final void abandonFocus() {
        // Focus is given up only from states other than 0 and 1, and only once a request has been
        // built.
        if (this.focusState != 1 && this.focusState != 0 && this.focusRequest != null) {
            AudioManager audioManager = (AudioManager) this.audioManagerSupplier.get();
            if (this.focusRequest.audioFocusRequest == null) {
                throw null;
            }

            audioManager.abandonAudioFocusRequest(this.focusRequest.audioFocusRequest);
        }
    }

    public final void applyFocusState(int state) {
        if (this.focusState != state) {
            this.focusState = (byte) state;
            // State 4 lowers the volume (ducking)
            float targetVolume = state == 4 ? 0.2F : 1.0F;
            // A state change that keeps the same volume, such as 2 to 3, posts nothing; 2 to 4
            // sets 0.2 and posts message 34.
            if (this.volume != targetVolume) {
                this.volume = targetVolume;
                Player2 player2 = this.player;
                if (player2 != null) {
                    player2.handler.sendEmptyMessage(34);
                }
            }
        }
    }

    public final int updateFocus(int playbackState, boolean shouldPlay) {
        // Playback state 1 releases focus, resets the state to 0 and returns 1.
        if (playbackState == 1) {
            abandonFocus();
            applyFocusState(0);
            return 1;
        } else {
            int focusEnabled = this.playWhenReady ? 1 : 0;
            if (focusEnabled != 0) {
                int currentState = this.focusState;
                if (shouldPlay == true) {
                    // Already in state 2, so it returns 1 without asking the AudioManager again.
                    if (currentState == 2) {
                        return 1;
                    }

                    if (this.focusRequest == null) {
                        MutableBool flagHolder;
                        if (this.focusRequest == null) {
                            flagHolder = new MutableBool();
                            AudioAttributesHolder defaults = AudioAttributesHolder.DEFAULT;
                            // On this path playWhenReady is true, so the flag passed to the
                            // request is always 1.
                            flagHolder.value = focusEnabled != 0;
                        } else {
                            flagHolder = new MutableBool();
                            flagHolder.value = this.focusRequest.requestFlag;
                        }

                        AudioAttributesHolder attributes1 = this.attributes;

                        if (attributes1 == null) {
                            throw null;
                        }

                        FocusChangeListener listener = new FocusChangeListener(this);
                        this.focusRequest = new FocusRequestHolder(flagHolder.value ? 1 : 0, listener, this.handler, attributes1, true);
                    }

                    AudioManager manager = (AudioManager) this.audioManagerSupplier.get();
                    if (this.focusRequest.audioFocusRequest == null) {
                        throw null;
                    }

                    // AudioManager answers 1 for granted and 2 for delayed, and both map to state
                    // 2 and result 1. Any other answer, such as 0 for failed, maps to state 1 and
                    // result -1.
                    int signal = manager.requestAudioFocus(this.focusRequest.audioFocusRequest);
                    if (signal != 1 && signal != 2) {
                        applyFocusState(1);
                        return -1;
                    } else {
                        applyFocusState(2);
                        return 1;
                    }
                }

                // Not asked to play: state 1 gives -1, state 3 gives 0 and every other state gives
                // 1.
                if (currentState == 1) {
                    return -1;
                }

                if (currentState == 3) {
                    return 0;
                }

                return 1;
            }

            // When playWhenReady is false, focus is released and the state reset to 0, whatever
            // shouldPlay says.
            abandonFocus();
            applyFocusState(0);
            return 1;
        }
    }

}
