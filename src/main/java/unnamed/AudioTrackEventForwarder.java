/*
 * Relays AudioTrack stream callbacks to the renderer that owns the host. Each callback only posts
 * a coded TaskDispatcher to that renderer's event queue, with -1 as the first argument.
 */
package unnamed;

import android.media.AudioTrack;

public final class AudioTrackEventForwarder extends AudioTrack.StreamEventCallback {
   public final Allocator host;

   public AudioTrackEventForwarder(Allocator host) {
      this.host = host;
   }

   /**
    * Data requests and tear-downs post the same code 5, while the end of presentation posts 6.
    */
   public final void onDataRequest(AudioTrack track, int size) {
      ((AudioRenderer)this.host.owner).eventQueue.postEvent(-1, new TaskDispatcher((byte)5));
   }

   public final void onPresentationEnded(AudioTrack track) {
      ((AudioRenderer)this.host.owner).eventQueue.postEvent(-1, new TaskDispatcher((byte)6));
   }

   public final void onTearDown(AudioTrack track) {
      ((AudioRenderer)this.host.owner).eventQueue.postEvent(-1, new TaskDispatcher((byte)5));
   }
}
