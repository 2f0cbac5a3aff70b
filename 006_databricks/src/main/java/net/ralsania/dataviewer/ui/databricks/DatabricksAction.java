/*
 * A Swing action for the Databricks flow that adds no behaviour of its own and hands its
 * controller and action command to GenericControllerAction.
 */
package net.ralsania.dataviewer.ui.databricks;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;

import org.jspecify.annotations.Nullable;

/**
 * As {@link GenericControllerAction}.
 */
public class DatabricksAction extends GenericControllerAction {

    private static final long serialVersionUID = 1L;

    /**
     * @see net.ralsania.dataviewer.ui.actions.GenericControllerAction
     */
    public DatabricksAction(@Nullable ViewerRootPaneController aViewerRootPaneController, String aActionCommand) {
        // Both arguments pass through unchanged; a null controller is allowed only as far as the
        // superclass allows it.
        super(aViewerRootPaneController, aActionCommand);
    }
}
