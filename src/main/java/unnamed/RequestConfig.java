/*
 * Immutable request settings copied field by field from a RequestConfigBuilder.
 */
package unnamed;

public final class RequestConfig
{

    /**
     * Built once when the class loads, from a builder with nothing changed.
     */
    public static final RequestConfig DEFAULT = new RequestConfigBuilder().build();
    public final long timeoutMs;
    public final Timeline policy;
    public final Object tag;

    public RequestConfig(final RequestConfigBuilder requestConfigBuilder) {
        this.timeoutMs = requestConfigBuilder.timeoutMs;
        this.policy = requestConfigBuilder.policy;
        this.tag = requestConfigBuilder.tag;
    }
}
