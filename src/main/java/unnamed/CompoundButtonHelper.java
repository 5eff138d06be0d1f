/*
 * Helper state for two separate roles, chosen by constructor. Given a TextView, it styles a
 * compound button or checked text view: loadFromAttributes sets the button drawable and tint from
 * styled attributes, and applyButtonTint or applyCheckMarkTint reapply tintList and tintMode only
 * where their has-flags are set. Given no argument, view becomes a BaseEntryMap of saved-state
 * providers and the tint fields are reused. In that role hasTintMode gates access to restored
 * state and tintList holds the restored Bundle, which consumeRestoredStateForKey drains one key at
 * a time.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

public final class CompoundButtonHelper {
    /**
     * Holds a CompoundButton, a TintedCheckedTextView or a BaseEntryMap. Each method casts it to
     * the type it needs, so calling a method from the other role throws ClassCastException.
     */
    public final Object view;
    public Object tintMode;
    public boolean stateEnabled;
    public Parcelable tintList;
    public boolean hasTintList;
    public boolean hasTintMode;

    /**
     * Saved-state role: starts with an empty provider map and stateEnabled true; tintList (the
     * restored Bundle) and hasTintMode stay unset until assigned from outside.
     */
    public CompoundButtonHelper() {
        super();
        this.view = new BaseEntryMap();
        this.stateEnabled = true;
    }

    /**
     * Tint role: both has-flags start false, so the apply methods change nothing until a tint list
     * or mode is recorded.
     */
    public CompoundButtonHelper(TextView view) {
        super();
        this.tintList = null;
        this.tintMode = null;
        this.hasTintList = false;
        this.hasTintMode = false;
        this.view = view;
    }

    public final void applyButtonTint() {
        CompoundButton button = (CompoundButton) this.view;
        Drawable buttonDrawable = button.getButtonDrawable();

        if (buttonDrawable != null && (this.hasTintList || this.hasTintMode)) {
            // mutate() gives this drawable its own state, so the tint is not shared with other
            // drawables loaded from the same resource.
            Drawable drawable = buttonDrawable.mutate();

            if (this.hasTintList) {
                drawable.setTintList((ColorStateList) this.tintList);
            }

            if (this.hasTintMode) {
                drawable.setTintMode((PorterDuff.Mode) this.tintMode);
            }

            // Copies the view's current drawable state so a stateful tint shows the right colour,
            // for example the checked colour, at once rather than on the next state change.
            if (drawable.isStateful()) {
                drawable.setState(button.getDrawableState());
            }

            // Sets the mutated copy back so the button draws the tinted instance.
            button.setButtonDrawable(drawable);
        }
    }

    public final void applyCheckMarkTint() {
        TintedCheckedTextView checkedTextView = (TintedCheckedTextView) this.view;
        Drawable drawable = checkedTextView.getCheckMarkDrawable();

        if (drawable != null && (this.hasTintList || this.hasTintMode)) {
            Drawable drawable2 = drawable.mutate();

            if (this.hasTintList) {
                drawable2.setTintList((ColorStateList) this.tintList);
            }

            if (this.hasTintMode) {
                drawable2.setTintMode((PorterDuff.Mode) this.tintMode);
            }

            if (drawable2.isStateful()) {
                drawable2.setState(checkedTextView.getDrawableState());
            }

            checkedTextView.setCheckMarkDrawable(drawable2);
        }
    }

    /**
     * Returns the Bundle stored under the key and removes it from the restored state. When the
     * restored Bundle becomes empty it is dropped, so later calls return null. Example: restored
     * {a, b}; consuming a returns a's Bundle and leaves {b}; consuming b returns b's Bundle and
     * sets tintList to null; a third call returns null.
     */
    public final Bundle consumeRestoredStateForKey(String str) {
        if (!this.hasTintMode) {
            // Before restoration is marked, the call is rejected through throwIllegalState; if
            // that returns, the method falls through and returns null.
            TaskDispatcher.throwIllegalState("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        } else {
            Bundle bundle = (Bundle) this.tintList;
            if (bundle != null) {
                Bundle bundle2 = bundle.getBundle(str);
                Bundle bundle3 = (Bundle) this.tintList;
                if (bundle3 != null) {
                    bundle3.remove(str);
                }

                BaseBundle baseBundle = (Bundle) this.tintList;
                if (baseBundle == null || !baseBundle.isEmpty()) {
                    return bundle2;
                } else {
                    this.tintList = null;

                    return bundle2;
                }
            }
        }
        return null;
    }

    /**
     * Reads the compound-button attributes. Index 1 is tried first as the button drawable, and
     * index 0 is used only if index 1 is absent, is 0 or fails to load. Indices 2 and 3 then set
     * the tint list and tint mode.
     */
    public final void loadFromAttributes(AttributeSet attributeSet, int defStyleAttr) {
        CompoundButton compoundButton = (CompoundButton) this.view;
        Context context = compoundButton.getContext();
        int[] attrs = StyleableAttrs.compoundButton;

        ContentWriteTask contentWriteTask = ContentWriteTask.obtain(defStyleAttr, 0, context, attributeSet, attrs);
        TypedArray typedArray = (TypedArray) contentWriteTask.typedArray;
        int i = 0;
        ViewPropertyStore.saveAttributeData(compoundButton, compoundButton.getContext(),
            attrs, attributeSet,
            (TypedArray) contentWriteTask.typedArray, defStyleAttr, 0);
        try {
            if (typedArray.hasValue(1)) {
                int resourceId = typedArray.getResourceId(1, 0);

                if (resourceId != 0) {
                    // A missing resource is swallowed here so the index-0 drawable can still be
                    // tried.
                    try {
                        compoundButton.setButtonDrawable(Checks.getDrawable(compoundButton.getContext(), resourceId));
                        // Records that index 1 succeeded, which makes the index-0 fallback below
                        // skip.
                        i = 1;
                    } catch (Resources.NotFoundException exception) {
                    }
                }
            }

            if (i == 0 && typedArray.hasValue(0)) {
                int resourceId = typedArray.getResourceId(0, 0);

                if (resourceId != 0) {
                    compoundButton.setButtonDrawable(Checks.getDrawable(compoundButton.getContext(), resourceId));
                }
            }

            if (typedArray.hasValue(2)) {
                compoundButton.setButtonTintList(contentWriteTask.getColorStateList(2));
            }

            if (typedArray.hasValue(3)) {
                // The raw int from index 3 is converted to a mode by TintModes.parseTintMode; -1
                // is read when the value has no int, and null is passed as the fallback argument.
                compoundButton.setButtonTintMode(TintModes.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycling in finally releases the TypedArray even if setting a drawable throws.
            contentWriteTask.recycle();
        }
    }

    /**
     * Adds a provider under the key at the end of the map's doubly linked list, which keeps
     * registration order. If the key is already present the new provider is not stored and
     * Platform.fail is called.
     */
    public final void registerSavedStateProvider(String str, StateProvider provider) {
        BaseEntryMap baseEntryMap = (BaseEntryMap) this.view;
        LinkedEntry linkedEntry2 = baseEntryMap.getEntry(str);
        Object object;

        if (linkedEntry2 != null) {
            object = linkedEntry2.value;
        } else {
            LinkedEntry linkedEntry = new LinkedEntry(str, provider);
            // The size is counted before linking; the new entry always becomes the new end.
            baseEntryMap.size++;
            LinkedEntry linkedEntry3 = baseEntryMap.end;

            // For an empty list the one entry is both start and end; otherwise it is chained after
            // the old end in both directions.
            if (linkedEntry3 == null) {
                baseEntryMap.start = linkedEntry;
                baseEntryMap.end = linkedEntry;
            } else {
                linkedEntry3.next = linkedEntry;
                linkedEntry.previous = linkedEntry3;
                baseEntryMap.end = linkedEntry;
            }

            // A null previous value marks a fresh registration, which skips the failure below.
            object = null;
        }

        if ((StateProvider) object == null) {
        } else {
            Platform.fail("SavedStateProvider with the given key is already registered");
        }
    }
}
