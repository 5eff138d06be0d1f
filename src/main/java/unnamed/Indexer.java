/*
 * Maps an object to an integer index through one method.
 */
package unnamed;

public interface Indexer {
    int indexOf(Object obj);
}
