package net.ralsania.ai.tool;

import java.io.Serial;

/**
 * A failed tool call; the message is reported to the model.
 */
public class ToolException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the user's error text and the input to the error policy.
     */
    public ToolException(String aMessage) {
        super(aMessage);
    }

    public ToolException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
