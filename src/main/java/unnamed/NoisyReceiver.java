/*
 * Listens for the audio-becoming-noisy broadcast, sent for example when headphones are unplugged,
 * and hands the reaction to the handler as a NoisyTask. owner and listener are only stored for
 * that task and are not read here.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoisyReceiver extends BroadcastReceiver
{
    public final PlaybackOwner owner;
    public final HandlerPoster handler;
    public final ServiceBinding listener;

    public NoisyReceiver(
            final PlaybackOwner owner,
            final HandlerPoster handler,
            final ServiceBinding listener
    ) {
        this.owner = owner;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Calling equals on the constant means a null action is ignored and does not throw.
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            final NoisyTask runnable = new NoisyTask(this, (byte) 6);
            handler.post(runnable);
        }
    }
}
