/*
 * Immutable pairing of a Class with a ComponentHandler, both supplied at construction.
 */
package unnamed;

public final class TypedHandler {
    public final Class type;
    public final ComponentHandler handler;

    public TypedHandler(Class type, ComponentHandler handler) {
        this.type = type;
        this.handler = handler;
    }
}
