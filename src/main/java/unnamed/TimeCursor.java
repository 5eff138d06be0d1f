/*
 * A cursor advanced by next() that reports current and total long values; CONTEXT is one shared
 * instance.
 */
package unnamed;

public interface TimeCursor {

    ExecutionContext CONTEXT = new ExecutionContext((byte)5);
    long current();

    boolean next();

    long total();

}
