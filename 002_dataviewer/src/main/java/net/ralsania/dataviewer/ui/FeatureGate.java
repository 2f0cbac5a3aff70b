package net.ralsania.dataviewer.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.swing.Action;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;

import org.jspecify.annotations.Nullable;

/**
 * Utility to enable / disable an action depending on the capabilities of the {@link IDataTableManager}
 * which is in use.
 */
public final class FeatureGate {
    private static final System.Logger LOGGER = System.getLogger(FeatureGate.class.getName());

    /** Value under this key is an array with the features which a component depends on. */
    public static final String FEATURES_KEY = "ralsania.features";

    /** Value under this key is the Boolean indicating whether it is supported or not. True if absent. */
    public static final String SUPPORTED_KEY = "ralsania.supported";



    private FeatureGate () {
        // hide the constructor
    }



    public static boolean isSupported (final @Nullable IDataTableManager aManager, final Feature aFeature) {
        if (aManager == null) {
            // without a manager, the feature is assumed to be supported
            return true;
        }
        // Any runtime failure of the manager counts as support, so a failing probe never hides an
        // entry.
        try {
            return aManager.isSupported(aFeature);
        } catch (final RuntimeException ex) {
            // If the manager cannot answer, we assume that it is supported.
            LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot answer the feature probe; assuming " + aFeature + " is supported.", ex);
            return true;
        }
    }

    public static boolean isSupported (final Feature aFeature) {
        // Uses the manager of the current connection.
        return isSupported(ViewerRootPane.getConnection().getManager(), aFeature);
    }

    /**
     * With no features given, the result is true.
     */
    public static boolean isSupportedAll (final @Nullable IDataTableManager aManager, final Feature... aFeatures) {
        return Arrays.stream(aFeatures).allMatch(f -> isSupported(aManager, f));
    }

    /**
     * Asks the manager once per feature; with a null manager this returns every feature.
     */
    public static Set<Feature> supported (final @Nullable IDataTableManager aManager) {
        final Set<Feature> res = EnumSet.noneOf(Feature.class);
        for (final Feature f : Feature.values()) {
            if (isSupported(aManager, f)) {
                res.add(f);
            }
        }
        return res;
    }



    /**
     * Marks the given action as dependent on the mentioned features and disables it until
     * {@link #apply(Collection, Set)} marks it as supported.
     *
     * @param aAction the action to gate
     * @param aFeatures the features the action depends on
     * @return the given action
     */
    public static Action gate (final Action aAction, final Feature... aFeatures) {
        // The action is disabled by default and enabled only after the probe confirms support.
        aAction.putValue(FEATURES_KEY, aFeatures.clone());
        setSupported(aAction, false);
        return aAction;
    }



    /**
     * A missing flag or a non-Boolean value counts as supported.
     */
    public static boolean isSupported (final Action aAction) {
        // An action is supported unless its flag is explicitly false.
        return !Boolean.FALSE.equals(aAction.getValue(SUPPORTED_KEY));
    }



    /**
     * Disabling always turns the action off. Enabling only turns it on when it has no
     * "ralsania.applicability" value, so another rule can keep such an action disabled.
     */
    public static void setSupported (final Action aAction, final boolean aSupported) {
        aAction.putValue(SUPPORTED_KEY, aSupported);

        if (!aSupported) {
            aAction.setEnabled(false);
        }
        else
        if (aAction.getValue("ralsania.applicability") == null) {
            // Restoring support re-enables an action without an applicability value; otherwise its state is left as is.
            aAction.setEnabled(true);
        }
    }



    /**
     * Returns a copy, so callers cannot change the stored array. An absent or differently typed
     * value gives an empty array.
     */
    public static Feature[] featuresOf (final Action aAction) {
        return aAction.getValue(FEATURES_KEY) instanceof final Feature[] f ? f.clone() : new Feature[0];
    }



    public static void apply (final Collection<? extends Action> aActions, final Set<Feature> aSupported) {
        for (final Action a : aActions) {
            // Actions without a feature array are never touched. An empty array passes allMatch,
            // so such an action becomes supported.
            if (a.getValue(FEATURES_KEY) instanceof final Feature[] needed) {
                setSupported(a, Arrays.stream(needed).allMatch(aSupported::contains));
            }
        }
    }



    /**
     * Collects the features the current manager supports on the executor and then applies them to
     * the snapshot of the actions on the AWT thread. If the probe fails, every feature counts as
     * supported, so no gated action stays disabled because of the failure.
     */
    public static CompletableFuture<Set<Feature>> probe (final Collection<? extends Action> aActions, final Supplier<@Nullable IDataTableManager> aManager, final Executor aExecutor) {
        // Snapshot the actions; the probe runs on the given executor, the apply on the AWT thread.
        final List<Action> actions = new ArrayList<>(aActions);
        final CompletableFuture<Set<Feature>> f
            = CompletableFuture.supplyAsync(() -> supported(aManager.get()), aExecutor)
                .exceptionally(ex -> {
                    LOGGER.log(System.Logger.Level.WARNING, "The feature probe failed; every gated entry stays visible.", ex);
                    // show all, if we cannot probe
                    return EnumSet.allOf(Feature.class);
                })
                .thenApplyAsync(s -> {
                    apply(actions, s);
                    return s;
                }, AWTExecutor.E);

        // The returned future is also handed to the fire-and-forget helper, so callers may ignore
        // it.
        AsyncSupport.fireAndForget(f);
        return f;
    }
}
