package unnamed;

import com.dropbox.core.DbxException;

/**
 * A Dropbox request failure carrying its message.
 */
public class RequestException extends DbxException {
    public RequestException(String message) {
        super(message);
    }
}
