package unnamed;

/**
 * A source of numbers started from a seed value.
 */
public abstract class BaseNumberSource {
    public final int seed;

    public BaseNumberSource(int seed) {
        this.seed = seed;
    }
}
