package unnamed;

/**
 * Something known by a box type code.
 */
public interface BoxType {
    int getType();
}
