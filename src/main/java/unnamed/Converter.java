package unnamed;

/**
 * Converts a resource of one class into another (TypeAdapterEntry.converter).
 */
public interface Converter {
}
