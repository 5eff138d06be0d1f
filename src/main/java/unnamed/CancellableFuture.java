package unnamed;

/**
 * Base class for cancellable futures that can be linked to a dependency which is
 * cancelled together with them.
 */
public abstract class CancellableFuture {
  static {
    new DummyFuture().markDone();
    new DummyFuture().tryCancel();
  }

  public boolean done;
  public boolean cancelled;
  public ParentFuture dependency;

  /**
   * Marks this {@link CancellableFuture} completed and drops its dependency.
   * <p>
   * No-op if already cancelled or done.
   *
   * @return {@code true} if successful.
   */
  public final boolean markDone() {
    synchronized (this) {
      if (cancelled)
        return false;
      if (done)
        return false;
      done = true;
      dependency = null;
      return true;
    }
  }

  /**
   * The interrupt flag is ignored.
   */
  public final boolean cancel(boolean interruptIfRunning) {
    return tryCancel();
  }

  /**
   * Returns {@code true} if this task or its dependency has been cancelled.
   */
  public final boolean isCancelled() {
    synchronized (this) {
      // Once markDone() has cleared the dependency, a later cancellation of that dependency is no
      // longer reported here.
      return cancelled || (dependency != null && dependency.isCancelled());
    }
  }

  /**
   * Returns {@code true} if {@link #markDone()} has succeeded.
   */
  public final boolean isDone() {
    return done;
  }

  /**
   * Attempts to abort this task and its dependency.
   *
   * @return {@code true} if cancelled, {@code false} if the task was already done.
   */
  public boolean tryCancel() {
    ParentFuture dependency;
    synchronized (this) {
      // A completed task cannot be cancelled. Repeated cancels return true without running
      // onCancel() again.
      if (done)
        return false;
      if (cancelled)
        return true;
      cancelled = true;
      // detach the dependency before cancelling it outside the lock.
      dependency = this.dependency;
      this.dependency = null;
    }
    // The dependency is cancelled first, and onCancel() runs once, only for the call that set the
    // flag.
    if (dependency != null)
      dependency.tryCancel();
    onCancel();
    return true;
  }

  /**
   * Called after a successful cancellation.
   */
  public void onCancel() {
  }
}
