package unnamed;

import java.util.function.BiConsumer;

// Appends a text to the state's builder, with the separator before every text but the first.
public final class SeparatedAppender implements BiConsumer {
    @Override
    public final void accept(Object second, Object other) {
        AppendState appendState = (AppendState) second;
        CharSequence charSequence = (CharSequence) other;
        Checks.checkNotNull(appendState.builder);
        // With separator ", " and texts a then b, the builder gets "a, b"; first must start out
        // true.
        if (!appendState.first) {
            appendState.builder.append(appendState.separator);
        }

        appendState.builder.append((Object) charSequence);
        appendState.first = false;
    }
}
