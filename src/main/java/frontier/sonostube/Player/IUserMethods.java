/*
 * Declares what a player must offer: callback and source setup, playback and seek control, speed,
 * mute and release, plus position, duration, buffering and state queries.
 */
package frontier.sonostube.Player;

import android.net.Uri;

interface IUserMethods {

    void setCallback(VideoCallback callback);

    void setSource(Uri src, boolean looping, boolean isAudio);

    void start(boolean immediate);

    void stop();

    void seekTo(long ms);

    void pause();

    void mute();

    void release();

    void setSpeed(float speed);

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    boolean isPlaying();

    boolean isPrepared();
}
