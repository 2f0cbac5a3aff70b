package net.ralsania.dataviewer.ai;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.claude.ClaudeAdapter;
import net.ralsania.ai.adapter.direct.DirectCallAdapter;
import net.ralsania.ai.adapter.openai.OpenAiAdapter;
import net.ralsania.ai.agent.AgentConfig;
import net.ralsania.ai.agent.AgentEvent;
import net.ralsania.ai.agent.AgentLoop;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ai.spi.AiToolContext;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

/**
 * Application-scoped AI agent service. Owns the LLM adapter, the agent loop, and a single-thread
 * executor on which agent turns run. UI components subscribe to {@link AgentEvent} via
 * {@link #setEventListener}.
 *
 * <p>The service is never torn down. UI components only need a reference via {@link #getInstance()}.
 *
 * <p>Configuration resolution: explicit {@link AppConfig} value &gt; environment variable &gt;
 * System property &gt; disabled (API keys are taken from {@link AppConfig} only). When no API key
 * is present every submit reports that the agent is not configured.
 */
public final class AiAgentService
{
    private static final System.Logger LOGGER = System.getLogger(AiAgentService.class.getName());

    /**
     * Written once under the class lock in initialize and read without locking elsewhere; volatile
     * makes the fully built instance visible to those unlocked reads.
     */
    private static volatile @Nullable AiAgentService instance;

    // ---- Env / property keys --------------------------------------------------
    public static final String ENV_ANTHROPIC_API_KEY = "ANTHROPIC_API_KEY"; //$NON-NLS-1$
    public static final String ENV_OPENAI_API_KEY = "OPENAI_API_KEY"; //$NON-NLS-1$
    public static final String ENV_ANTHROPIC_API_URL = "ANTHROPIC_API_URL"; //$NON-NLS-1$
    public static final String ENV_OPENAI_API_URL = "OPENAI_API_URL"; //$NON-NLS-1$
    public static final String ENV_ANTHROPIC_API_MODEL = "ANTHROPIC_API_MODEL"; //$NON-NLS-1$
    public static final String ENV_OPENAI_API_MODEL = "OPENAI_API_MODEL"; //$NON-NLS-1$
    public static final String ENV_RALSANIA_AI_PROVIDER = "RALSANIA_AI_PROVIDER"; //$NON-NLS-1$
    public static final String ENV_RALSANIA_AI_DIRECT = "RALSANIA_AI_DIRECT"; //$NON-NLS-1$
    public static final String ENV_WHISPER_API_KEY = "WHISPER_API_KEY"; //$NON-NLS-1$
    public static final String ENV_WHISPER_API_URL = "WHISPER_API_URL"; //$NON-NLS-1$
    public static final String ENV_WHISPER_API_MODEL = "WHISPER_API_MODEL"; //$NON-NLS-1$
    public static final String ENV_WHISPER_LANGUAGE = "WHISPER_LANGUAGE"; //$NON-NLS-1$

    public static final String SP_ANTHROPIC_API_KEY = "anthropic.api.key"; //$NON-NLS-1$
    public static final String SP_OPENAI_API_KEY = "openai.api.key"; //$NON-NLS-1$
    public static final String SP_ANTHROPIC_API_URL = "anthropic.api.url"; //$NON-NLS-1$
    public static final String SP_OPENAI_API_URL = "openai.api.url"; //$NON-NLS-1$
    public static final String SP_ANTHROPIC_API_MODEL = "anthropic.api.model"; //$NON-NLS-1$
    public static final String SP_OPENAI_API_MODEL = "openai.api.model"; //$NON-NLS-1$
    public static final String SP_RALSANIA_AI_PROVIDER = "ralsania.ai.provider"; //$NON-NLS-1$
    public static final String SP_RALSANIA_AI_DIRECT = "ralsania.ai.direct"; //$NON-NLS-1$
    public static final String SP_WHISPER_API_KEY = "whisper.api.key"; //$NON-NLS-1$
    public static final String SP_WHISPER_API_URL = "whisper.api.url"; //$NON-NLS-1$
    public static final String SP_WHISPER_API_MODEL = "whisper.api.model"; //$NON-NLS-1$
    public static final String SP_WHISPER_LANGUAGE = "whisper.language"; //$NON-NLS-1$

