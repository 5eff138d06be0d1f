/*
 * A ByteTag that reports type 4 and prints as ":blank", and passes its byte on to the superclass
 * unchanged.
 */
package unnamed;

public final class BlankType extends ByteTag {

  @Override
  public final int getType() {
    return 4;
  }

  @Override
  public final String toString() {
    return ":blank";
  }

  public BlankType(byte value) {
    super(value);
  }
}
