package unnamed;

/**
 * What Callback2.onResult is told about a result besides its value.
 */
public final class ResultInfo {
}
