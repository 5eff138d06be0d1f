package unnamed;

public final class DeviceFilterException extends Exception {

    public DeviceFilterException(String detailMessage, DeviceFilter filter) {
        super(detailMessage);
        // The filter must be non-null, but it is not stored.
        ImmutableListFactory.checkNotNull(filter);
    }
}
