/*
 * Turns a conversation into one streamed Anthropic Messages request and assembles the answer from
 * the events. chat first writes the system prompt, tools and messages into a JSON body, then posts
 * it with the key and version headers. The handler given to stream collects text pieces, tool-call
 * argument fragments keyed by content-block index, and token counts in local state, and that state
 * becomes the Response once stream returns.
 */
package net.ralsania.ai.adapter.claude;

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
 * Anthropic Messages API ({@code POST /v1/messages}, streamed). The system prompt and the tools are
 * marked for prompt caching.
 */
public final class ClaudeAdapter extends HttpLlmAdapter {

    public static final String DEFAULT_ENDPOINT = "https://api.anthropic.com";
    public static final String DEFAULT_MODEL = "claude-sonnet-4-6";
    static final String API_VERSION = "2023-06-01";

    /** @param endpoint base URL of the API, {@link #DEFAULT_ENDPOINT} when null */
    @lombok.Builder(builderClassName = "Builder")
    private ClaudeAdapter(String apiKey, @Nullable String model, int maxTokens, @Nullable String endpoint) {
        // The endpoint goes through url() with this path, so a base that already ends in
        // /v1/messages is used as it is.
        super(apiKey, model, DEFAULT_MODEL, maxTokens, endpoint, DEFAULT_ENDPOINT, "/v1/messages");
    }

    @Override
    public Response chat(String aSystemPrompt, List<Message> aMessages, List<ToolDefinition> aTools,
            Consumer<String> aTextDelta, AtomicBoolean aCancel) throws LlmException {
        ObjectNode body = MAPPER.createObjectNode().put("model", model).put("max_tokens", maxTokens).put("stream", true);
        if (!aSystemPrompt.isBlank()) {
            body.putArray("system").addObject().put("type", "text").put("text", aSystemPrompt)
                    .putObject("cache_control").put("type", "ephemeral");
        }
        // The array is created first and removed again when empty, so no empty tools list is sent;
        // otherwise the cache marker goes on the last tool so the caching breakpoint covers the
        // whole tool list.
        ArrayNode tools = body.putArray("tools");
        for (ToolDefinition d : aTools) {
            tools.addObject().put("name", d.name()).put("description", d.description()).set("input_schema", d.parameters());
        }
        if (tools.isEmpty()) {
            body.remove("tools");
        } else {
            ((ObjectNode) tools.get(tools.size() - 1)).putObject("cache_control").put("type", "ephemeral");
        }
        ArrayNode msgs = body.putArray("messages");
        // Points at the content array of the current run of tool results, and any other message
        // resets it. For example, assistant(2 calls), tool a, tool b produces one user message
        // holding both tool_result blocks.
        ArrayNode results = null;
        for (Message m : aMessages) {
            // the results of one assistant turn's tool calls go together into one user message
            if (m.role() == Role.TOOL) {
                if (results == null) {
                    results = msgs.addObject().put("role", "user").putArray("content");
                }
                results.addObject().put("type", "tool_result").put("tool_use_id", m.toolCallId())
                        .put("content", m.text()).put("is_error", m.error());
                continue;
            }
            results = null;
            if (m.role() == Role.USER) {
                msgs.addObject().put("role", "user").put("content", m.text());
                continue;
            }
            ArrayNode content = msgs.addObject().put("role", "assistant").putArray("content");
            // Empty assistant text is left out so no empty text block is sent next to the tool_use
            // blocks.
            if (!m.text().isEmpty()) {
                content.addObject().put("type", "text").put("text", m.text());
            }
            for (ToolCall c : m.toolCalls()) {
                content.addObject().put("type", "tool_use").put("id", c.id()).put("name", c.name()).set("input", c.arguments());
            }
        }

        StringBuilder text = new StringBuilder();
        // Keyed by content-block index; the TreeMap lets toCalls return the calls in block order.
        Map<Integer, PendingCall> calls = new TreeMap<>();
        // The slots are input, output, cache creation and cache read, in the order of the Usage
        // constructor and of the keys in readUsage.
        long[] usage = new long[4];
        stream(post(url, body).header("x-api-key", apiKey).header("anthropic-version", API_VERSION).build(), ev -> {
            switch (ev.path("type").asText()) {
                case "message_start" -> readUsage(ev.path("message").path("usage"), usage);
                // readUsage overwrites only the numeric fields present, so a delta carrying only
                // output_tokens keeps the input counts from message_start.
                case "message_delta" -> readUsage(ev.path("usage"), usage);
                case "content_block_start" -> {
                    JsonNode b = ev.path("content_block");
                    if ("tool_use".equals(b.path("type").asText())) {
                        calls.put(ev.path("index").asInt(), new PendingCall(b.path("id").asText(), b.path("name").asText(), new StringBuilder()));
                    }
                }
                case "content_block_delta" -> {
                    JsonNode d = ev.path("delta");
                    if (d.has("text")) {
                        text.append(d.get("text").asText());
                        aTextDelta.accept(d.get("text").asText());
                    } else if (d.has("partial_json") && calls.containsKey(ev.path("index").asInt())) {
                        calls.get(ev.path("index").asInt()).json().append(d.get("partial_json").asText());
                    }
                }
                // Thrown from inside the handler, this leaves stream and chat with the service's
                // message.
                case "error" -> throw new LlmException(ev.path("error").path("message").asText("The stream reported an error"));
                default -> {
                    // ping, content_block_stop, message_stop
                }
            }
        }, aCancel);
        // When cancelled, this holds whatever had streamed so far; cut-off arguments can make
        // toCall throw.
        return new Response(text.toString(), toCalls(calls), new Usage(usage[0], usage[1], usage[2], usage[3]));
    }

    private static void readUsage(JsonNode aUsage, long[] aInto) {
        String[] keys = {"input_tokens", "output_tokens", "cache_creation_input_tokens", "cache_read_input_tokens"};
        for (int i = 0; i < keys.length; i++) {
            if (aUsage.path(keys[i]).isNumber()) {
                aInto[i] = aUsage.get(keys[i]).asLong();
            }
        }
    }
}
