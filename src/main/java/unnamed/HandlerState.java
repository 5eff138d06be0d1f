package unnamed;

import android.os.Handler;

/**
 * Pairs a Handler with a MediaSourceEventListener; both start null.
 */
public final class HandlerState {
    public MediaSourceEventListener callback;
    public Handler handler;
}
