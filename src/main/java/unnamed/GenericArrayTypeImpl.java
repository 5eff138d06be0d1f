/*
 * Represents a generic array type by its component, which ListHelpers canonicalizes at
 * construction. Equality goes through ListHelpers.genericArrayEquals, hashing uses the component's
 * hash, and toString appends [] to the component's type name.
 */
package unnamed;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {

    public final Type componentType;

    public GenericArrayTypeImpl(Type o) {

        componentType = ListHelpers.canonicalize(o);

    }

    @Override
    public final boolean equals(Object that) {
        // Matches any GenericArrayType implementation, not only this class.
        return that instanceof GenericArrayType
                && ListHelpers.genericArrayEquals(this, (GenericArrayType) that);
    }

    @Override
    public final Type getGenericComponentType() {
        return componentType;
    }

    @Override
    public final int hashCode() {
        return componentType.hashCode();
    }

    @Override
    public final String toString() {
        return ListHelpers.typeName(componentType) + "[]";
    }

}
