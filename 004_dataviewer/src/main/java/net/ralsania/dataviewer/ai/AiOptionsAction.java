package net.ralsania.dataviewer.ai;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

/**
 * Opens the AI Assistant options dialog. See {@link AiOptionsPanel} for the form contents.
 *
 * <p>When invoked while a conversation is in progress (i.e. the {@link AiAgentService} already
 * owns a non-empty {@link net.ralsania.ai.agent.AgentLoop} history), the dialog opens in a locked
 * state so the chat provider cannot be switched mid-conversation. All other fields remain
 * editable.
 */
public class AiOptionsAction extends GenericControllerAction
{
    private static final long serialVersionUID = 1L;

    public AiOptionsAction(ViewerRootPaneController aController)
    {
        super(aController, "aiOptions"); //$NON-NLS-1$
        setRunnable(() ->
        {
            if(aController == null || aController.getRootPane() == null)
                return;
            openDialog(aController.getRootPane());
        });
    }

    @Override
    protected String getResourceBundleName()
    {
        return "net.ralsania.dataviewer.ui.actions.Actions"; //$NON-NLS-1$
    }

    static void openDialog(ViewerRootPane aRootPane)
    {
        AiAgentService svc = AiAgentService.getInstance();
        // With no service, or an empty history, the provider field stays editable.
        boolean lockChatProvider = svc != null && svc.hasActiveConversation();

        AiOptionsPanel panel = new AiOptionsPanel();
        panel.setChatProviderLocked(lockChatProvider);

        SimpleDialog dlg = new SimpleDialog(aRootPane, panel, SimpleDialog.DialogOption.OK_CANCEL);
        dlg.setTitle("AI Assistant Options"); //$NON-NLS-1$
        dlg.pack();
        dlg.setLocationRelativeTo(aRootPane);
        dlg.lockAsMinimumSize();
        SimpleDialog.ResultOption res = dlg.askUser();
        if(res != SimpleDialog.ResultOption.OK)
            return;

        // Changes are written to AppConfig and saved only on OK; Cancel leaves everything
        // untouched.
        panel.applyToConfig();
        AppConfig.get().save();

        // If we couldn't lock the provider (no active conversation), reinitialize so chat uses
        // the new API key / model. Whisper picks up its own values on the next call.
        if(!lockChatProvider && svc != null)
            svc.reinitialize();
    }
}
