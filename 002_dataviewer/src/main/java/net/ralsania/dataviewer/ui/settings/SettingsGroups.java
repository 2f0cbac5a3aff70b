package net.ralsania.dataviewer.ui.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralsania.dataviewer.ext.ExtensionRegistry;

import org.jspecify.annotations.Nullable;

/**
 * The registry of core group sources, collected together with extension contributions through
 * the same {@link SettingsGroupContribution#groups} query. A source that throws contributes
 * nothing (logged).
 */
public final class SettingsGroups {

    private static final System.Logger LOGGER = System.getLogger(SettingsGroups.class.getName());

    /** Registered core factories, in registration order. */
    private static final List<SettingsGroupContribution> CORE = new CopyOnWriteArrayList<>();

    private SettingsGroups() {
        // static registry
    }

    /**
     * Adds a core group source.
     *
     * @param aContribution the source to register
     */
    public static void registerCore(final SettingsGroupContribution aContribution) {
        // Duplicates are allowed and are queried once per registration; their groups then lose to
        // the first by id.
        CORE.add(aContribution);
    }

    /**
     * Removes a previously registered core source.
     *
     * @param aContribution the source to remove
     * @return whether the source was registered
     */
    public static boolean unregisterCore(final SettingsGroupContribution aContribution) {
        // Removes a single registration.
        return CORE.remove(aContribution);
    }

    /**
     * Collects the groups of all sources — registered core factories followed by the
     * extension contributions.
     *
     * @param aContext the context every source receives
     * @param aExtensions the extension registry, or {@code null}
     * @return the collected groups
     */
    public static List<SettingsGroup> collect(final SettingsContext aContext,
            final @Nullable ExtensionRegistry aExtensions) {
        // Core sources come first, so on duplicate ids a core group wins over an extension group.
        final List<SettingsGroupContribution> contributions = new ArrayList<>(CORE);
        if (aExtensions != null) {
            contributions.addAll(aExtensions.hooks(SettingsGroupContribution.class));
        }
        return collect(aContext, contributions);
    }

    /**
     * Collects the groups of a given source list, isolating per source: one that throws
     * contributes nothing (logged) while the others still contribute; of groups with the same
     * id the first wins and the later ones are logged and skipped.
     *
     * @param aContext the context every source receives
     * @param aContributions the sources to query, in priority order for duplicate ids
     * @return the collected groups in source order
     */
    public static List<SettingsGroup> collect(final SettingsContext aContext,
            final List<SettingsGroupContribution> aContributions) {
        final Map<String, SettingsGroup> byId = new LinkedHashMap<>();
        for (final SettingsGroupContribution c : aContributions) {
            final List<SettingsGroup> groups;
            try {
                groups = c.groups(aContext);
            } catch (final RuntimeException | LinkageError ex) {
                LOGGER.log(System.Logger.Level.ERROR,
                        "Settings: the contribution " + c + " failed to give its groups; skipped", ex);
                continue;
            }
            for (final SettingsGroup g : groups) {
                // First by id wins; the later group is logged and dropped, and its source's other
                // groups are still kept.
                if (byId.putIfAbsent(g.id(), g) != null) {
                    LOGGER.log(System.Logger.Level.WARNING,
                            "Settings group ''{0}'' is contributed twice; the second ({1}) is ignored", g.id(), g);
                }
            }
        }
        // LinkedHashMap keeps the first-seen order; the result is immutable.
        return List.copyOf(byId.values());
    }
}
