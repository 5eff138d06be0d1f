package unnamed;

import android.os.IBinder;

/**
 * A proxy to a remote binder, known by its interface descriptor.
 */
public abstract class BinderProxyBase {
    public final IBinder remote;
    public final String descriptor;
    public final byte transportFlags;

    public BinderProxyBase(IBinder remote, String descriptor, byte transportFlags) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.transportFlags = transportFlags;
    }
}
