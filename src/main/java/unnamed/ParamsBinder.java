/*
 * Bridges a Player holder to listeners. onResult wraps the listener event in Events and passes it
 * with the holder's player to onEvents, while invoke reports the holder's media metadata.
 */
package unnamed;

public final class ParamsBinder implements Callback2, Callback {
    public final Player holder;

    public ParamsBinder(Player holder) {
        this.holder = holder;
    }

    @Override
    public final void onResult(Object transform, ListenerEvent listener) {
        ((PlayerListener) transform).onEvents(this.holder.player, new Events(listener));
    }

    @Override
    public final void invoke(Object listener) {
        ((PlayerListener) listener).onMediaMetadataChanged(this.holder.mediaMetadata);
    }
}
