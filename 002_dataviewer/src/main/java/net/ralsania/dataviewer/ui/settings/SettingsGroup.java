package net.ralsania.dataviewer.ui.settings;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A settings group: a tree node with its fields, actions and page.
 */
public interface SettingsGroup {

    /** The stable id. */
    String id();

    /** The parent group id, or {@code null} for a root node. */
    @Nullable String parentId();

    /** The tree title. */
    String title();

    /** The order among siblings. */
    int order();

    /** Creates this group's fields. */
    List<SettingsField<?>> fields(SettingsContext aContext);

    /** The page's custom buttons; none by default. */
    default List<SettingsAction> actions() {
        // Returns an immutable empty list.
        return List.of();
    }

    /** Builds the page from the given fields. */
    SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields);

    /**
     * Runs after a Save wrote the given fields; the default does nothing.
     *
     * @param aWritten the fields written
     */
    default void afterSave(final Set<SettingsField<?>> aWritten) {
        // nothing extra by default
    }
}
