/*
 * Groups a NetworkMonitor, an executor and a weakly held ConnectionOwner.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public final class ExecutorCallbackHolder {
   public final NetworkMonitor client;
   public final WeakReference callback;
   public final Executor executor;

   public ExecutorCallbackHolder(NetworkMonitor client, ConnectionOwner owner, Executor executor) {
      this.client = client;
      // Held weakly so the holder does not keep the owner alive; get() may return null once the
      // owner is collected.
      this.callback = new WeakReference(owner);
      this.executor = executor;
   }
}
