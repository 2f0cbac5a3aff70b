/*
 * Marks a generic controller action as one of the database UI, passing the controller, which may
 * be null, and the command straight to the superclass.
 */
package net.ralsania.dataviewer.ui.database;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;

import org.jspecify.annotations.Nullable;

/**
 * A {@link GenericControllerAction} of the database UI.
 */
public class DatabaseAction extends GenericControllerAction {

    private static final long serialVersionUID = 1L;

    public DatabaseAction(@Nullable ViewerRootPaneController aController, String aActionCommand) {
        super(aController, aActionCommand);
    }

}
