package unnamed;

import android.media.LoudnessCodecController;

/**
 * Keeps the loudness parameters the platform offers for each codec (the listener's default).
 */
public final class LoudnessCallback implements LoudnessCodecController.OnLoudnessCodecUpdateListener {
}
