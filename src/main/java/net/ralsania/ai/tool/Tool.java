package net.ralsania.ai.tool;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A function the model may call; {@code C} is the context the agent loop hands to every call.
 */
public interface Tool<C> {

    /**
     * Its name is the key used by the registry and in the model's tool calls.
     */
    ToolDefinition getDefinition();

    /**
     * @return the result text given back to the model (usually JSON)
     * @throws ToolException when the call fails; its message goes back to the model
     */
    String execute(JsonNode aArguments, C aContext) throws ToolException;
}
