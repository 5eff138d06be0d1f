package unnamed;

/**
 * Handles data of a type (TypedHandler.handler).
 */
public interface ComponentHandler {
}
