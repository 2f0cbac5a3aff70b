package net.ralsania.dataviewer.ext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Action;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;

import org.jspecify.annotations.Nullable;

/**
 * Everything extensions registered, owned by the viewer root pane ({@link ViewerRootPane#getExtensions()});
 * without a pane, the {@linkplain #of(ViewerRootPane) empty} registry is used.
 */
public final class ExtensionRegistry {

    private static final System.Logger LOGGER = System.getLogger(ExtensionRegistry.class.getName());
    /**
     * Shared empty registry for callers without a pane; anything added to it is seen by every such
     * caller.
     */
    private static final ExtensionRegistry EMPTY = new ExtensionRegistry();

    /** An action together with the features that gate it. */
    public record GatedAction(Action action, List<Feature> features) {
        public GatedAction {
            // Defensive immutable copy; a null feature element makes this throw.
            features = List.copyOf(features);
        }
    }

    private final Map<String, List<Action>> slots = new LinkedHashMap<>();
    private final List<GatedAction> gated = new ArrayList<>();
    private final Map<Class<?>, List<Object>> hooks = new LinkedHashMap<>();

    /** The states of all recorded extensions, in recording order. */
    private final Map<String, ExtensionState> states = new LinkedHashMap<>();

    /** uri scheme → extension id of installed extensions. */
    private final Map<String, String> schemes = new LinkedHashMap<>();

    /** The registry of the given pane; the empty registry when there is no pane. */
    public static ExtensionRegistry of(@Nullable ViewerRootPane aPane) {
        return aPane == null ? EMPTY : aPane.getExtensions();
    }

    // --- slots ---

    /** Adds an item to a slot, remembered together with its feature gates. */
    public void addSlotAction(String aSlot, Action aAction, Feature... aFeatures) {
        // Actions go both to their slot and to the gated list, so each addition appears once in
        // each.
        slots.computeIfAbsent(aSlot, s -> new ArrayList<>()).add(aAction);
        gated.add(new GatedAction(aAction, List.of(aFeatures)));
    }

    public List<Action> slotActions(String aSlot) {
        return Collections.unmodifiableList(slots.getOrDefault(aSlot, List.of()));
    }

    public List<GatedAction> gatedActions() {
        return Collections.unmodifiableList(gated);
    }

    // --- hooks ---

    public <H> void addHook(Class<H> aType, H aHook) {
        // The cast fails fast when the hook does not match its declared type, even under unchecked
        // generic calls.
        hooks.computeIfAbsent(aType, c -> new ArrayList<>()).add(aType.cast(aHook));
    }

    public <H> List<H> hooks(Class<H> aType) {
        List<Object> l = hooks.get(aType);
        if (l == null) {
            return List.of();
        }
        // A fresh copy, so hooks registered while a caller iterates do not cause concurrent
        // modification.
        List<H> res = new ArrayList<>(l.size());
        for (Object o : l) {
            res.add(aType.cast(o));
        }
        return Collections.unmodifiableList(res);
    }

    // --- states & schemes ---

    void record(ExtensionState aState, Set<String> aSchemes) {
        // Recording the same id again replaces the earlier state but keeps its original position
        // in the map.
        states.put(aState.id(), aState);
        // Only installed extensions claim schemes; a later installed extension with the same
        // scheme takes it over.
        if (aState.installed()) {
            for (String s : aSchemes) {
                schemes.put(s.toLowerCase(Locale.ROOT), aState.id());
            }
        }
    }

    /** The states of all recorded extensions, in recording order. To announce modules that
     * were never recorded, pair with {@link BuiltInExtensions#forId(String)}. */
    public List<ExtensionState> states() {
        return List.copyOf(states.values());
    }

    public Optional<ExtensionState> state(String aId) {
        return Optional.ofNullable(states.get(aId));
    }

    public boolean isInstalled(String aId) {
        ExtensionState s = states.get(aId);
        return s != null && s.installed();
    }

    /** The installed extension that claims a uri scheme, ignoring case; {@code null} if none. */
    public @Nullable String extensionForScheme(@Nullable String aScheme) {
        return aScheme == null ? null : schemes.get(aScheme.toLowerCase(Locale.ROOT));
    }

    // --- behavior ---

    /**
     * Offers an open-error to the registered error handlers, then to the database support UI.
     * A handler that answers {@code true} takes over the full treatment, including running
     * the completion.
     *
     * @return {@code true} when the error was handled
     */
    public boolean handleOpenError(@Nullable ViewerRootPane aPane, @Nullable String aTitle, Throwable aError,
            @Nullable String aUri, @Nullable Runnable aRetry, @Nullable Runnable aOnFinal) {
        // Handlers run in registration order; the first to answer true wins and later handlers are
        // not asked.
        for (OpenErrorHandler h : hooks(OpenErrorHandler.class)) {
            try {
                if (h.handle(aPane, aTitle, aError, aUri, aRetry, aOnFinal)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.log(System.Logger.Level.WARNING, "An extension's error handler failed; skipped.", ex);
            }
        }
        // Database support is asked last; here the registry runs the completion itself.
        if (aPane != null && DatabaseSupportUi.handleError(aPane, aTitle, aError, aUri, aRetry)) {
            if (aOnFinal != null) {
                aOnFinal.run();
            }
            return true;
        }
        return false;
    }

    /**
     * Asks every registered {@link UriOpenGuard} whether the open may proceed; a failing
     * guard is skipped.
     *
     * @return {@code true} → open as usual; {@code false} → this open is over
     */
    public boolean ensureConnected(ViewerRootPane aPane, URI aUri, Runnable aRerun) {
        // Any single guard answering false stops the open; a throwing guard counts as allowing it.
        for (UriOpenGuard g : hooks(UriOpenGuard.class)) {
            try {
                if (!g.ensureConnected(aPane, aUri, aRerun)) {
                    return false;
                }
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.log(System.Logger.Level.WARNING, "An extension's open guard failed; skipped.", ex);
            }
        }
        return true;
    }

    /** The registered library-open hooks ({@link LibraryOpenHook}). */
    public List<LibraryOpenHook> libraryHooks() {
        return hooks(LibraryOpenHook.class);
    }

    /**
     * Asks a predicate hook; a failure reads as {@code false}.
     */
    public static boolean hookAnswers(BooleanSupplier aHook) {
        // LinkageError is caught because hooks may come from jars whose dependencies are missing.
        try {
            return aHook.getAsBoolean();
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.log(System.Logger.Level.WARNING, "An extension hook failed; skipped.", ex);
            return false;
        }
    }

    /**
     * Asks a hook that answers with data; a failure reads as "no answer" ({@code null}).
     */
    public static <T> @Nullable T hookAnswer(Supplier<@Nullable T> aHook) {
        try {
            return aHook.get();
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.log(System.Logger.Level.WARNING, "An extension hook failed; skipped.", ex);
            return null;
        }
    }

    /** Logs what was contributed, at debug level. */
    void logSummary() {
        // Checked first so the collections are not formatted when debug is off.
        if (LOGGER.isLoggable(System.Logger.Level.DEBUG)) {
            LOGGER.log(System.Logger.Level.DEBUG, "Extensions: {0}; slots: {1}; hooks: {2}",
                    states.values(), slots.keySet(), hooks.keySet());
        }
    }
}
