/*
 * Completes a CompletionSource from an API call: runTask finishes the task with false under the
 * task's lock, and execute routes any failure into the same source.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class StatusCompletionCallback extends ApiCallBase {
    public final CompletionSource taskSource;
    public StatusCompletionCallback(CompletionSource task) {
        super(4);
        this.taskSource = task;
    }

    @Override
    public final void onFailure(Status status) {
        ApiError result = new ApiError(status);
        this.taskSource.setException(result);
    }

    @Override
    public final void onRuntimeError(RuntimeException exception) {
        this.taskSource.setException(exception);
    }

    /**
     * A DeadObjectException is recorded as a failed status and also rethrown to the caller; other
     * remote errors are only recorded, and runtime errors go to the source as they are.
     */
    @Override
    public final void execute(ApiClientEntry helper) throws DeadObjectException {
        try {
            this.runTask(helper);
        } catch (DeadObjectException exception) {
            onFailure(ApiCallBase.statusFromException((exception)));
            throw exception;
        } catch (RemoteException exception) {
            onFailure(ApiCallBase.statusFromException(exception));
        } catch (RuntimeException exception) {
            this.taskSource.setException(exception);
        }
    }

    public final void runTask(ApiClientEntry helper) throws RemoteException {
        // Proceeds only when no entry was mapped under the null key; the removal happens in either
        // case.
        if (helper.listenerMap.remove(null) == null) {
            CompletionSource taskSource = this.taskSource;
            Boolean value = false;
            TaskState result = taskSource.task;
            synchronized (result.lock) {
                // The first completion wins; a later call returns without touching outcome or
                // flushing listeners.
                if (result.completed) {
                    return;
                }
                result.completed = true;
                result.outcome = value;
            }
            ((LoadedVideo)result.listenerQueue).flush(result);
        } else {
            ErrorHelper.throwClassCast();
        }
    }

}
