package net.ralsania.ai.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmAdapter.Message;
import net.ralsania.ai.adapter.LlmAdapter.Role;
import net.ralsania.ai.adapter.LlmAdapter.ToolCall;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;

/**
 * Runs conversation turns: sends the conversation and the tools to the model, runs every tool call
 * the model asks for and sends the results back, until the model answers without tool calls. Every
 * step is reported as an {@link AgentEvent}.
 *
 * @param <C> the context handed to the tools
 */
public class AgentLoop<C> {

    private static final System.Logger LOGGER = System.getLogger(AgentLoop.class.getName());

    private final LlmAdapter llm;
    private final ToolRegistry<C> tools;
    private final C context;
    private final AgentConfig config;
    private final Consumer<AgentEvent> events;
    /**
     * Read and written only through synchronized methods; a turn appends to it between model
     * requests.
     */
    private final List<Message> history = new ArrayList<>();

    public AgentLoop(LlmAdapter aLlm, ToolRegistry<C> aTools, C aContext, AgentConfig aConfig,
            Consumer<AgentEvent> aEvents) {
        this.llm = aLlm;
        this.tools = aTools;
        this.context = aContext;
        this.config = aConfig;
        this.events = aEvents;
    }

    /** @return a copy of the conversation so far */
    public synchronized List<Message> history() {
        return List.copyOf(history);
    }

    public synchronized void reset() {
        history.clear();
    }

    /**
     * Runs one turn for a user message; ends with {@link AgentEvent.Completed} or {@link AgentEvent.Error}.
     *
     * @param aCancel stops the turn at the next step when set
     */
    public void processMessage(String aText, AtomicBoolean aCancel) {
        // Added before the first request, so the window always starts with this turn's user
        // message.
        add(Message.user(aText));
        // The tool list is taken once per turn; tools registered during a turn are offered from
        // the next one.
        List<ToolDefinition> defs = tools.tools().stream().map(Tool::getDefinition).toList();
        // Counts tool calls across all model rounds of this turn, not per response.
        int calls = 0;
        try {
            while (true) {
                StringBuilder streamed = new StringBuilder();
                // Non-empty afterwards only if the adapter streamed; that decides which text event
                // is sent.
                LlmAdapter.Response r = llm.chat(config.systemPrompt(), window(), defs, d -> {
                    streamed.append(d);
                    events.accept(new AgentEvent.AgentTextChunk(d));
                }, aCancel);
                LlmAdapter.Usage u = r.usage();
                events.accept(new AgentEvent.UsageUpdate(u.inputTokens(), u.outputTokens(), u.cacheCreationTokens(),
                        u.cacheReadTokens()));
                // A streamed answer ends with AgentTextComplete, an unstreamed one comes as
                // AgentText; a reply with only tool calls sends no text event.
                if (!streamed.isEmpty()) {
                    events.accept(new AgentEvent.AgentTextComplete(r.text()));
                } else if (!r.text().isEmpty()) {
                    events.accept(new AgentEvent.AgentText(r.text()));
                }
                // A reply with neither text nor tool calls is not stored.
                if (!r.text().isEmpty() || !r.toolCalls().isEmpty()) {
                    add(Message.assistant(r.text(), r.toolCalls()));
                }
                // A cancelled reply without tool calls falls through and ends with the
                // "Cancelled." error, not Completed.
                if (r.toolCalls().isEmpty() && !aCancel.get()) {
                    events.accept(new AgentEvent.Completed());
                    return;
                }
                for (ToolCall call : r.toolCalls()) {
                    // every tool call gets a result, so the conversation stays valid for the next request
                    if (aCancel.get()) {
                        add(Message.toolResult(call.id(), "Cancelled by the user.", true));
                    } else if (++calls > config.maxToolCalls()) {
                        add(Message.toolResult(call.id(), "Tool call limit reached.", true));
                    } else {
                        runTool(call, aCancel);
                    }
                }
                // Checked only after every call has its result, so the stored history stays
                // complete.
                if (aCancel.get()) {
                    events.accept(new AgentEvent.Error("Cancelled.", null));
                    return;
                }
                // Once over the limit the model is not asked again, even though it has received
                // results.
                if (calls > config.maxToolCalls()) {
                    events.accept(new AgentEvent.Error("Stopped after " + config.maxToolCalls()
                            + " tool calls; the limit is set in the AI options.", null));
                    return;
                }
            }
        } catch (LlmException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Model request failed", ex);
            events.accept(new AgentEvent.Error(ex.getMessage(), ex));
        }
    }

