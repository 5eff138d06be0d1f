/*
 * A CertificateCleaner subclass that adds and overrides nothing.
 */
package unnamed;

public final class EmptyCleaner extends CertificateCleaner {
}
