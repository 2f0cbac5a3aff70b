package net.ralsania.dataviewer.ui.settings;

import java.util.List;

/**
 * Creates the groups one contributor adds; collected by {@link SettingsGroups}.
 */
@FunctionalInterface
public interface SettingsGroupContribution {

    /** The groups this source provides in the given creation context. */
    List<SettingsGroup> groups(SettingsContext aContext);
}
