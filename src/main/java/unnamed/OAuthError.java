/*
 * Holds an OAuth token error and its description; a code outside the three listed values, null
 * included, is stored as unknown, so errorCode is always one of four strings while the description
 * is kept as given.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public final class OAuthError {
    public static final HashSet<String> VALID_ERRORS = new HashSet<>(Arrays.asList("invalid_request", "invalid_grant", "unsupported_grant_type"));
    public static final OAuthErrorParser errorParser = new OAuthErrorParser();
    public final String errorCode;
    public final String errorDescription;

    public OAuthError(String errorCode, String errorDescription) {
        if (VALID_ERRORS.contains(errorCode)) {
            this.errorCode = errorCode;
        } else {
            this.errorCode = "unknown";
        }
        this.errorDescription = errorDescription;
    }
}
