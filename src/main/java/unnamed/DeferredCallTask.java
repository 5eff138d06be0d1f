/*
 * Runnable that passes a stored argument to a Logger2's dispatch, gated by that logger's pending
 * counter.
 */
package unnamed;

public final class DeferredCallTask implements Runnable {
  public final byte mode;
  public final Logger2 target;
  public final Object argument;

  public DeferredCallTask(Logger2 target, Object argument, byte mode) {
    this.mode = mode;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    byte id = this.mode;
    final Object tmp = this.argument;
    final Logger2 tag = this.target;
    // Mode 0 dispatches only when nothing is pending. Any other mode first decrements pending, so
    // of several deferred calls only the one that brings it to zero dispatches.
    switch(id) {
      case 0:
        if (tag.pending == 0) {
          tag.dispatch(tmp);
        }

        return;
      default:
        --tag.pending;
        if (tag.pending == 0) {
          tag.dispatch(tmp);
        }

    }
  }
}
