/*
 * Launcher tied to a registry, a key and a contract. launch looks up the key in the registry's b
 * map. When it is found, the key is added to d and the registry's b method is called with the
 * value, the contract, the input and the options. When it is not found, ErrorReporter receives the
 * unregistered-launcher message. unregister passes the key to the registry's f method.
 */
package unnamed;

import android.os.Parcelable;

public final class RegistryLauncher extends ActivityResultLauncher {
    public final byte kind;
    public final QueueUtil contract;
    public final String key;
    public final androidx.activity.result.a registry;

    public RegistryLauncher(androidx.activity.result.a registry, String key, QueueUtil contract, byte kind) {
        super();
        this.kind = kind;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
    public final void launch(Parcelable input, DelegatingHandler options) {
        // kind selects the branch; the 0 case and the default case run the same steps.
        switch (this.kind) {
            default: {
                final androidx.activity.result.a registry = this.registry;
                final String key = this.key;
                final QueueUtil contract = this.contract;
                Integer requestCode = (Integer) registry.b.get(key);
                if (requestCode != null) {
                    // The key is added before the call and removed again if the call throws, so d
                    // keeps the key only for launches that did not fail; the exception is rethrown
                    // unchanged.
                    registry.d.add(key);
                    try {
                        registry.b(requestCode, contract, input, options);
                    } catch (Exception e) {
                        registry.d.remove(key);
                        throw e;
                    }
                } else {
                    ErrorReporter.report("Attempting to launch an unregistered ActivityResultLauncher with contract ", contract,
                            " and input ", input,
                            ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
            case 0: {
                androidx.activity.result.a registry = this.registry;
                String key = this.key;
                QueueUtil contract = this.contract;
                Integer requestCode = (Integer) registry.b.get(key);
                if (requestCode != null) {
                    registry.d.add(key);
                    try {
                        registry.b(requestCode, contract, input, options);
                    } catch (Exception e) {
                        registry.d.remove(key);
                        throw e;
                    }
                } else {
                    ErrorReporter.report("Attempting to launch an unregistered ActivityResultLauncher with contract ", contract,
                            " and input ", input,
                            ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
        }
    }

    public final void unregister() {
        this.registry.f(this.key);
    }
}
