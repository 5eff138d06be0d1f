/*
 * On each media-source timeline event it ignores both arguments. It tells the player's handler to
 * drop queued messages with code 2 and to send an empty message 22.
 */
package unnamed;

public final class ResetRequestListener implements PlayerEventListener {
    public final PlayerHolder owner;

    public ResetRequestListener(PlayerHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onEvent(MediaSource mediaSource, Timeline timeline) {
        HandlerPoster handler = ((Player2) owner.player).handler;
        handler.removeMessages(2);
        handler.sendEmptyMessage(22);
    }
}
