package net.ralsania.ai.agent;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * What an {@link AgentLoop} reports while it runs a turn.
 */
public sealed interface AgentEvent {

    /** A whole answer text that was not streamed. */
    record AgentText(String text) implements AgentEvent {
    }

    /** A piece of a streamed answer. */
    record AgentTextChunk(String delta) implements AgentEvent {
    }

    /** The end of a streamed answer, with all of its text. */
    record AgentTextComplete(String fullText) implements AgentEvent {
    }

    /**
     * Sent before any confirmation is asked; toolCallId pairs it with the ToolCallCompleted for
     * the same call. Calls that are cancelled or over the limit get neither event.
     */
    record ToolCallStarted(String toolCallId, String toolName, String humanReadable) implements AgentEvent {
    }

    /**
     * success is false for a declined, unknown or failing tool; resultSummary then holds
     * "Declined" or the error text.
     */
    record ToolCallCompleted(String toolCallId, String toolName, boolean success, String resultSummary)
            implements AgentEvent {
    }

    /** A tool call waits for the user: complete {@code response} with true to run it, false to refuse it. */
    record ConfirmationRequired(String toolName, String humanReadable, CompletableFuture<Boolean> response)
            implements AgentEvent {
    }

    /** Tokens of one model request. */
    record UsageUpdate(long inputTokens, long outputTokens, long cacheCreationTokens, long cacheReadTokens)
            implements AgentEvent {
    }

    /** The agent was rebuilt from new settings; the conversation starts afresh. */
    record Reconfigured() implements AgentEvent {
    }

    /** The turn ended. */
    record Completed() implements AgentEvent {
    }

    /** The turn ended with an error. */
    record Error(@Nullable String message, @Nullable Throwable cause) implements AgentEvent {
    }
}
