/*
 * Tracks a set of media codecs and keeps them registered with a platform LoudnessCodecController
 * bound to an audio session.
 */
package unnamed;

import android.media.LoudnessCodecController;
import android.media.MediaCodec;

import java.util.HashSet;
import java.util.Iterator;

public final class LoudnessCodecHolder {
    public final HashSet<MediaCodec> codecs = new HashSet<MediaCodec>();
    public LoudnessCodecController controller;

    public final void removeCodec(MediaCodec codec) {
        // The controller is told only when the codec was actually in the set, and only if a
        // controller exists.
        if (codecs.remove(codec) && controller != null) {
            controller.removeMediaCodec(codec);
        }
    }

    public final void resetController(int audioSessionId) {
        if (controller != null) {
            controller.close();
            // Clearing the field before create means that if create throws, no closed controller
            // remains stored.
            controller = null;
        }
        controller = LoudnessCodecController.create(audioSessionId, Runnable::run, new LoudnessCallback());
        // Re-register the known codecs; drop those the new controller rejects.
        Iterator<MediaCodec> iterator = codecs.iterator();
        while (iterator.hasNext()) {
            MediaCodec codec = iterator.next();
            if (!controller.addMediaCodec(codec)) {
                iterator.remove();
            }
        }
    }
}
