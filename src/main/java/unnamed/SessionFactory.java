package unnamed;

/**
 * Creates a DeviceFilter for an index, a sample table and tracks.
 */
public interface SessionFactory {
    DeviceFilter createSession(final int index, final SampleTable table, final int[] tracks);
}