    private final ViewerRootPane rootPane;
    private final ExecutorService agentExec;
    private final ViewerAgentContext context;
    private final AgentUiBridge bridge;
    private final ToolRegistry<ViewerAgentContext> registry;

    private volatile @Nullable LlmAdapter llm;
    private volatile @Nullable AgentLoop<ViewerAgentContext> loop;

    // ---- Lifecycle ------------------------------------------------------------

    /**
     * Initialize the singleton. Subsequent calls are ignored.
     *
     * @param aRootPane the main window's root pane
     */
    public static void initialize(ViewerRootPane aRootPane)
    {
        // Fast path without locking once the instance exists; the second check inside the lock
        // stops two racing callers from building two services.
        if(instance != null)
            return;
        synchronized(AiAgentService.class)
        {
            if(instance == null)
                instance = new AiAgentService(aRootPane);
        }
    }

    /**
     * Get the singleton. May return {@code null} if {@link #initialize} has not been called.
     *
     * @return the service instance
     */
    public static @Nullable AiAgentService getInstance()
    {
        return instance;
    }

    /**
     * Resolves a configuration value: environment variable takes precedence over System property.
     *
     * @param aEnvVarName environment variable name
     * @param aPropertyName System property name
     * @return the resolved value, or {@code null} if neither is set
     */
    public static @Nullable String retrieveSystemProperty(String aEnvVarName, String aPropertyName)
    {
        String res = System.getenv(aEnvVarName);
        // A blank environment value counts as unset, so an empty exported variable still lets the
        // System property apply.
        if(!CDT.isBlankOrNull(res))
            return res;
        // The property value is returned as is, so a blank property comes back blank rather than
        // null.
        return System.getProperty(aPropertyName);
    }

    /**
     * Retrieves the API key for the given provider from the persisted {@link AppConfig} value.
     *
     * @param aProvider the provider whose key is needed
     * @return the API key, or {@code null} if none is set
     */
    public static @Nullable String retrieveApiKey(AiProvider aProvider)
    {
        AppConfig cfg = AppConfig.get();
        String stored = switch(aProvider)
        {
            case CLAUDE -> cfg.aiAnthropicApiKey.get().orElse(null);
            case OPENAI -> cfg.aiOpenAiApiKey.get().orElse(null);
        };
        // Unlike the URL and model lookups, there is no environment or property fallback here, so
        // a key set only in the environment leaves the service unconfigured.
        String value = stored;
        return CDT.isBlankOrNull(value) ? null : value;
    }

    /**
     * Retrieves the API base URL for the given provider. Resolution order: explicitly persisted
     * {@link AppConfig} value &gt; {@link #retrieveSystemProperty} fallback.
     *
     * @param aProvider the provider whose URL is needed
     * @return the API URL, or {@code null} if none is set
     */
    public static @Nullable String retrieveApiUrl(AiProvider aProvider)
    {
        AppConfig cfg = AppConfig.get();
        String stored = switch(aProvider)
        {
            case CLAUDE -> cfg.aiAnthropicBaseUrl.get().orElse(null);
            case OPENAI -> cfg.aiOpenAiBaseUrl.get().orElse(null);
        };
        // A blank stored value falls through to the environment and System property lookup instead
        // of being used.
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return switch(aProvider)
        {
            case CLAUDE -> retrieveSystemProperty(ENV_ANTHROPIC_API_URL, SP_ANTHROPIC_API_URL);
            case OPENAI -> retrieveSystemProperty(ENV_OPENAI_API_URL, SP_OPENAI_API_URL);
        };
    }

    /**
     * Retrieves the model identifier for the given provider. Resolution order: explicitly persisted
     * {@link AppConfig} value &gt; {@link #retrieveSystemProperty} fallback.
     *
     * @param aProvider the provider whose model is needed
     * @return the model identifier, or {@code null} if none is set
     */
    public static @Nullable String retrieveApiModel(AiProvider aProvider)
    {
        AppConfig cfg = AppConfig.get();
        String stored = switch(aProvider)
        {
            case CLAUDE -> cfg.aiModel.get().orElse(null);
            case OPENAI -> cfg.aiOpenAiModel.get().orElse(null);
        };
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return switch(aProvider)
        {
            case CLAUDE -> retrieveSystemProperty(ENV_ANTHROPIC_API_MODEL, SP_ANTHROPIC_API_MODEL);
            case OPENAI -> retrieveSystemProperty(ENV_OPENAI_API_MODEL, SP_OPENAI_API_MODEL);
        };
    }

