package unnamed;

/**
 * Builds a LoadResult from a source object; accepts() says whether this factory applies to a
 * value.
 */
public interface ResultFactory {
    LoadResult create(Object obj, int i, int i2, LoadOptions options);

    boolean accepts(Object value);
}
