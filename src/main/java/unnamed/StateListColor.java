package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;

import frontier.sonostube.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A wrapper container that supports inflation & selection of state-dependent values.
 */
public final class StateListColor {

    /**
     * Number of used slots. The arrays may be longer than this.
     */
    public int size;

    private static final int DEFAULT_CAPACITY = 10;

    public int[][] stateSpecs;

    public ColorStateValue defaultColor;

    public ColorStateValue[] colors;

    /**
     * Create a StateListColor with the given value as the default state.
     * @param color the default value
     */
    public static StateListColor withDefault(ColorStateValue color) {
        StateListColor colorStateList = new StateListColor();
        colorStateList.addState(StateSet.WILD_CARD, color);
        return colorStateList;
    }

    public StateListColor() {
        this.stateSpecs = new int[DEFAULT_CAPACITY][];
        this.colors = new ColorStateValue[DEFAULT_CAPACITY];
    }

    /**
     * Adds a mapping from a state spec to the provided value. The spec should
     * be a set of state attributes such as
     * {@link android.R.attr#state_focused}. Use a negated state attribute to
     * represent an "is not" boolean operator.
     *
     * @param stateSpec an array of positive and/or negative state attributes
     * @param color the value to associate with the given state spec
     */
    public final void addState(int[] stateSpec, ColorStateValue color) {
        // The first state added, and any with an empty spec, becomes the default. A later empty
        // spec replaces an earlier default.
        if (this.size == 0 || stateSpec.length == 0) {
            this.defaultColor = color;
        }

        // Grow array if needed.
        if (this.size >= this.stateSpecs.length) {
            // Growth is linear, ten slots at a time: 10, 20, 30.
            final int newSize = this.size + DEFAULT_CAPACITY;
            final int[][] nsi = new int[newSize][];
            System.arraycopy(this.stateSpecs, 0, nsi, 0, this.size);
            this.stateSpecs = nsi;

            final ColorStateValue[] nc = new ColorStateValue[newSize];
            System.arraycopy(this.colors, 0, nc, 0, this.size);
            this.colors = nc;
        }

        this.stateSpecs[this.size] = stateSpec;
        this.colors[this.size] = color;
        this.size += 1;
    }

    /**
     * Gets the value for the state set.
     *
     * @param stateSet state set consisting of state attributes
     * @return the value for the given state set
     */
    public final ColorStateValue getColorForState(int[] stateSet) {
        // The first match wins, so the order of addState calls sets priority. Add specific specs
        // before general ones.
        int index = -1;
        for (int j = 0; j < this.size; j++) {
            if (StateSet.stateSetMatches(this.stateSpecs[j], stateSet)) {
                index = j;
                break;
            }
        }

        // If nothing matched, retry against the wildcard set. If that also fails, the default is
        // returned, which is null while the list is empty.
        if (index < 0) {
            int[] wildStateSet = StateSet.WILD_CARD;
            for (int j = 0; j < this.size; j++) {
                if (StateSet.stateSetMatches(this.stateSpecs[j], wildStateSet)) {
                    index = j;
                    break;
                }
            }
        }

        return index < 0 ? this.defaultColor : this.colors[index];
    }

    public final void inflate(Context context, XmlResourceParser parser, AttributeSet attributeSet, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Only item elements that are direct children of the current element are read.
        int innerDepth = parser.getDepth() + 1;

        while (true) {
            int type = parser.next();
            // 1 is END_DOCUMENT, 3 is END_TAG and 2 is START_TAG.
            if (type == 1) {
                return;
            }

            int depth = parser.getDepth();
            // An end tag above the item depth closes this list.
            if (depth < innerDepth && type == 3) {
                break;
            }

            if (type == 2 && depth <= innerDepth && parser.getName().equals("item")) {
                TypedArray typedArray;
                Resources res = context.getResources();

                int[] attrs = StyleableIds.ATTRS_SCROLL;

                // Without a theme, attribute values are not resolved against one.
                if (theme == null) {
                    typedArray = res.obtainAttributes(attributeSet, attrs);
                } else {
                    typedArray = theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
                }

                ColorStateValue color = ColorResolver.resolve(typedArray, 5, new FloatValue(0.0F));

                // The typed array is recycled here and must not be read afterwards.
                typedArray.recycle();

                int count = attributeSet.getAttributeCount();
                int[] stateSpec = new int[count];

                int j = 0;

                for (int i = 0; i < count; i++) {
                    int stateResId = attributeSet.getAttributeNameResource(i);
                    // cornerSize is skipped as a state. Every other attribute becomes a state: its
                    // id when true, minus its id when false. For example, state_pressed="false"
                    // adds the negated id.
                    if (stateResId != R.attr.cornerSize) {
                        int enabled;
                        if (attributeSet.getAttributeBooleanValue(i, false)) {
                            enabled = stateResId;
                        } else {
                            enabled = -stateResId;
                        }

                        stateSpec[j] = enabled;
                        j++;
                    }
                }

                // The spec array is cut to the j entries actually filled.
                addState(StateSet.trimStateSet(stateSpec, j), color);
            }
        }
    }
}
