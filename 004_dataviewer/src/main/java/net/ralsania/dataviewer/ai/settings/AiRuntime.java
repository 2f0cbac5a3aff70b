package net.ralsania.dataviewer.ai.settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.ModelCatalog;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.ChatPanel;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.ViewRegistry;

import org.jspecify.annotations.Nullable;

/**
 * The operations the AI settings groups need from the live assistant, kept behind one seam so
 * the groups do not call {@code AiAgentService} or the model catalog directly.
 */
public interface AiRuntime {

    // ── live conversation state ────────────────────────────────────────

    /** Whether a conversation is in flight - the guard behind the conversation panels'
     *  {@code BlockableStore.explain} text in {@link AiAssistantGroup}. */
    boolean conversationActive();

    /**
     * Subscribe to conversation-state transitions: the callback runs when a conversation
     * starts and when it is cleared.
     */
    void addConversationListener(Runnable aListener);

    /** Detach a listener added above. Does nothing by default. */
    default void removeConversationListener(Runnable aListener) {
    }

    // ── actions ────────────────────────────────────────────────────────

    /** Start a fresh conversation. */
    void newConversation();

    /** Re-initialize the assistant from the saved configuration. */
    void reinitialize();

    /** Re-initialize the assistant from the saved configuration when the next conversation starts. */
    void reinitializeOnNextConversation();

    /**
     * List the chat model ids a provider serves - the seam decides between the adapter's
     * OpenAI and Claude listings, so the settings groups never name the adapter classes.
     *
     * @throws net.ralsania.ai.adapter.LlmException when the listing fails
     */
    List<String> listModels(AiAgentService.AiProvider aProvider, String aApiKey, String aBaseUrl)
            throws LlmException;

    /**
     * List the speech-to-text model ids a Whisper endpoint serves - the voice counterpart of
     * {@link #listModels}, behind the same seam.
     *
     * @throws net.ralsania.ai.adapter.LlmException when the listing fails
     */
    List<String> listWhisperModels(String aApiKey, String aBaseUrl)
            throws LlmException;

    // ── factory ────────────────────────────────────────────────────────

    /**
     * The live implementation: the installed {@link AiAgentService} instance and the {@link ChatPanel}
     * registered under the {@code chat} view.
     *
     * @param aPane the editor root pane, or {@code null}
     */
    static AiRuntime installed(@Nullable ViewerRootPane aPane) {
        // Each call builds a fresh adapter with its own listener map. Nothing is cached here, so
        // every method looks up AiAgentService.getInstance() again and copes with a null service.
        return new AiRuntime() {

            @Override
            public boolean conversationActive() {
                AiAgentService svc = AiAgentService.getInstance();
                // With no installed service, the conversation is never active. Panels guarded by
                // it then stay editable.
                return svc != null && svc.hasActiveConversation();
            }

            // Keys are the caller's Runnable and values are the service listener built for it.
            // Remove needs this to find the exact object it registered. A Runnable added twice
            // replaces its map entry, but the service still holds both listeners, and only the
            // later one can be removed.
            private final Map<Runnable, AiAgentService.ConversationListener> wrapped = new HashMap<>();

            @Override
            public void addConversationListener(Runnable aListener) {
                AiAgentService svc = AiAgentService.getInstance();
                // With no service installed, the listener is dropped without being recorded, so a
                // later remove finds nothing and does nothing.
                if (svc != null) {
                    AiAgentService.ConversationListener l = new AiAgentService.ConversationListener() {
                        @Override
                        public void onConversationStarted() {
                            aListener.run();
                        }

                        @Override
                        public void onConversationCleared() {
                            aListener.run();
                        }
                    };
                    // The map is read and written under its own lock because add and remove may
                    // run on different threads. The service call stays outside the lock.
                    synchronized (wrapped) {
                        wrapped.put(aListener, l);
                    }
                    svc.addConversationListener(l);
                }
            }

            @Override
            public void removeConversationListener(Runnable aListener) {
                AiAgentService svc = AiAgentService.getInstance();
                AiAgentService.ConversationListener l;
                synchronized (wrapped) {
                    // The entry is removed even when the service is gone, so the map does not keep
                    // the Runnable alive.
                    l = wrapped.remove(aListener);
                }
                if (svc != null && l != null) {
                    svc.removeConversationListener(l);
                }
            }

            @Override
            public void newConversation() {
                // Prefer the open chat panel; otherwise reset the service directly.
                if (ViewRegistry.get().peek("chat") instanceof ChatPanel chat) {
                    chat.clearConversation();
                    return;
                }
                AiAgentService svc = AiAgentService.getInstance();
                if (svc != null) {
                    svc.resetConversation();
                }
            }

            @Override
            public void reinitialize() {
                AiAgentService svc = AiAgentService.getInstance();
                if (svc != null) {
                    svc.reinitialize();
                }
            }

            @Override
            public void reinitializeOnNextConversation() {
                AiAgentService svc = AiAgentService.getInstance();
                if (svc != null) {
                    svc.reinitializeOnNextConversation();
                }
            }

            @Override
            public List<String> listModels(AiAgentService.AiProvider aProvider, String aKey,
                    String aUrl) throws LlmException {
                // Any provider other than OPENAI goes to the Claude listing, so a new provider
                // value would silently list Claude models.
                return aProvider == AiAgentService.AiProvider.OPENAI
                        ? ModelCatalog.listOpenAiModels(aKey, aUrl)
                        : ModelCatalog.listClaudeModels(aKey, aUrl);
            }

            @Override
            public List<String> listWhisperModels(String aKey, String aUrl)
                    throws LlmException {
                return ModelCatalog.listWhisperModels(aKey, aUrl);
            }

        };
    }

}
