/*
 * Node for one field in a nested parse, linked to its parent and next sibling, and remembering the
 * line and column where it began. `declareField` sets the name and throws DuplicateFieldException
 * when the shared name set already holds it. The exception carries the source location when the
 * backing source is a LocatedSource, otherwise null.
 */
package unnamed;

import java.io.Closeable;

public final class ParsedField extends ParsedBase {
    public final ParsedField parent;
    public final FeedHolder fieldNames;
    public int startLine;
    public int startColumn;
    public String fieldName;
    public ParsedField nextSibling;
    
    public ParsedField(final ParsedField parent, final int index, final FeedHolder fieldNames, final int n, final int startLine, final int startColumn) {
        this.parent = parent;
        this.fieldNames = fieldNames;
        this.kind = (byte)n;
        this.startLine = startLine;
        this.startColumn = startColumn;
        // `index` starts at -1, while the constructor's index argument is stored as `offset`.
        this.index = -1;
        this.offset = index;
    }
    
    @Override
    public final String getName() {
        return this.fieldName;
    }
    
    public final void declareField(final String fieldName) {
        try {
            this.fieldName = fieldName;
            final FeedHolder fieldNames = this.fieldNames;
            // The name is stored before the check, so it remains set even when the duplicate is
            // rejected.
            if (fieldNames != null && fieldNames.containsName(fieldName)) {
                final Closeable backing = (Closeable) fieldNames.backing;
                throw new DuplicateFieldException((backing instanceof LocatedSource) ? ((LocatedSource)backing) : null, StringFormat.format("Duplicate field '", fieldName, "'"));
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
