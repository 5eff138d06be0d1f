/*
 * Immutable pairing of a source class and a target class with the Converter between them. All
 * three fields are set once in the constructor and can be read directly.
 */
package unnamed;

public final class TypeAdapterEntry {
    public final Class fromClass;
    public final Class toClass;
    public final Converter converter;

    public TypeAdapterEntry(Class cls, Class cls2, Converter converter) {
        this.fromClass = cls;
        this.toClass = cls2;
        this.converter = converter;
    }
}
