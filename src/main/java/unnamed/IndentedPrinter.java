/*
 * JSON formatter that indents output by nesting depth and places " : " between keys and values.
 */
package unnamed;

import java.io.Serializable;

public final class IndentedPrinter implements JsonFormatter, Serializable {
    public static final InlineIndenter defaultIndenter = new InlineIndenter();
    public final InlineIndenter objectIndenter;
    /**
     * Current nesting level; being transient, it is not serialized, so a deserialized printer
     * starts at 0.
     */
    public transient int depth;
    public final JsonIndenter indenter;
    public final String keyValueSeparator;

    public IndentedPrinter() {
        this.indenter = JsonIndenter.DEFAULT_INDENTER;
        this.objectIndenter = IndentedPrinter.defaultIndenter;
        this.depth = 0;
        this.keyValueSeparator = " : ";
    }

    @Override
    public final void writeEndObject(final JsonWriter jsonWriter, final int n) {
        final JsonIndenter indenter = this.indenter;
        // Depth drops before indenting so the closing brace lines up one level out; when n is 0 or
        // less, a single space precedes the brace instead of a new line.
        --this.depth;
        if (n > 0) {
            indenter.newlineAndIndent(jsonWriter, this.depth);
        } else {
            jsonWriter.append(' ');
        }
        jsonWriter.append('}');
    }
}
