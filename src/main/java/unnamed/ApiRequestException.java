/*
 * Request exception type built from a message alone.
 */
package unnamed;

public final class ApiRequestException extends RequestException {

	public ApiRequestException(String message) {
		super(message);
	}
}
