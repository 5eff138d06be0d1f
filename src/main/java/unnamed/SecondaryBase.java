/*
 * Abstract subclass of AuthScopes that declares nothing of its own.
 */
package unnamed;

public abstract class SecondaryBase extends AuthScopes {}
