/*
 * Parses a JSON object into a StoredCredential. It records where the object starts, then reads
 * each field name and hands the value to a string or 64-bit number reader for five known keys,
 * skipping any others. After the object's closing token it requires access_token to be present.
 */
package unnamed;

/**
 * Reads a stored credential (access token, expiry, refresh token, app key and secret) from a JSON object.
 */
public final class AccessTokenDeserializer extends JsonFieldReader {

	@Override
	public final Object deserialize(TokenStream parser) throws JsonFormatException {
		SourceLocation location = JsonFieldReader.expectObjectStart(parser);

		String accessToken = null;
		Long expiresAt = null;
		String refreshToken = null;
		String appKey = null;
		String appSecret = null;

		// Each pass depends on the value reader or skipValue moving the stream past the value, so
		// the loop stops at the closing token.
		while (((BaseTokenStream) parser).currentToken == TokenKind.FIELD_NAME) {
			String fieldName = parser.currentName();
			parser.nextToken();

			try {
				// Unknown field names reach skipValue, so extra keys are ignored rather than
				// rejected.
				if (fieldName.equals("access_token")) {
					accessToken = (String) JsonFieldReader.STRING.readField(parser, fieldName, accessToken);
				} else if (fieldName.equals("expires_at")) {
					expiresAt = (Long) JsonFieldReader.INT64.readField(parser, fieldName, expiresAt);
				} else if (fieldName.equals("refresh_token")) {
					refreshToken = (String) JsonFieldReader.STRING.readField(parser, fieldName, refreshToken);
				} else if (fieldName.equals("app_key")) {
					appKey = (String) JsonFieldReader.STRING.readField(parser, fieldName, appKey);
				} else if (fieldName.equals("app_secret")) {
					appSecret = (String) JsonFieldReader.STRING.readField(parser, fieldName, appSecret);
				} else {
					JsonFieldReader.skipValue(parser);
				}
			} catch (JsonFormatException ex) {
				// An error from a field's value gets that field's name added before it propagates.
				ex.addFieldContext(fieldName);
				throw ex;
			}
		}

		JsonFieldReader.expectObjectEnd(parser);

		// Only access_token is required; the other four stay null when absent, and the error
		// points at the object's start location.
		if (accessToken == null) {
			throw new JsonFormatException("missing field \"access_token\"", location);
		}

		return new StoredCredential(accessToken, expiresAt, refreshToken, appKey, appSecret);
	}

}
