package net.ralsania.ai.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serial;

/**
 * A failed request to a model or speech service.
 */
public class LlmException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    public LlmException(String aMessage) {
        super(aMessage);
    }

    public LlmException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    /** An HTTP error answer; the service's own {@code error.message} is used where the body has one. */
    public static LlmException http(int aStatus, String aBody) {
        String msg = aBody;
        try {
            // "error" may be a plain string or an object holding a "message".
            JsonNode err = new ObjectMapper().readTree(aBody).path("error");
            // If the body has no error message, asText(aBody) falls back to the whole body.
            msg = err.isTextual() ? err.asText() : err.path("message").asText(aBody);
        } catch (Exception ex) {
            // not JSON: the body itself is the message
        }
        return new LlmException("HTTP " + aStatus + ": " + msg);
    }
}