    /**
     * Retrieves the Whisper API key. Resolution order: explicitly persisted
     * {@link AppConfig} value &gt; {@link #retrieveSystemProperty} fallback.
     *
     * @return the Whisper API key, or {@code null} if none is set
     */
    public static @Nullable String retrieveWhisperApiKey()
    {
        // Unlike the chat API key, the Whisper key does fall back to the environment variable and
        // System property.
        String stored = AppConfig.get().whisperApiKey.get().orElse(null);
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return retrieveSystemProperty(ENV_WHISPER_API_KEY, SP_WHISPER_API_KEY);
    }

    /**
     * Retrieves the Whisper API base URL (e.g. {@code http://localhost:10300} or
     * {@code https://api.openai.com}). Resolution order: explicitly persisted {@link AppConfig}
     * value &gt; {@link #retrieveSystemProperty} fallback.
     *
     * @return the Whisper API URL, or {@code null} if none is set
     */
    public static @Nullable String retrieveWhisperApiUrl()
    {
        String stored = AppConfig.get().whisperBaseUrl.get().orElse(null);
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return retrieveSystemProperty(ENV_WHISPER_API_URL, SP_WHISPER_API_URL);
    }

    /**
     * Retrieves the Whisper model identifier (e.g. {@code whisper-1} or {@code whisper-large-v3}).
     * Resolution order: explicitly persisted {@link AppConfig} value &gt;
     * {@link #retrieveSystemProperty} fallback.
     *
     * @return the Whisper model id, or {@code null} if none is set
     */
    public static @Nullable String retrieveWhisperApiModel()
    {
        String stored = AppConfig.get().whisperModel.get().orElse(null);
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return retrieveSystemProperty(ENV_WHISPER_API_MODEL, SP_WHISPER_API_MODEL);
    }

    /**
     * Retrieves the optional Whisper language hint (ISO-639-1, e.g. {@code en}, {@code de}).
     * Resolution order: explicitly persisted {@link AppConfig} value &gt; {@link #retrieveSystemProperty}
     * fallback.
     *
     * @return the language hint, or {@code null} if none is set
     */
    public static @Nullable String retrieveWhisperLanguage()
    {
        String stored = AppConfig.get().whisperLanguage.get().orElse(null);
        if(!CDT.isBlankOrNull(stored))
            return stored;
        return retrieveSystemProperty(ENV_WHISPER_LANGUAGE, SP_WHISPER_LANGUAGE);
    }

    // ---- Provider selection ---------------------------------------------------

    /**
     * Which LLM provider this service talks to. Resolution order:
     * {@link AppConfig#aiProvider} &gt; environment variable {@link #ENV_RALSANIA_AI_PROVIDER}
     * &gt; System property {@code ralsania.ai.provider}. Unset / unknown values default to
     * {@link #CLAUDE}.
     */
    public enum AiProvider
    {
        CLAUDE,
        OPENAI;

        /** @return the provider the service should use, per the documented resolution order */
        static AiProvider resolve()
        {
            String raw = AppConfig.get().aiProvider.get().orElse(null);
            if(CDT.isBlankOrNull(raw))
                raw = retrieveSystemProperty(ENV_RALSANIA_AI_PROVIDER, SP_RALSANIA_AI_PROVIDER);
            // The null check keeps the compiler's nullness analysis satisfied ahead of the trim
            // call; a blank value defaults to CLAUDE.
            if(raw == null || CDT.isBlankOrNull(raw))
                return CLAUDE;
            return switch(raw.trim().toLowerCase(java.util.Locale.ROOT))
            {
                // Matching is case-insensitive and ignores surrounding spaces, so " Ollama " also
                // selects the OpenAI-style adapter.
                case "openai", "gpt", "ollama" -> OPENAI; //$NON-NLS-1$
                case "claude", "anthropic" -> CLAUDE; //$NON-NLS-1$
                // A misspelled provider name silently selects CLAUDE instead of failing.
                default -> CLAUDE;
            };
        }
    }

