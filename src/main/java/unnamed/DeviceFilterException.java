/*
 * A checked exception that keeps only its message; the filter list must be non-null but is not
 * stored.
 */
package unnamed;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Preconditions;

public final class DeviceFilterException extends Exception {

    public DeviceFilterException(String detailMessage, ImmutableList filter) {
        super(detailMessage);
        Preconditions.checkNotNull(filter);
    }
}
