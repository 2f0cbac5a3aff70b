/*
 * Invoking this action shows or hides the AI chat dock panel on the controller's root pane, with
 * its resources taken from the shared actions bundle under the key aiChat.
 */
package net.ralsania.dataviewer.ai;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;

/**
 * Toggles the AI Chat dock panel inside the main window.
 */
public class AiChatAction extends GenericControllerAction
{
    private static final long serialVersionUID = 1L;

    public AiChatAction(ViewerRootPaneController aController)
    {
        super(aController, "aiChat"); //$NON-NLS-1$
        setRunnable(() ->
        {
            // With no controller or root pane, invoking the action does nothing.
            if(aController != null && aController.getRootPane() != null)
                aController.getRootPane().toggleAiChatPanel();
        });
    }

    @Override
    protected String getResourceBundleName()
    {
        return "net.ralsania.dataviewer.ui.actions.Actions";
    }
}
