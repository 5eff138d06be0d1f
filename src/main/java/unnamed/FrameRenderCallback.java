package unnamed;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards frame-rendered events to a {@link FrameRenderer}: below API 30 as a
 * message at the front of its handler's queue, otherwise by a direct call.
 */
public final class FrameRenderCallback implements MediaCodec.OnFrameRenderedListener {
    public final byte mode;
    public final FrameRenderer renderer;

    public FrameRenderCallback(MediaCodecConfig controller, FrameRenderer owner, byte mode) {
        this.mode = mode;
        this.renderer = owner;
    }

    @Override
    public final void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        FrameRenderer owner = this.renderer;
        Handler handler = owner.handler;

        // Both modes behave the same way.
        switch (mode) {
            case 0:
                // The receiver must rejoin arg1 and arg2 as ((long) arg1 << 32) | (arg2 &
                // 0xFFFFFFFFL); the mask keeps a negative low half from sign-extending. Front of
                // queue delivers the message before others already pending.
                if (Build.VERSION.SDK_INT < 30) {
                    // Post to the front of the handler queue, timestamp split into two ints.
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler,
                            0,
                            (int) (presentationTimeUs >> 32),
                            (int) presentationTimeUs));
                } else {
                    // API 30+: hand the timestamp over directly.
                    owner.onRendered(presentationTimeUs);
                }
                return;
            default:
                if (Build.VERSION.SDK_INT < 30) {
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler,
                            0,
                            (int) (presentationTimeUs >> 32),
                            (int) presentationTimeUs));
                } else {
                    owner.onRendered(presentationTimeUs);
                }
                return;
        }
    }
}
