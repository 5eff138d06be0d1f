package unnamed;

/**
 * A log request of the transport back end (BatchedLogRequest holds several).
 */
public abstract class LogRequest {
}
