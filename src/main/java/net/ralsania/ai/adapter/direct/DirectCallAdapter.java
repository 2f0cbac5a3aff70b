package net.ralsania.ai.adapter.direct;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Answers without a model where it can: a user message that is exactly a JSON tool call
 * ({@code {"tool": "<name>", "arguments": {...}}}) becomes that tool call, and its result becomes the
 * answer; {@code /help} and {@code /tool <name>} answer from the registry. Anything else goes to the
 * backing model, or, without one, gets a hint.
 */
public final class DirectCallAdapter implements LlmAdapter, AutoCloseable {

    /**
     * Marks the ids of calls made here, so that their results are answered here and never reach
     * the backing model.
     */
    static final String ID_PREFIX = "direct-";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final @Nullable LlmAdapter backing;
    private final @Nullable String helpText;
    private final ToolRegistry<?> registry;
    /**
     * Numbers the call ids per adapter: "direct-1", "direct-2", ...
     */
    private final AtomicInteger ids = new AtomicInteger();

    /**
     * @param aBacking the model for everything that is no direct call, null for direct calls only
     * @param aHelpText what {@code /help} answers, null for the built-in text listing the tools
     * @param aRegistry the tools
     */
    public DirectCallAdapter(@Nullable LlmAdapter aBacking, @Nullable String aHelpText, ToolRegistry<?> aRegistry) {
        this.backing = aBacking;
        this.helpText = aHelpText;
        this.registry = aRegistry;
    }

    /**
     * @return the tool call a message spells out, or null when it is not exactly
     *         {@code {"tool": "<name>"}} with an optional {@code "arguments"} object
     */
    public static @Nullable ToolCall parseToolCall(String aText, String aId) {
        String t = aText.strip();
        // Cheap test before parsing; text such as "42" or "[1]" is never a call.
        if (!t.startsWith("{")) {
            return null;
        }
        JsonNode n;
        try {
            n = MAPPER.readTree(t);
        } catch (Exception ex) {
            return null;
        }
        JsonNode args = n.path("arguments");
        boolean argsOk = args.isMissingNode() || args.isObject();
        // Only "tool" plus an optional "arguments" object is allowed. Example: {"tool":"a","x":1}
        // has size 2 without arguments, so it is rejected.
        if (!n.path("tool").isTextual() || !argsOk || n.size() != (args.isMissingNode() ? 1 : 2)) {
            return null;
        }
        // Missing arguments become an empty object.
        return new ToolCall(aId, n.get("tool").asText(), args.isObject() ? args : MAPPER.createObjectNode());
    }

    @Override
    public Response chat(String aSystemPrompt, List<Message> aMessages, List<ToolDefinition> aTools,
            Consumer<String> aTextDelta, AtomicBoolean aCancel) throws LlmException {
        // getLast() throws on an empty list, so at least one message is required.
        Message last = aMessages.getLast();
        // The result of a direct call is shown as it is, with no model involved: an error as bold
        // text, anything else in a json code block.
        if (last.role() == Role.TOOL && last.toolCallId() != null && last.toolCallId().startsWith(ID_PREFIX)) {
            return text(last.error() ? "**Error:** " + last.text() : "```json\n" + last.text() + "\n```");
        }
        if (last.role() == Role.USER) {
            String t = last.text().strip();
            // Every line starting with "/" is treated as a command here, unknown ones included,
            // and is never passed to the backing model.
            if (t.startsWith("/")) {
                return text(command(t));
            }
            // An id is drawn before parsing, so numbers are skipped for text that is not a call.
            ToolCall call = parseToolCall(t, ID_PREFIX + ids.incrementAndGet());
            if (call != null) {
                // Empty text with one call. The caller runs the tool and sends back a TOOL message
                // with this id, which the first branch answers.
                return new Response("", List.of(call), Usage.NONE);
            }
        }
        if (backing != null) {
            return backing.chat(aSystemPrompt, aMessages, aTools, aTextDelta, aCancel);
        }
        return text("No language model is configured. Send a JSON tool call such as "
                + "`{\"tool\": \"getOpenTables\", \"arguments\": {}}`, or type /help.");
    }

    private String command(String aLine) {
        // Splits at the first run of whitespace: "/tool   x y" gives "/tool" and "x y".
        String[] parts = aLine.split("\\s+", 2);
        if (parts[0].equals("/help")) {
            if (helpText != null) {
                return helpText;
            }
            StringBuilder sb = new StringBuilder("Send a tool call as JSON: `{\"tool\": \"<name>\", \"arguments\": {...}}`. "
                    + "`/tool <name>` shows a tool's arguments.\n\nTools:\n");
            for (Tool<?> tool : registry.tools()) {
                sb.append("- `").append(tool.getDefinition().name()).append("`\n");
            }
            return sb.toString();
        }
        // "/tool" without a name, or with an unknown one, falls through to the unknown-command
        // answer.
        Tool<?> tool = parts[0].equals("/tool") && parts.length > 1 ? registry.get(parts[1].strip()) : null;
        if (tool != null) {
            ToolDefinition d = tool.getDefinition();
            return "**" + d.name() + "**: " + d.description() + "\n\n```json\n" + d.parameters().toPrettyString() + "\n```";
        }
        return "Unknown command or tool: " + aLine + ". Type /help.";
    }

    private static Response text(String aText) {
        return new Response(aText, List.of(), Usage.NONE);
    }

    @Override
    public void close() throws Exception {
        // Only the backing model holds resources; it is closed when it is AutoCloseable.
        if (backing instanceof AutoCloseable c) {
            c.close();
        }
    }
}
