package unnamed;

/**
 * Reads an OAuthError (OAuthError.errorParser).
 */
public final class OAuthErrorParser {
}
