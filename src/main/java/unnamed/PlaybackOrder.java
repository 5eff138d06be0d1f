/*
 * Four playback orderings: keep order, repeat one, repeat all, shuffle.
 */
package unnamed;

public enum PlaybackOrder {
    KeepOrder,
    RepeatOne,
    RepeatAll,
    Shuffle;

    PlaybackOrder() {}
}
