package net.ralsania.dataviewer.ai.settings;

import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.pages.PageForm;

/**
 * A {@link PageForm} that refreshes its rows' states on the EDT whenever a conversation
 * starts or is cleared. It holds one {@link AiRuntime} listener for its lifetime and
 * removes it on {@link #dispose()}.
 */
class ConversationPage extends PageForm {

    private final AiRuntime runtime;

    private final Runnable listener;

    ConversationPage(AiRuntime aRuntime) {
        runtime = aRuntime;
        // Conversation callbacks may arrive on any thread, so the row refresh is handed to the
        // EDT. The one lambda is kept so dispose can remove the same instance it added.
        listener = () -> SettingsContext.EDT.execute(
                () -> FieldRow.refreshStates(component()));
        aRuntime.addConversationListener(listener);
    }

    @Override
    public void dispose() {
        // Without this, the runtime keeps the page reachable and refreshes a discarded component
        // on every conversation change.
        runtime.removeConversationListener(listener);
    }

}
