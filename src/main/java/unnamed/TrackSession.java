/*
 * Holds an hz0 built from a media source together with a pending list, a lock object, a position
 * and a loaded flag; its ValueSource methods expose the player's o field and the lock.
 */
package unnamed;

import java.util.ArrayList;

public final class TrackSession implements ValueSource {
    public final hz0 player;
    public final ArrayList pending;
    public final Object lock;
    public int position;
    public boolean loaded;

    public TrackSession(zf mediaSource, boolean useLazyPreparation) {
        this.player = new hz0(mediaSource, useLazyPreparation);
        pending = new ArrayList<>();
        lock = new Object();
    }

    @Override
    public final d72 getSource() {
        return player.o;
    }

    @Override
    public final Object getValue() {
        // Returns the lock object itself, so callers can synchronize on it.
        return lock;
    }
}
