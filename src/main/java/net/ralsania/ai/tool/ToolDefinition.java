package net.ralsania.ai.tool;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * What the model is told about a tool: name, description and the JSON schema of its arguments.
 *
 * @param requiresConfirmation whether the user has to approve each call before it runs
 */
public record ToolDefinition(String name, String description, JsonNode parameters, boolean requiresConfirmation) {
}
