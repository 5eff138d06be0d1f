package unnamed;

// Maps the sign of a comparison result to the matching state.
public final class SignFactory extends Comparison {
    /**
     * Only the sign matters: -5 and -1 give LESS, 0 gives EQUAL, 7 gives GREATER.
     */
    public static Comparison forSign(int sign) {
        return (sign < 0) ? LESS : (sign > 0) ? GREATER : EQUAL;
    }

}
