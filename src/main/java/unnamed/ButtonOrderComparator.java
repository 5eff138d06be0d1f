/*
 * Compares two objects in one of two ways picked by the kind byte. Kind 0 orders MaterialButtons
 * of the source toggle group, and any other kind orders items by the source Indexer's positions,
 * highest first.
 */
package unnamed;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class ButtonOrderComparator implements Comparator {
    public final byte kind;
    public final Object source;

    public ButtonOrderComparator(Object o, byte b) {
        kind = b;
        source = o;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        byte b = kind;
        Object obj3 = source;
        switch (b) {
            case 0:
                // Kind 0 needs both arguments to be MaterialButtons and the source to be a
                // MaterialButtonToggleGroup, or the casts throw ClassCastException.
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) obj3;
                // Boolean order puts false before true. Buttons sort by checked state, then by pressed
                // state, then by child index, so two distinct children never compare equal.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (compareTo == 0) {
                        return Integer.compare(materialButtonToggleGroup.indexOfChild(materialButton), materialButtonToggleGroup.indexOfChild(materialButton2));
                    }
                }
                return compareTo;
            default:
                // Subtracting a's index from b's reverses the order. With indexOf(a) = 2 and
                // indexOf(b) = 5 the result is 3, so a sorts after b.
                return ((Indexer) obj3).indexOf(obj2) - ((Indexer) obj3).indexOf(obj);
        }
    }
}
