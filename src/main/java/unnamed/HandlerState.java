/*
 * Plain holder pairing a media source event listener with a Handler; both are set by callers.
 */
package unnamed;

import android.os.Handler;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class HandlerState {
    public MediaSourceEventListener callback;
    public Handler handler;
}
