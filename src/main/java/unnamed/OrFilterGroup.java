/*
 * Combines several filters with logical OR: each match check walks the first count filters in
 * order and succeeds as soon as one accepts. With no filters, every check returns false.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class OrFilterGroup extends FilterGroup {

    public OrFilterGroup(ArrayList<Filter2> arrayList) {
        super(arrayList);
    }

    public OrFilterGroup(List<Filter2> list) {
        super(list);
    }

    @Override
    public final boolean matchesPair(Candidate candidate, Candidate candidate2) {
        for (int i = 0; i < this.count; i++) {
            if (((Filter2) this.filters.get(i)).matchesPair(candidate, candidate2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean matchesToken(Candidate candidate, Token token) {
        for (int i = 0; i < this.count; i++) {
            if (((Filter2) this.filters.get(i)).matchesToken(candidate, token)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean matchesWithContext(Candidate candidate, Context2 context2, Candidate candidate2) {
        for (int i = 0; i < this.count; i++) {
            if (((Filter2) this.filters.get(i)).matchesWithContext(candidate, context2, candidate2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        // Prints the stored names comma-separated, not the filters themselves.
        return StringUtil.join(this.names, ", ");
    }
}
