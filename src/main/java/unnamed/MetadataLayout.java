/*
 * FlatBufferTable subtype with no members of its own, read through the inherited __offset and
 * buffer.
 */
package unnamed;

public final class MetadataLayout extends FlatBufferTable {
}
