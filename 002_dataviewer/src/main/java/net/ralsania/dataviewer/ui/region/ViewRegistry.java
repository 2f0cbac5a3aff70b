package net.ralsania.dataviewer.ui.region;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.ralsania.dataviewer.ui.AbstractView;

import org.jspecify.annotations.Nullable;

/**
 * Lazy view registry: ONE live instance per view kind, keyed by kind,
 * constructed on first use; every caller asking for a kind gets the SAME
 * instance. Failures for unregistered kinds are logged at WARNING, except kinds
 * declared optional (such as {@link PresetLayout#OPTIONAL_KINDS}), which are
 * logged at DEBUG.
 */
public final class ViewRegistry {
	private static final System.Logger LOGGER = System.getLogger(ViewRegistry.class.getName());
	/**
	 * The one shared instance; the constructor is private, so every caller uses get().
	 */
	private static final ViewRegistry INSTANCE = new ViewRegistry();

	private final Map<String, Supplier<AbstractView>> factories = new ConcurrentHashMap<>();
	private final Map<String, AbstractView> instances = new ConcurrentHashMap<>();
	/*
	 * Kinds any persisted layout may reference even when no factory is
	 * registered for them, declared by key so restore logs them at DEBUG while a
	 * genuinely unexpected unregistered kind still surfaces at WARNING.
	 */
	private final Set<String> declared = ConcurrentHashMap.newKeySet();

	{
		// Runs before the constructor body, so the optional preset kinds are declared from the
		// start.
		declared.addAll(PresetLayout.OPTIONAL_KINDS);
	}

	private ViewRegistry() {
	}

	public static ViewRegistry get() {
		return INSTANCE;
	}

	public void register(String aViewKind, Supplier<AbstractView> aFactory) {
		if (aViewKind == null || aFactory == null) {
			throw new IllegalArgumentException("viewKind and factory must not be null");
		}
		// A second registration replaces the factory, but an instance already built from the old
		// factory stays cached until unregister.
		Supplier<AbstractView> previous = factories.put(aViewKind, aFactory);
		if (previous != null) {
			LOGGER.log(System.Logger.Level.WARNING, "Re-registering view factory for kind ''{0}''", aViewKind);
		}
	}

	/**
	 * @return the single live view for {@code aViewKind}, constructing it on first use
	 * @throws IllegalStateException
	 *             if no factory is registered for the kind
	 */
	public AbstractView get(String aViewKind) {
		// Fast path without locking; a cached instance is returned even if its factory has since
		// been replaced.
		AbstractView existing = instances.get(aViewKind);
		if (existing != null) {
			return existing;
		}
		Supplier<AbstractView> factory = factories.get(aViewKind);
		if (factory == null) {
			throw new IllegalStateException("No view factory registered for kind: " + aViewKind);
		}
		/*
		 * computeIfAbsent, not put: a concurrent get cannot replace an instance another caller
		 * already holds.
		 */
		return instances.computeIfAbsent(aViewKind, s -> factory.get());
	}

	/**
	 * @return the live view for {@code aViewKind} if one has already been constructed, else null -- never constructs on the caller's behalf
	 */
	public @Nullable AbstractView peek(String aViewKind) {
		return aViewKind == null ? null : instances.get(aViewKind);
	}

	public boolean isRegistered(String aViewKind) {
		return factories.containsKey(aViewKind);
	}

	/**
	 * Declares additional view kinds any persisted layout may reference, by key. Restore then logs their unregistered-kind failures at DEBUG instead of WARNING.
	 */
	public void declareKinds(Collection<String> aKinds) {
		declared.addAll(aKinds);
	}

	/**
	 * @return whether layout restore treats a failure for {@code aViewKind} as expected
	 */
	public boolean isDeclared(@Nullable String aViewKind) {
		return aViewKind != null && declared.contains(aViewKind);
	}

	/**
	 * @return the level to log an unregistered-kind failure for {@code aViewKind} at -- DEBUG for declared kinds, WARNING otherwise
	 */
	public System.Logger.Level levelForUnregistered(@Nullable String aViewKind) {
		return isDeclared(aViewKind) ? System.Logger.Level.DEBUG : System.Logger.Level.WARNING;
	}

	/**
	 * Unregisters {@code aViewKind}'s factory and drops its live instance, but only when {@code aFactory} is still the registered factory. Dropping the instance forces the next {@link #get} to reconstruct from the factory.
	 *
	 * @param aViewKind
	 *            the kind to unregister
	 * @param aFactory
	 *            the factory to match before removing
	 * @return {@code true} when the factory was removed (and any instance dropped); {@code false} otherwise
	 */
	public boolean unregister(String aViewKind, Supplier<AbstractView> aFactory) {
		// Two-argument remove only removes when the registered factory equals aFactory, so a stale
		// owner cannot remove a newer registration.
		if (!factories.remove(aViewKind, aFactory)) {
			return false;
		}
		// The instance is dropped after the factory, so a concurrent get in between may still
		// return the old cached view.
		instances.remove(aViewKind);
		return true;
	}
}
