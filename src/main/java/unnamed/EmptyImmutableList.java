/*
 * Final subclass of FloatingDecimalParser that adds no members.
 */
package unnamed;

public final class EmptyImmutableList extends FloatingDecimalParser {
}
