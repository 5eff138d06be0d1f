/*
 * Implements qq with empty j, k and b, for places that need a listener but no reaction.
 */
package unnamed;

public final class NoOpListener implements qq {
    @Override // unnamed.qq
    public void j() {
    }

    @Override // unnamed.qq
    public void k() {
    }

    @Override // unnamed.qq
    public void b() {
    }
}
