/*
 * Holds one DefaultsRegistry, built from DefaultEntries.ENTRIES when the interface is initialized.
 * Like any interface field, it is static and final.
 */
package unnamed;

import java.util.Map;

public interface DefaultsHolder {
    DefaultsRegistry defaults = createDefaults();

    static DefaultsRegistry createDefaults() {
        final Map entries = DefaultEntries.ENTRIES;
        return new DefaultsRegistry(entries);
    }
}
