package unnamed;

/**
 * What a TaskSource provides.
 */
public final class Result {
}
