/*
 * Single-method supplier interface that returns a Result from provide.
 */
package unnamed;

public interface TaskSource {
    Result provide();
}
