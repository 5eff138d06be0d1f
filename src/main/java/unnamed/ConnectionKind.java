/*
 * Defines three constants, ENDPOINT, FEATURE and OTHER, with no further state.
 */
package unnamed;

public enum ConnectionKind {
	ENDPOINT,
	FEATURE,
	OTHER;

	ConnectionKind() {
	}
}
