package net.ralsania.ai.agent;

/**
 * Shapes the text the model gets for a failed tool call; the user always sees the full detail.
 */
public interface ToolErrorPolicy {

    /** Gives the model the error detail unchanged. */
    ToolErrorPolicy VERBATIM = (aToolName, aError, aDetail) -> aDetail;

    /**
     * @param aToolName the tool that failed
     * @param aError what it threw
     * @param aDetail the error text shown to the user
     * @return the text given to the model as the tool result
     */
    String modelText(String aToolName, Throwable aError, String aDetail);
}
