/*
 * Runnable that casts its owner's owner to PlaybackManager and calls refresh(true) on that
 * object's dragHelper; both switch branches make this same call.
 */
package unnamed;

public final class DelayedAction implements Runnable {
    public final byte action;
    public final ScrollListener owner;

    public DelayedAction(ScrollListener owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((PlaybackManager)this.owner.owner).dragHelper.refresh(true);
                return;
            default:
                ((PlaybackManager)this.owner.owner).dragHelper.refresh(true);
        }
    }
}
