package unnamed;

import com.google.android.gms.common.ConnectionResult;

/**
 * Single-method callback that delivers one ConnectionResult.
 */
public interface ResultCallback {
	void onResult(ConnectionResult result);
}
