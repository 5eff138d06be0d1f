package unnamed;

public final class ResolvableConnectionException extends Exception {
	public final MediaEvent2 result;

	public ResolvableConnectionException(MediaEvent2 result) {
		// Only a failed result that carries a pending intent can be wrapped; any other result
		// throws.
		if (result.errorCode != 0 && result.pendingIntent != null) {

		} else {
			Platform.reportError("ResolvableConnectionException can only be created with a connection result containing a resolution.");

			throw null;
		}

		this.result = result;
	}
}
