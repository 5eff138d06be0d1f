/*
 * Contract for work that can be stopped: cancel requests it and isCancelled reports it.
 */
package unnamed;

public interface Cancelable2 {
    boolean isCancelled();
    void cancel();
}
