/*
 * Mutable holder pairing a boolean flag with a long timestamp, with no behaviour of its own.
 */
package unnamed;

public final class FlagWithTimestamp
{
    public boolean flag;
    public long timestamp;
}
