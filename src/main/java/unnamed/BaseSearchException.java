/*
 * Abstract checked exception root, declaring no members of its own.
 */
package unnamed;

public abstract class BaseSearchException extends Exception {
}
