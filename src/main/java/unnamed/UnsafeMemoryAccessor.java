/*
 * Reads and writes boolean, float and double values at raw offsets inside an object through the
 * sun.misc.Unsafe held as storage by the superclass. Floats and doubles travel as their int and
 * long bit patterns, while booleans go to UnsafeMemory helpers picked by its isBigEndian flag.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends MemoryAccessor {
    public final byte mode;

    public UnsafeMemoryAccessor(Unsafe unsafe, byte mode) {
        super(unsafe);
        this.mode = mode;
    }

    @Override
    public final boolean getBoolean(long offset, Object target) {
        switch(this.mode) {
            case 0:
                return UnsafeMemory.isBigEndian?UnsafeMemory.getBooleanBigEndian(offset, target):UnsafeMemory.getBooleanLittleEndian(offset, target);
            default:
                return UnsafeMemory.isBigEndian?UnsafeMemory.getBooleanBigEndian(offset, target):UnsafeMemory.getBooleanLittleEndian(offset, target);
        }
    }

    @Override
    public final double getDouble(long offset, Object target) {
        switch(this.mode) {
            case 0:
                // The getters take the offset before the target but Unsafe takes the target first,
                // so the order is swapped here; a stored long of 0x3FF0000000000000 reads back as
                // 1.0.
                return Double.longBitsToDouble(((Unsafe)this.storage).getLong(target, offset));
            default:
                return Double.longBitsToDouble(((Unsafe)this.storage).getLong(target, offset));
        }
    }

    @Override
    public final float getFloat(long offset, Object target) {
        switch(this.mode) {
            case 0:
                return Float.intBitsToFloat(((Unsafe)this.storage).getInt(target, offset));
            default:
                return Float.intBitsToFloat(((Unsafe)this.storage).getInt(target, offset));
        }
    }

    @Override
    public final void putBoolean(Object target, long offset, boolean value) {
        switch(this.mode) {
            case 0:
                // UnsafeMemory.isBigEndian picks which helper writes the boolean, the same flag
                // getBoolean checks when reading.
                if(UnsafeMemory.isBigEndian) {
                    UnsafeMemory.putBooleanBigEndian(target, offset, value);
                } else {
                    UnsafeMemory.putBooleanLittleEndian(target, offset, value);
                }
                break;
            default:
                if(UnsafeMemory.isBigEndian) {
                    UnsafeMemory.putBooleanBigEndian(target, offset, value);
                } else {
                    UnsafeMemory.putBooleanLittleEndian(target, offset, value);
                }
        }

    }

    @Override
    public final void putDouble(Object target, long offset, double value) {
        // doubleToLongBits writes every NaN as the one canonical NaN pattern, so a NaN payload is
        // not kept; all other values round-trip exactly.
        switch(this.mode) {
            case 0:
                ((Unsafe)this.storage).putLong(target, offset, Double.doubleToLongBits(value));
                break;
            default:
                ((Unsafe)this.storage).putLong(target, offset, Double.doubleToLongBits(value));
        }

    }

    @Override
    public final void putFloat(Object target, long offset, float value) {
        // A float is stored as its 32-bit pattern, for example 1.0f as 0x3F800000, which getFloat
        // turns back into the same float.
        switch(this.mode) {
            case 0:
                ((Unsafe)this.storage).putInt(target, offset, Float.floatToIntBits(value));
                break;
            default:
                ((Unsafe)this.storage).putInt(target, offset, Float.floatToIntBits(value));
        }

    }
}
