/*
 * Linked node holding a thread and the next node; the no-argument constructor stores the current
 * thread through FutureSupport.atomicHelper, while EMPTY and the int constructor leave owner null.
 */
package unnamed;

public final class ThreadNode {
   public static final ThreadNode EMPTY = new ThreadNode(0);
   public volatile Thread owner;
   public volatile ThreadNode next;

   public ThreadNode() {
      FutureSupport.atomicHelper.putThread(this, Thread.currentThread());
   }

   public ThreadNode(int marker) {
   }
}
