package unnamed;

/**
 * Single-method callback that delivers one MediaEvent2 result.
 */
public interface ResultCallback {
	void onResult(MediaEvent2 result);
}
