/*
 * Wraps the platform Spatializer for a context. When an AudioManager is available and
 * spatialization is not disabled, it records whether immersive audio is supported and registers a
 * state listener that runs refreshSAC. That listener is delivered through a handler on the
 * constructing thread's Looper. Otherwise every field stays null or false.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import androidx.media3.common.audio.AudioManagerCompat;

public final class SpatializerHelper {
  public final Handler handler;
  public final SpatializerStateListener listener;
  public final Spatializer spatializer;
  public final boolean immersiveEnabled;

  /** Creates an instance, using the spatializer unless it is unavailable or disabled. */
  public SpatializerHelper(Context context, Runnable refreshSAC, Boolean spatializerDisabled) {
    // A null context is treated the same as having no audio manager.
    AudioManager audioManager = context == null ? null : AudioManagerCompat.getAudioManager(context);

    // A null spatializerDisabled counts as enabled.
    if (audioManager == null || (spatializerDisabled != null && spatializerDisabled)) {
      spatializer = null;
      immersiveEnabled = false;
      this.handler = null;
      this.listener = null;
    } else {
      spatializer = audioManager.getSpatializer();
      // A level other than 0 means the platform offers some immersive spatialization level.
      this.immersiveEnabled = spatializer.getImmersiveAudioLevel() != 0;
      // requireNonNull makes construction fail with NullPointerException on a thread without a
      // Looper.
      Handler handler = this.handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
      SpatializerStateListener listener = this.listener = new SpatializerStateListener(refreshSAC);
      // The first argument is the executor the platform calls the listener on, built from the
      // handler.
      spatializer.addOnSpatializerStateChangedListener(new SpatializerStateListener2(handler, (byte) 0),
                listener);
    }
  }
}
