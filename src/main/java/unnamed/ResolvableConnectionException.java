/*
 * Carries a ConnectionResult with a nonzero error code and a resolution; any other result is
 * reported through Platform.reportError and rejected with the NullPointerException that throw null
 * raises.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

public final class ResolvableConnectionException extends Exception {
	public final ConnectionResult result;

	public ResolvableConnectionException(ConnectionResult result) {
		if (result.getErrorCode() != 0 && result.getResolution() != null) {

		} else {
			Platform.reportError("ResolvableConnectionException can only be created with a connection result containing a resolution.");

			throw null;
		}

		this.result = result;
	}
}