    /** Told when a conversation starts and when it is cleared. */
    public interface ConversationListener
    {
        void onConversationStarted();

        void onConversationCleared();
    }

    /**
     * Direct-call mode. When set to something other than {@link #OFF}, the service uses a
     * {@link DirectCallAdapter}, which intercepts a strict JSON tool-call shape and local slash
     * commands before they hit the LLM.
     */
    public enum DirectMode
    {
        /** Direct calling disabled &mdash; LLM is always called (default). */
        OFF,
        /** All LLM dependencies removed &mdash; only direct calls + slash commands work. */
        ONLY,
        /** Direct detection wraps the LLM fallback (hybrid). */
        HYBRID;

        /** @return the mode to use, from the environment variable or System property */
        static DirectMode resolve()
        {
            // Only the environment and System property are consulted; there is no AppConfig value
            // for this mode.
            String raw = retrieveSystemProperty(ENV_RALSANIA_AI_DIRECT, SP_RALSANIA_AI_DIRECT);
            if(raw == null || CDT.isBlankOrNull(raw))
                return OFF;
            return switch(raw.trim().toLowerCase(java.util.Locale.ROOT))
            {
                case "only", "direct" -> ONLY; //$NON-NLS-1$ //$NON-NLS-2$
                case "hybrid" -> HYBRID; //$NON-NLS-1$
                default -> OFF;
            };
        }
    }

