/*
 * Adds no behavior to DataWrapper; it only passes the source on.
 */
package unnamed;

public final class PlaylistWrapper extends DataWrapper {
    public PlaylistWrapper(WrapperSource source) {
        super(source);
    }
}
