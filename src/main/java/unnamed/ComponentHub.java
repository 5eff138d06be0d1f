package unnamed;

/**
 * The dispatcher a ThreadTaskQueue belongs to.
 */
public final class ComponentHub {
}
