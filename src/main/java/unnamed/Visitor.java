/*
 * Declares a single method that takes another Visitor.
 */
package unnamed;

public interface Visitor {

    void accept(Visitor visitor);

}
