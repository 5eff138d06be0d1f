/*
 * Concrete ValueReader subclass that adds no members of its own.
 */
package unnamed;

public final class EmptyValueReader extends ValueReader
{
}
