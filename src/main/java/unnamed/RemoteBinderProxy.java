/*
 * Passes a remote IBinder, its interface descriptor and transport flags unchanged to
 * BinderProxyBase, adding nothing of its own.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteBinderProxy extends BinderProxyBase {
    public RemoteBinderProxy(IBinder remoteBinder, String interfaceDescriptor, byte transportFlags) {
        super(remoteBinder, interfaceDescriptor, transportFlags);
    }
}
