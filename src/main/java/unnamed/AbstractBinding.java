/*
 * Abstract BaseHolder2 that is also a Subscriber, adding no members itself.
 */
package unnamed;

public abstract class AbstractBinding extends BaseHolder2 implements Subscriber {
}
