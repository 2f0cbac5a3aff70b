package net.ralsania.dataviewer.ui.settings;

import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A dialog page: a plain Swing component, owned by the settings dialog.
 *
 * <p>Pages that need more than a scrollable designed form override the requested hook.</p>
 */
public interface SettingsPage {

    /** The page component itself. */
    JComponent component();

    /**
     * Whether the page fills the dialog with its own scrolling region instead of living inside the generic scroll
     * pane. False by default.
     */
    default boolean fillsHeight() {
        // Pages that return true must provide their own scrolling, because the generic scroll pane
        // is not used for them.
        return false;
    }

    /**
     * Places a shared action in the page's own toolbar row, for pages whose toolbar is their surface. Returns false
     * when the page has no such row.
     */
    default boolean placeAction(final SettingsAction aAction, final JButton aButton) {
        // A false result leaves the dialog to place the button in its own area.
        return false;
    }

    /** The dialog delivered a request to this page. */
    default void accept(final PageRequest aRequest) {
        // default: the request is not understood
    }

    /**
     * The dialog committed exactly these fields of this page's group to the store. Fields absent from the set may
     * have failed, been skipped, or belong to another page.
     */
    default void afterSave(final Set<SettingsField<?>> aWritten) {
        // default: nothing to resync
    }

    /** The user navigated away from this page. */
    default void left() {
        // default: nothing to do
    }

    /** The page leaves the dialog for good. */
    default void dispose() {
        // default: nothing to dispose
    }

}
