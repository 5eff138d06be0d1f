/*
 * Checked exception that adds no fields or behaviour of its own.
 */
package unnamed;

public final class ProbeException extends Exception {

}
