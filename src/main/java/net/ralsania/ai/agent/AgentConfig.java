package net.ralsania.ai.agent;

/**
 * Settings of an {@link AgentLoop}.
 *
 * @param maxToolCalls most tool calls one user message may cause
 * @param windowSize most history messages sent with each request (a turn is never cut in two)
 * @param systemPrompt the system prompt
 * @param errorPolicy what the model is told of a failed tool call
 */
public record AgentConfig(int maxToolCalls, int windowSize, String systemPrompt, ToolErrorPolicy errorPolicy) {
}
