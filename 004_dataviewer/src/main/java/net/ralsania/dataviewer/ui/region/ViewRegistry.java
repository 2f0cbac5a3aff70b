package net.ralsania.dataviewer.ui.region;

import java.lang.System.Logger.Level;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.AbstractView;

/**
 * Registry of {@link AbstractView} factories keyed by a view kind string.
 * Each registered kind yields a single, lazily created instance.
 */
@CustomLog
public final class ViewRegistry {

  private static final ViewRegistry INSTANCE = new ViewRegistry();

  /** Kind string -> factory supplying fresh instances. */
  private final Map<String, Supplier<AbstractView>> factories = new ConcurrentHashMap<>();

  /**
   * Kind string -> singleton instance, lazily created on first
   * {@link #get(String)} call.
   */
  private final Map<String, AbstractView> instances = new ConcurrentHashMap<>();

  private ViewRegistry() {
    super();
  }

  public static ViewRegistry get() {
    return INSTANCE;
  }

  /**
   * Register a factory for the given kind. Subsequent {@link #get(String)} calls
   * will return a single instance constructed from this factory.
   */
  public void register(String aViewKind, Supplier<AbstractView> aFactory) {
    if (aViewKind == null || aFactory == null) {
      throw new IllegalArgumentException("viewKind and factory must not be null");
    }
    // put returns the previous factory, so a non-null result means the kind was already
    // registered; the new factory wins but only affects kinds not yet instantiated.
    if (this.factories.put(aViewKind, aFactory) != null) {
      LOGGER.log(Level.WARNING, "Re-registering view factory for kind ''{0}''", aViewKind);
    }
  }

  /**
   * @return the singleton instance for the given kind, creating it on demand
   *
   * @throws IllegalStateException
   *           if no factory is registered for {@code viewKind}
   */
  public AbstractView get(String aViewKind) {
    // Fast path: once an instance exists it is returned without consulting the factory map, so
    // re-registering a kind later does not replace an already created instance.
    AbstractView existing = this.instances.get(aViewKind);
    if (existing != null) {
      return existing;
    }
    Supplier<AbstractView> factory = this.factories.get(aViewKind);
    if (factory == null) {
      throw new IllegalStateException("No view factory registered for kind: " + aViewKind);
    }
    // computeIfAbsent makes concurrent first calls agree on one instance; the factory runs at most
    // once per kind unless it throws, in which case nothing is stored and the next call retries.
    return this.instances.computeIfAbsent(aViewKind, k -> factory.get());
  }

  /**
   * Checks factories, not instances, so a kind counts as registered before its view has ever been
   * created.
   */
  public boolean isRegistered(String aViewKind) {
    return this.factories.containsKey(aViewKind);
  }
}
