package unnamed;

/**
 * Exception carrying the error reported by 2/files/download.
 */
public final class FileDownloadException extends RequestException {

	/**
	 * The error reported by /files/download.
	 */
	public final ErrorValue errorValue;

	/**
	 * @param errorValue
	 *            The error reported by /files/download.
	 */
	public FileDownloadException(BaseSearchException requestId, ErrorValue errorValue) {
		// The super call must come first, so the message is built before errorValue is checked for
		// null.
		super(RequestException.buildUrl(requestId, errorValue, "2/files/download"));

		if (errorValue == null) {
			Preconditions.reportNull("errorValue");
			throw null;
		}
		this.errorValue = errorValue;
	}
}