    private void runTool(ToolCall aCall, AtomicBoolean aCancel) {
        String human = humanReadable(aCall);
        // null for a name the registry does not know; that call fails in the try below, after its
        // started event.
        Tool<C> tool = tools.get(aCall.name());
        // started before the confirmation, so a declined call completes its own row
        events.accept(new AgentEvent.ToolCallStarted(aCall.id(), aCall.name(), human));
        // Unknown tools skip confirmation and go straight to the failure path.
        if (tool != null && tool.getDefinition().requiresConfirmation() && !confirmed(aCall, human, aCancel)) {
            add(Message.toolResult(aCall.id(), "The user declined this tool call.", true));
            events.accept(new AgentEvent.ToolCallCompleted(aCall.id(), aCall.name(), false, "Declined"));
            return;
        }
        String result;
        boolean ok = false;
        String forModel;
        try {
            if (tool == null) {
                throw new IllegalArgumentException("Unknown tool: " + aCall.name());
            }
            result = tool.execute(aCall.arguments(), context);
            forModel = result;
            ok = true;
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.DEBUG, "Tool " + aCall.name() + " failed", ex);
            result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            forModel = config.errorPolicy().modelText(aCall.name(), ex, result);
        }
        add(Message.toolResult(aCall.id(), forModel, !ok));
        events.accept(new AgentEvent.ToolCallCompleted(aCall.id(), aCall.name(), ok, result));
    }

    /** Waits for the user's answer; a cancelled turn counts as refused. */
    private boolean confirmed(ToolCall aCall, String aHuman, AtomicBoolean aCancel) {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        events.accept(new AgentEvent.ConfirmationRequired(aCall.name(), aHuman, answer));
        try {
            // Polls every 200 ms, so a cancel is noticed within about that time while the user has
            // not answered.
            while (!aCancel.get()) {
                try {
                    // An answer of null or false counts as refused.
                    return Boolean.TRUE.equals(answer.get(200, TimeUnit.MILLISECONDS));
                } catch (TimeoutException ex) {
                    // ask again
                }
            }
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag for the caller; the call counts as refused.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            // refused
        }
        return false;
    }

    /** The most recent messages, at most {@link AgentConfig#windowSize()}, widened back to the start of a turn. */
    private synchronized List<Message> window() {
        // windowSize below 1 counts as 1. Example: 10 messages with windowSize 4 gives from = 6,
        // which then moves back to the nearest user message, so the window may exceed windowSize.
        int from = Math.max(0, history.size() - Math.max(1, config.windowSize()));
        // At index 0 the walk stops whatever the role is.
        while (from > 0 && history.get(from).role() != Role.USER) {
            from--;
        }
        return List.copyOf(history.subList(from, history.size()));
    }

    private synchronized void add(Message aMessage) {
        history.add(aMessage);
    }

    /** {@code name(key=value, ...)}: the tool name, then its arguments. */
    static String humanReadable(ToolCall aCall) {
        // Text values appear unquoted, other values as JSON. Example: search(query=foo, limit=5).
        StringBuilder sb = new StringBuilder(aCall.name()).append('(');
        String sep = "";
        for (Map.Entry<String, JsonNode> e : aCall.arguments().properties()) {
            JsonNode v = e.getValue();
            sb.append(sep).append(e.getKey()).append('=').append(v.isTextual() ? v.asText() : v.toString());
            sep = ", ";
        }
        return sb.append(')').toString();
    }
}
