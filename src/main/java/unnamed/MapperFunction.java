/*
 * Maps Filter2 values in a way chosen by mode: mode 0 delegates to FilterMappers.map, and any
 * other mode streams Candidate objects from the query context and narrows them with the filter and
 * a FilterPredicate. In that second mode it returns the first match, or null when none is left.
 */
package unnamed;

import java.util.function.Function;
import java.util.stream.Stream;

public final class MapperFunction implements Function {

    public final byte mode;
    public final QueryContext context;

    public MapperFunction(QueryContext queryContext, byte b) {
        this.mode = b;
        this.context = queryContext;
    }

    @Override
    public final Object apply(Object value) {
        byte currentMode = mode;
        QueryContext queryContext = context;
        Filter2 filter = (Filter2) value;
        switch (currentMode) {
            case 0: {
               return FilterMappers.map(filter, queryContext);
            }
            default: {
                Stream candidates = MixOrder.streamOf(queryContext, Candidate.class);
                FilterPredicate predicate = new FilterPredicate(filter, queryContext, (byte) 1);
                candidates = MapUtils.applyFilter(filter, queryContext, candidates, predicate);
                Candidate first = (Candidate) candidates.findFirst().orElse(null);
                // findFirst is terminal, so the stream has been consumed before the filter is
                // finished.
                filter.finish();
                return first;
            }
        }
    }
}
