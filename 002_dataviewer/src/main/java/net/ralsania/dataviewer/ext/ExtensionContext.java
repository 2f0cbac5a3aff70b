package net.ralsania.dataviewer.ext;

import javax.swing.Action;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;

/**
 * Everything an extension may touch in the application.
 *
 * @see ExtensionRegistry
 */
public interface ExtensionContext {

    /** The root pane this extension got. */
    ViewerRootPane pane();

    /** The controller behind the facade. */
    ViewerRootPaneController controller();

    /**
     * Adds an item to a named {@link ExtensionSlots slot}, optionally gated by features.
     *
     * @return the action
     */
    Action addAction(String aSlot, Action aAction, Feature... aFeatures);

    /** Registers the implementation of an extension hook type. */
    <H> void addHook(Class<H> aType, H aHook);

    /**
     * The state of the extension with the given id.
     */
    default State extensionState(String aId) {
        // Looks up global state through UiExtensions rather than this context's registry.
        return UiExtensions.stateOf(aId);
    }

    /** State of an optional extension. */
    enum State {
        /**
         * Ordered from least to most usable.
         */
        ABSENT, NOT_AVAILABLE, DISABLED, ENABLED
    }
}
