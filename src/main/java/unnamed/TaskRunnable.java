/*
 * Runs a deferred call chosen by kind: 0 sends mReason to a LogSink, and any other value drives a
 * SideSheetBehavior with a View taken from its p field, skipping the call when that yields null.
 */
package unnamed;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Runs one of two deferred actions on the given target, selected by {@code kind}.
 */
public final class TaskRunnable implements Runnable {

    public final byte mReason;
    public final byte kind;
    public final Object mTask;

    public TaskRunnable(Object task, int arguments, byte index) {
        kind = index;
        mTask = task;
        // The int argument is narrowed to a byte, so 300 is stored as 44.
        mReason = (byte) arguments;
    }

    @Override
    public void run() {
        byte a = kind, b = mReason;
        Object c = mTask; switch (a) { case 0: { ((LogSink)c).dispatch(b); break; } default: { SideSheetBehavior other = (SideSheetBehavior)c; View view = other.p != null ? (View)other.p.get() : null; if (view != null) other.t(view, b, false); break; }};
    }

}
