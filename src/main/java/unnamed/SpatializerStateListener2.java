package unnamed;

import android.os.Handler;
import java.util.concurrent.Executor;

/**
 * Runs the spatializer's state callbacks on the handler's thread (kind 0).
 */
public final class SpatializerStateListener2 implements Executor {
    public final Handler handler;
    public final byte kind;

    public SpatializerStateListener2(Handler handler, byte kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        this.handler.post(command);
    }
}
