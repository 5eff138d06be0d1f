/*
 * Checked exception carrying only a message, within the DbxException hierarchy.
 */
package unnamed;

import com.dropbox.core.DbxException;

public final class ApiException extends DbxException {
	public ApiException(String message) {
		super(message);
	}
}
