/*
 * A value tagged by an int kind that carries either a UriHandle or an ObjectHandle. Shared
 * payload-free instances exist for kinds 3 to 6. Equality compares kinds first, then uses
 * StringFormat.categoryOf(kind) to decide which payload, if any, also has to match. hashCode mixes
 * the mapped kind with both payloads.
 */
package unnamed;

import java.util.Arrays;

public final class TaggedValue {
    /**
     * Shared instances with no payload, created in the static initializer below.
     */
    public static final TaggedValue KIND_THREE;
	public static final TaggedValue KIND_FOUR;
	public static final TaggedValue KIND_FIVE;
	public static final TaggedValue KIND_SIX;
	
	public int kind;
	public UriHandle uriValue;
	public ObjectHandle objectValue;
	
	static {
		TaggedValue kindThree = new TaggedValue();
		kindThree.kind = 3;
		KIND_THREE = kindThree;
		
		TaggedValue kindFour = new TaggedValue();
		kindFour.kind = 4;
		KIND_FOUR = kindFour;
		
		TaggedValue kindFive = new TaggedValue();
		kindFive.kind = 5;
		KIND_FIVE = kindFive;
		
		TaggedValue kindSix = new TaggedValue();
		kindSix.kind = 6;
		KIND_SIX = kindSix;
	}
	
	@Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !(o instanceof TaggedValue)) {
            return false;
        }

        TaggedValue other = (TaggedValue) o;

        if (kind != other.kind) {
            return false;
        }

        // Category 0 compares uriValue, category 1 compares objectValue, and categories 2 to 5
        // match on kind alone; any other category is unequal.
        switch (StringFormat.categoryOf(kind)) {
            case 0: {
                UriHandle uriValue1 = uriValue;
                UriHandle uriValue2 = other.uriValue;
                // The identity test covers the case where both are null; otherwise equals is
                // called on this side's value, which must then be non-null.
                return uriValue1 == uriValue2 || uriValue1.equals(uriValue2);
            }
            case 1: {
                ObjectHandle objectValue1 = objectValue;
                ObjectHandle objectValue2 = other.objectValue;
                return objectValue1 == objectValue2 || objectValue1.equals(objectValue2);
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public final int hashCode() {
        // Both payloads are hashed, including the one the kind's category ignores in equals.
        return Arrays.hashCode(new Object[] { StringFormat.kindValue(kind), uriValue, objectValue });
    }

    @Override
    public final String toString() {
        return ToStringHelpers.helper.describe(this, false);
    }
}
