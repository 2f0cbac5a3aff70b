package net.ralsania.ai.adapter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.tool.ToolDefinition;

import org.jspecify.annotations.Nullable;

/**
 * One request to a language model: the conversation and the tools go in, the answer text and the
 * tool calls the model asks for come out.
 */
public interface LlmAdapter {

    enum Role {
        USER, ASSISTANT, TOOL
    }

    record ToolCall(String id, String name, JsonNode arguments) {
    }

    /**
     * A conversation entry: user text, an assistant answer with its tool calls, or the result of one
     * tool call ({@code toolCallId}, {@code error}).
     */
    record Message(Role role, String text, List<ToolCall> toolCalls, @Nullable String toolCallId, boolean error) {

        public static Message user(String aText) {
            return new Message(Role.USER, aText, List.of(), null, false);
        }

        public static Message assistant(String aText, List<ToolCall> aToolCalls) {
            // The tool calls are copied, so later changes to the caller's list do not show in the
            // message.
            return new Message(Role.ASSISTANT, aText, List.copyOf(aToolCalls), null, false);
        }

        /**
         * The id ties this result to the ToolCall.id it answers.
         */
        public static Message toolResult(String aToolCallId, String aText, boolean aError) {
            return new Message(Role.TOOL, aText, List.of(), aToolCallId, aError);
        }
    }

    /**
     * Cache creation and cache read tokens are counted apart from inputTokens.
     */
    record Usage(long inputTokens, long outputTokens, long cacheCreationTokens, long cacheReadTokens) {

        /**
         * Used for answers produced without a model request.
         */
        public static final Usage NONE = new Usage(0, 0, 0, 0);
    }

    record Response(String text, List<ToolCall> toolCalls, Usage usage) {
    }

    /**
     * @param aSystemPrompt the system prompt
     * @param aMessages the conversation, oldest first
     * @param aTools the tools the model may call
     * @param aTextDelta receives the answer text piece by piece while it streams
     * @param aCancel stops the request when set; the answer so far is returned
     * @return the answer
     * @throws LlmException when the request fails
     */
    Response chat(String aSystemPrompt, List<Message> aMessages, List<ToolDefinition> aTools,
            Consumer<String> aTextDelta, AtomicBoolean aCancel) throws LlmException;
}
