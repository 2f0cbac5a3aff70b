/*
 * Turns a conversation into one streamed Chat Completions request and assembles the answer from
 * the chunks. chat builds the JSON body with the system prompt as the first message, the tools as
 * function entries and the conversation in order, then posts it with a bearer key. The handler
 * given to stream keeps usage counts, text and per-index tool-call fragments in local state until
 * the stream ends, and that state is then turned into the Response.
 */
package net.ralsania.ai.adapter.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.HttpLlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.tool.ToolDefinition;

import org.jspecify.annotations.Nullable;

/**
 * OpenAI Chat Completions API ({@code POST /v1/chat/completions}, streamed); also serves compatible
 * servers (Azure, OpenRouter, Ollama) through the endpoint.
 */
public final class OpenAiAdapter extends HttpLlmAdapter {

    public static final String DEFAULT_ENDPOINT = "https://api.openai.com";
    public static final String DEFAULT_MODEL = "gpt-4o-mini";

    /** @param endpoint base URL of the API, {@link #DEFAULT_ENDPOINT} when null */
    @lombok.Builder(builderClassName = "Builder")
    private OpenAiAdapter(String apiKey, @Nullable String model, int maxTokens, @Nullable String endpoint) {
        super(apiKey, model, DEFAULT_MODEL, maxTokens, endpoint, DEFAULT_ENDPOINT, "/v1/chat/completions");
    }

    @Override
    public Response chat(String aSystemPrompt, List<Message> aMessages, List<ToolDefinition> aTools,
            Consumer<String> aTextDelta, AtomicBoolean aCancel) throws LlmException {
        // maxTokens comes from the base class, which replaces any value not above 0 with 8192.
        ObjectNode body = MAPPER.createObjectNode().put("model", model).put("max_completion_tokens", maxTokens)
                .put("stream", true);
        // Asks the service to send token usage in the stream, which the handler picks up from
        // whichever chunk carries a usage object.
        body.putObject("stream_options").put("include_usage", true);
        // With no tools, the tools field is left out entirely.
        if (!aTools.isEmpty()) {
            ArrayNode tools = body.putArray("tools");
            for (ToolDefinition d : aTools) {
                tools.addObject().put("type", "function").putObject("function").put("name", d.name())
                        .put("description", d.description()).set("parameters", d.parameters());
            }
        }
        ArrayNode msgs = body.putArray("messages");
        if (!aSystemPrompt.isBlank()) {
            msgs.addObject().put("role", "system").put("content", aSystemPrompt);
        }
        for (Message m : aMessages) {
            switch (m.role()) {
                case USER -> msgs.addObject().put("role", "user").put("content", m.text());
                // Only the call id and text are sent, so a tool result's error flag does not reach
                // the model.
                case TOOL -> msgs.addObject().put("role", "tool").put("tool_call_id", m.toolCallId()).put("content", m.text());
                case ASSISTANT -> {
                    ObjectNode a = msgs.addObject().put("role", "assistant").put("content", m.text());
                    if (!m.toolCalls().isEmpty()) {
                        ArrayNode tc = a.putArray("tool_calls");
                        for (ToolCall c : m.toolCalls()) {
                            // The arguments go as a JSON-encoded string, not as an object as in
                            // the Anthropic body.
                            tc.addObject().put("id", c.id()).put("type", "function").putObject("function")
                                    .put("name", c.name()).put("arguments", c.arguments().toString());
                        }
                    }
                }
            }
        }

        StringBuilder text = new StringBuilder();
        Map<Integer, PendingCall> calls = new TreeMap<>();
        // The slots are prompt, completion and cached prompt tokens.
        long[] usage = new long[3];
        stream(post(url, body).header("Authorization", "Bearer " + apiKey).build(), ev -> {
            JsonNode u = ev.path("usage");
            // Only chunks with a usage object overwrite the counts, and any field they lack reads
            // as 0.
            if (u.isObject()) {
                usage[0] = u.path("prompt_tokens").asLong();
                usage[1] = u.path("completion_tokens").asLong();
                usage[2] = u.path("prompt_tokens_details").path("cached_tokens").asLong();
            }
            if (ev.has("error")) {
                throw new LlmException(ev.path("error").path("message").asText("The stream reported an error"));
            }
            for (JsonNode choice : ev.path("choices")) {
                JsonNode d = choice.path("delta");
                if (d.path("content").isTextual()) {
                    text.append(d.get("content").asText());
                    aTextDelta.accept(d.get("content").asText());
                }
                for (JsonNode tc : d.path("tool_calls")) {
                    // Only the first fragment for an index supplies the id and name, which
                    // computeIfAbsent keeps. Example: {index 0, id "a", name "f", arguments
                    // "{\"x\""} followed by {index 0, arguments ":1}"} gives {"x":1}.
                    PendingCall p = calls.computeIfAbsent(tc.path("index").asInt(),
                            i -> new PendingCall(tc.path("id").asText(), tc.path("function").path("name").asText(), new StringBuilder()));
                    // A fragment without arguments appends "" rather than "null".
                    p.json().append(tc.path("function").path("arguments").asText(""));
                }
            }
        }, aCancel);
        // cached prompt tokens are part of prompt_tokens; they are reported apart as cache reads
        return new Response(text.toString(), toCalls(calls), new Usage(usage[0] - usage[2], usage[1], 0, usage[2]));
    }
}
