/*
 * A DbxException whose message is the OAuthError's errorDescription; the whole error is kept in
 * parentState.
 */
package unnamed;

import com.dropbox.core.DbxException;

public final class ViewWrapper extends DbxException {
    public final OAuthError parentState;

    public ViewWrapper(OAuthError oAuthError) {
        super(oAuthError.errorDescription);
        this.parentState = oAuthError;
    }
}
