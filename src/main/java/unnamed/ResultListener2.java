/*
 * Progress callback with an optional result hook that does nothing by default.
 */
package unnamed;

public interface ResultListener2 {
    void onProgress(Context2 context);

    default void onResult(Context2 context) {}
}
