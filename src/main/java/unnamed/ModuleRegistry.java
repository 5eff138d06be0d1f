/*
 * Keeps a comma-separated list of registered module names, starting with media3.common;
 * registering a name twice leaves the list unchanged.
 */
package unnamed;

import java.util.HashSet;

public abstract class ModuleRegistry {

  public static final HashSet<String> registeredModules = new HashSet<>();
  public static String moduleNames = "media3.common";

  public static synchronized void registerModule(String name) {
    if (registeredModules.add(name)) {
      moduleNames += ", " + name;
    }
  }
}
