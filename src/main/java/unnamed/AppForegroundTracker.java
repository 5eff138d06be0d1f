/*
 * Counts resumed activities in one shared instance and reports ON_RESUME to its lifecycle object
 * only when the count first reaches one. Both sent flags start true, so the first resume emits the
 * event. When pauseSent is false at that point, the pause runnable is removed from the handler
 * instead, and no second event is emitted.
 */
package unnamed;

import android.os.Handler;

public final class AppForegroundTracker implements StoreProvider {
   // shared instance
   public static final AppForegroundTracker INSTANCE = new AppForegroundTracker();
   public int resumedCount;
   public int startedCount;
   public boolean pauseSent;
   public Handler handler;
   public boolean stopSent;
   public final androidx.lifecycle.a lifecycleRegistry;
   public final TaskDispatcher2 pauseRunnable;
   public final TrialTask stopRunnable;


   public AppForegroundTracker() {
      this.lifecycleRegistry = new androidx.lifecycle.a(this);

      this.pauseSent = true;
      this.stopSent = true;
      this.pauseRunnable = new TaskDispatcher2(this, (byte)13);
      this.stopRunnable = new TrialTask(this, (byte)7);
   }

   /**
    * Only the step from zero to one resumed activity acts; every later resume just raises the
    * count.
    */
   public final void activityResumed() {
      ++this.resumedCount;
      if (this.resumedCount == 1) {
         if (this.pauseSent) {
            this.lifecycleRegistry.d(LifecycleEvent.ON_RESUME);
            this.pauseSent = false;
         } else {
            Handler handler = this.handler;
            handler.removeCallbacks(this.pauseRunnable);
         }

      }
   }


   @Override
   public final androidx.lifecycle.a getLifecycle() {
      return this.lifecycleRegistry;
   }
}