    // ---- Runtime state --------------------------------------------------------

    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private volatile @Nullable Consumer<AgentEvent> listener;
    private final java.util.List<ConversationListener> conversationListeners =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Set by {@link #reinitializeOnNextConversation()}; the rebuild happens when the conversation is cleared. */
    private volatile boolean reinitializePending;

    // ---- System-prompt resolution --------------------------------------------

    /**
     * File name of the user-overridable system prompt. Resolved relative to
     * {@link ViewerMain#getApplicationDirectory()}.
     */
    static final String SYSTEM_PROMPT_FILE_NAME = "ai_agent_system_prompt.md"; //$NON-NLS-1$

    /**
     * Classpath location of the bundled default system prompt. Stored as a Markdown resource and
     * loaded on demand in {@link #loadSystemPrompt}.
     */
    private static final String SYSTEM_PROMPT_CLASSPATH =
        "net/ralsania/dataviewer/ai/ai_agent_system_prompt.md"; //$NON-NLS-1$

    /**
     * Last-resort inline prompt used if {@link #SYSTEM_PROMPT_CLASSPATH} is missing from the
     * classpath or cannot be read.
     */
    private static final String SYSTEM_PROMPT_FALLBACK =
        "You are an AI assistant integrated into the Ralsania Data Viewer."; //$NON-NLS-1$

    private AiAgentService(ViewerRootPane aRootPane)
    {
        this.rootPane = aRootPane;
        this.bridge = new AgentUiBridgeImpl(aRootPane);
        this.context = new ViewerAgentContextImpl(aRootPane, bridge);
        this.registry = new ToolRegistry<>();
        // A single thread keeps agent turns strictly in submission order. The daemon flag lets the
        // JVM exit while a turn is still running.
        this.agentExec = java.util.concurrent.Executors.newSingleThreadExecutor(r ->
        {
            Thread t = new Thread(r, "ralsania-ai-agent"); //$NON-NLS-1$
            t.setDaemon(true);
            return t;
        });
        // Tools must be registered before buildFromConfig, because the adapters and the loop built
        // there are handed the tools of this registry that the data access policy permits.
        AgentToolRegistrar.registerAll(registry,
            new AiToolContext(aRootPane, context, AiPolicy.fromConfig(AiConfig.current())));
        buildFromConfig();
    }

    /**
     * Synchronized so a rebuild cannot interleave with submitUserMessage reading the loop; llm and
     * loop are replaced together under this lock.
     */
    private synchronized void buildFromConfig()
    {
        AppConfig cfg = AppConfig.get();
        int maxToolCalls = cfg.aiMaxToolCalls.value();
        int windowSize = cfg.aiWindowSize.value();

        DirectMode directMode = DirectMode.resolve();
        AiProvider provider = AiProvider.resolve();

        String apiKey = retrieveApiKey(provider);
        String apiUrl = retrieveApiUrl(provider);
        String apiModel = retrieveApiModel(provider);

        // The data access policy decides which tools the loop gets and what they see.
        AiPolicy policy = AiPolicy.fromConfig(AiConfig.current());
        ToolRegistry<ViewerAgentContext> permitted = new ToolRegistry<>();
        registry.tools().stream().filter(policy::permits).forEach(permitted::register);

        LlmAdapter adapter;
        switch(directMode)
        {
            case ONLY ->
            {
                LOGGER.log(System.Logger.Level.INFO,
                    "RALSANIA_AI_DIRECT=only — using DirectCallAdapter without a backing LLM. " //$NON-NLS-1$
                        + "Type JSON tool calls or /help in the chat."); //$NON-NLS-1$
                // ONLY mode needs no API key, so the service counts as configured even when no key
                // is set.
                adapter = new DirectCallAdapter(null, null, permitted);
            }
            case HYBRID ->
            {
                // In hybrid mode a missing key degrades to the same adapter as ONLY rather than
                // disabling chat.
                if(CDT.isBlankOrNull(apiKey))
                {
                    LOGGER.log(System.Logger.Level.WARNING,
                        "RALSANIA_AI_DIRECT=hybrid but no {0} API key is configured — falling back " //$NON-NLS-1$
                            + "to direct-only mode.", //$NON-NLS-1$
                        provider);
                    adapter = new DirectCallAdapter(null, null, permitted);
                    // The break leaves the switch rule block, so execution still reaches the loop
                    // construction below.
                    break;
                }
                LlmAdapter backing = buildAdapter(provider, apiKey, apiUrl, apiModel, cfg);
                LOGGER.log(System.Logger.Level.INFO,
                    "RALSANIA_AI_DIRECT=hybrid — DirectCallAdapter wrapping {0}. JSON tool calls run " //$NON-NLS-1$
                        + "locally; natural language goes to the LLM.", //$NON-NLS-1$
                    provider);
                adapter = new DirectCallAdapter(backing, null, permitted);
            }
            default ->
            {
                if(CDT.isBlankOrNull(apiKey))
                {
                    String envVar = (provider == AiProvider.OPENAI ? ENV_OPENAI_API_KEY : ENV_ANTHROPIC_API_KEY);
                    String propKey = (provider == AiProvider.OPENAI ? SP_OPENAI_API_KEY : SP_ANTHROPIC_API_KEY);
                    LOGGER.log(System.Logger.Level.INFO,
                        "No {0} API key configured (set AI Options dialog, {1} env var, or -D{2}=... JVM arg). AI chat will be disabled.", //$NON-NLS-1$
                        provider, envVar, propKey);
                    // Both fields are cleared so isConfigured and submitUserMessage report not
                    // configured instead of using a stale adapter from an earlier build.
                    this.llm = null;
                    this.loop = null;
                    return;
                }
                adapter = buildAdapter(provider, apiKey, apiUrl, apiModel, cfg);
            }
        }
        this.llm = adapter;

        // The system prompt is re-read on every build, so edits to the override file take effect
        // on reinitialize.
        String paragraph = policy.promptParagraph();
        AgentConfig ac = new AgentConfig(maxToolCalls, windowSize,
            paragraph.isEmpty() ? loadSystemPrompt() : loadSystemPrompt() + "\n\n" + paragraph,
            PolicyToolErrors.of(policy));
        this.loop = new AgentLoop<>(adapter, permitted, new PolicyBoundContext(context, policy), ac, this::publish);
    }

    /**
     * Forces re-creation of the LLM adapter from current configuration. Should be called after the
     * user changes API keys / model picks via {@link AiOptionsAction}.
     */
    public synchronized void reinitialize()
    {
        LlmAdapter oldLlm = this.llm;
        // Raising the flag asks any running turn to stop before the adapter is swapped. It is
        // lowered again afterwards so the next submit starts clean.
        cancelFlag.set(true);
        buildFromConfig();
        cancelFlag.set(false);
        // The old adapter is closed only after the new one is installed, so a concurrent reader
        // never sees a closed adapter as current.
        if(oldLlm instanceof AutoCloseable ac)
        {
            try { ac.close(); } catch(Exception ex)
            {
                LOGGER.log(System.Logger.Level.DEBUG, "Failed to close old adapter", ex); //$NON-NLS-1$
            }
        }
        publish(new AgentEvent.Reconfigured());
    }

    /**
     * @return true if the current {@link AgentLoop} has at least one entry in its history
     */
    public boolean hasActiveConversation()
    {
        AgentLoop<ViewerAgentContext> current = this.loop;
        return current != null && current.history().size() > 0;
    }

    private static LlmAdapter buildAdapter(AiProvider aProvider, @Nullable String aApiKey,
        @Nullable String aApiUrl, @Nullable String aApiModel, AppConfig aCfg)
    {
        // Nulls become empty strings so the builders and getOrDefault receive non-null values;
        // blank values are then treated as unset.
        String apiKey = aApiKey != null ? aApiKey : ""; //$NON-NLS-1$
        String apiUrl = aApiUrl != null ? aApiUrl : ""; //$NON-NLS-1$
        String apiModel = aApiModel != null ? aApiModel : ""; //$NON-NLS-1$
        int maxTokens = aCfg.aiMaxTokens.value();
        return switch(aProvider)
        {
            case CLAUDE ->
            {
                // A blank model gets a per-provider default name before the AppConfig default is
                // applied.
                if(CDT.isBlankOrNull(apiModel))
                    apiModel = "claude-sonnet-4-6"; //$NON-NLS-1$
                // getOrDefault supplies the resolved value only when AppConfig holds none, so a
                // stored model still takes priority.
                String model = aCfg.aiModel.getOrDefault(apiModel);
                String baseUrl = aCfg.aiAnthropicBaseUrl.getOrDefault(apiUrl);
                ClaudeAdapter.Builder b = ClaudeAdapter.builder()
                    .apiKey(apiKey)
                    .model(model)
                    .maxTokens(maxTokens);
                // A blank URL leaves the builder's own default endpoint in place.
                if(!CDT.isBlankOrNull(baseUrl))
                    b.endpoint(baseUrl);
                yield b.build();
            }
            case OPENAI ->
            {
                if(CDT.isBlankOrNull(apiModel))
                    apiModel = "gpt-4o-mini"; //$NON-NLS-1$
                String model = aCfg.aiOpenAiModel.getOrDefault(apiModel);
                String baseUrl = aCfg.aiOpenAiBaseUrl.getOrDefault(apiUrl);
                OpenAiAdapter.Builder b = OpenAiAdapter.builder()
                    .apiKey(apiKey)
                    .model(model)
                    .maxTokens(maxTokens);
                if(!CDT.isBlankOrNull(baseUrl))
                    b.endpoint(baseUrl);
                yield b.build();
            }
        };
    }

    // ---- Public API -----------------------------------------------------------

    /**
     * @return true if a usable API key was found and the agent is ready
     */
    public boolean isConfigured()
    {
        // True in ONLY and in key-less hybrid mode as well, since both still build a loop.
        return loop != null;
    }

    /**
     * @return the bound root pane
     */
    public ViewerRootPane getRootPane()
    {
        return rootPane;
    }

    /**
     * Registers a listener that will be invoked for every {@link AgentEvent}. Only one
     * listener is supported.
     *
     * @param aListener the listener to register
     */
    public void setEventListener(Consumer<AgentEvent> aListener)
    {
        // A second call replaces the first listener instead of adding another.
        this.listener = aListener;
    }

    /**
     * Clears the conversation history. Safe to call from the EDT.
     */
    public void resetConversation()
    {
        // The loop field is read twice without a local copy; a concurrent reinitialize may change
        // it between the check and the call.
        if(loop != null)
            loop.reset();
        if(reinitializePending)
        {
            reinitializePending = false;
            reinitialize();
        }
        conversationListeners.forEach(ConversationListener::onConversationCleared);
    }

    /** Rebuilds the agent from the configuration once the running conversation is cleared. */
    public void reinitializeOnNextConversation()
    {
        reinitializePending = true;
    }

    public void addConversationListener(ConversationListener aListener)
    {
        conversationListeners.add(aListener);
    }

    public void removeConversationListener(ConversationListener aListener)
    {
        conversationListeners.remove(aListener);
    }

    /**
     * Submits a user message; runs on the agent executor and publishes events through the
     * registered listener.
     *
     * @param aText the user's text input
     */
    public synchronized void submitUserMessage(String aText)
    {
        // The loop is captured here, so a queued turn keeps running on the loop it was submitted
        // to even after a rebuild.
        AgentLoop<ViewerAgentContext> currentLoop = this.loop;
        if(currentLoop == null)
        {
            publish(new AgentEvent.Error("AI agent is not configured.", null)); //$NON-NLS-1$
            return;
        }
        // Clearing the flag at submit time discards any cancel request made while idle; it also
        // resets the shared flag for turns still queued.
        cancelFlag.set(false);
        boolean starting = currentLoop.history().isEmpty();
        agentExec.submit(() ->
        {
            if(starting)
                conversationListeners.forEach(ConversationListener::onConversationStarted);
            try
            {
                // Events from processMessage are published on the agent thread, so the listener
                // must hand UI work over to the EDT itself.
                currentLoop.processMessage(aText, cancelFlag);
            }
            catch(RuntimeException ex)
            {
                // Only RuntimeException is caught; errors still end the task silently inside the
                // executor's future.
                LOGGER.log(System.Logger.Level.ERROR, "Agent loop crashed", ex); //$NON-NLS-1$
                publish(new AgentEvent.Error(ex.getMessage(), ex));
            }
        });
    }

    /**
     * Requests cancellation of the current turn (best effort).
     */
    public void cancelCurrent()
    {
        cancelFlag.set(true);
    }

    /**
     * @return the tool registry
     */
    public ToolRegistry<ViewerAgentContext> getRegistry()
    {
        return registry;
    }

    private void publish(AgentEvent aEvent)
    {
        // Copied to a local so a concurrent setEventListener cannot change it between the null
        // check and the call.
        Consumer<AgentEvent> l = listener;
        if(l != null)
            l.accept(aEvent);
    }

    private static String loadSystemPrompt()
    {
        // 1) Optional user override in the application directory
        File override = new File(ViewerMain.getApplicationDirectory(), SYSTEM_PROMPT_FILE_NAME);
        // A file that exists but cannot be read is logged, and the classpath default is used
        // instead.
        if(override.isFile())
        {
            try(InputStream in = new FileInputStream(override))
            {
                LOGGER.log(System.Logger.Level.INFO, "Loading agent system prompt from {0}.", override); //$NON-NLS-1$
                // The file is always decoded as UTF-8 regardless of the platform default charset.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            catch(Exception ex)
            {
                LOGGER.log(System.Logger.Level.WARNING,
                    "Failed to read " + override + "; falling back to classpath default.", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // 2) Bundled default Markdown on the classpath
        URL res = AiAgentService.class.getClassLoader().getResource(SYSTEM_PROMPT_CLASSPATH);
        if(res != null)
        {
            try(InputStream in = res.openStream())
            {
                LOGGER.log(System.Logger.Level.DEBUG, "Loading agent system prompt from classpath {0}.", res); //$NON-NLS-1$
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            catch(Exception ex)
            {
                LOGGER.log(System.Logger.Level.ERROR,
                    "Failed to read classpath resource " + res + "; using fallback prompt.", ex); //$NON-NLS-1$ //$NON-NLS-2$
                // A failed classpath read goes straight to the fallback; the override file is not
                // tried again.
                return SYSTEM_PROMPT_FALLBACK;
            }
        }

        LOGGER.log(System.Logger.Level.WARNING,
            "{0} not found on classpath; using fallback prompt.", SYSTEM_PROMPT_CLASSPATH); //$NON-NLS-1$
        return SYSTEM_PROMPT_FALLBACK;
    }
}
