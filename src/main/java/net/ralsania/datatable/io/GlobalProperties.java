package net.ralsania.datatable.io;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of properties whose values are set once for the whole application (by the manager's
 * settings), not per operation. The program shows no editor for them and passes their values
 * through.
 */
public final class GlobalProperties {
  /**
   * A concurrent set, so properties may be registered from several threads.
   */
  private static final Set<String> NAMES = ConcurrentHashMap.newKeySet();

  private GlobalProperties() {}

  /** Marks the property (by name) as global and returns it. */
  public static Property register(final Property aProperty) {
    // Only the name counts: any Property of a registered name is global, whatever its other
    // fields.
    NAMES.add(aProperty.name());
    return aProperty;
  }

  public static boolean isGlobal(final Property aProperty) {
    return NAMES.contains(aProperty.name());
  }
}
