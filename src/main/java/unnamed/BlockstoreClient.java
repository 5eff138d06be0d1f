/*
 * Binds to the Blockstore service over IPC. The base client uses the descriptor and start-action
 * names returned here to reach the service, and n wraps the binder it receives into a proxy for
 * calls. The feature scopes come from AuthScopes.blockstoreFeatures.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class BlockstoreClient extends com.google.android.gms.common.internal.a {
    public BlockstoreClient(Context context, Looper looper, int clientId, ClientConfig config, ConnectionCallback connectionCallback, ConnectionFailureListener failureListener) {
        super(context, looper, clientId, config, connectionCallback, failureListener);
    }

    @Override
    public final IInterface n(IBinder binder) {
        // A null binder means there is no connection, so no proxy is built.
        if (binder == null) {
            return null;
        } else {
            // queryLocalInterface gives a non-null object when the service runs in this process; a
            // proxy found there is reused, and any other binder is wrapped in a new one.
            IInterface service = binder.queryLocalInterface("com.google.android.gms.auth.blockstore.internal.IBlockstoreService");
            if ((service instanceof BlockstoreServiceProxy)) {
                return ((BlockstoreServiceProxy) service);
            } else {
                return new BlockstoreServiceProxy(binder);
            }
        }
    }

    @Override
    public final ScopeType[] p() {
        return AuthScopes.blockstoreFeatures;
    }

    /**
     * This is the same descriptor that n uses for its local lookup, so both refer to one
     * interface.
     */
    @Override
    public final String s() {
        return "com.google.android.gms.auth.blockstore.internal.IBlockstoreService";
    }

    @Override
    public final String t() {
        return "com.google.android.gms.auth.blockstore.service.START";
    }

    @Override
    public final int f() {
        return 17895000;
    }

    @Override
    public final boolean u() {
        return true;
    }
}
