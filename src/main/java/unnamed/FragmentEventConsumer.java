/*
 * Turns each value it receives into a call on a fragment, with a byte tag fixed at construction
 * choosing both the value's type and the method: 0 takes a Configuration, 1 takes an Integer
 * trim-memory level, 2 takes MultiWindowModeInfo, and any other tag takes
 * PictureInPictureModeInfo. Every branch forwards only when the fragment's J() returns true;
 * otherwise the value is dropped.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public final class FragmentEventConsumer implements ValueConsumer {
    public final byte eventType;
    public final androidx.fragment.app.a fragment;

    public FragmentEventConsumer(androidx.fragment.app.a fragment, byte eventType) {
        this.eventType = eventType;
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object value) {
        Object value_;
        // The tag alone decides the cast, so a value whose type does not match the tag throws
        // ClassCastException.
        switch (this.eventType) {
            case 0: {
                var config = (Configuration) value;
                if (this.fragment.J()) {
                    this.fragment.i(
                            false,
                            config
                    );
                }
                break;
            }
            case 1: {
                var level = (Integer) value;
                // Only TRIM_MEMORY_COMPLETE is forwarded; every other level is ignored, and
                // unboxing a null level would throw NullPointerException.
                if (this.fragment.J() && level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    this.fragment.m(false);
                }
                break;
            }
            case 2: {
                value_ = (MultiWindowModeInfo) value;
                if (this.fragment.J()) {
                    var active = ((MultiWindowModeInfo) value_).inMultiWindowMode;
                    this.fragment.n(active);
                }
                break;
            }
            // Any tag outside 0 to 2 lands here.
            default: {
                value_ = (PictureInPictureModeInfo) value;
                if (this.fragment.J()) {
                    var active = ((PictureInPictureModeInfo) value_).inPictureInPictureMode;
                    this.fragment.s(active);
                }
            }
        }
    }

}
