package unnamed;

/**
 * What a DataWrapper wraps.
 */
public interface WrapperSource {
}
