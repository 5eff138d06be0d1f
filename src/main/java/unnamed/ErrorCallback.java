/*
 * Callback that receives an exception together with an associated payload object.
 */
package unnamed;

public interface ErrorCallback {
	void onError(Exception exception, Object payload);
}
