package net.ralsania.ai.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Base of the adapters that talk to a model over HTTP with a streamed (server-sent events) answer.
 */
public abstract class HttpLlmAdapter implements LlmAdapter, AutoCloseable {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One client per adapter, reused by every request and closed by close(). The 30 s limit covers
     * only connecting; post() sets the 2-minute limit per request.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    protected final String apiKey;
    protected final String model;
    protected final int maxTokens;
    protected final String url;

    /** A blank model or endpoint takes its default, a maximum not above 0 takes 8192 tokens. */
    protected HttpLlmAdapter(String aApiKey, @Nullable String aModel, String aDefaultModel, int aMaxTokens,
            @Nullable String aEndpoint, String aDefaultEndpoint, String aPath) {
        this.apiKey = aApiKey;
        this.model = aModel == null || aModel.isBlank() ? aDefaultModel : aModel;
        this.maxTokens = aMaxTokens > 0 ? aMaxTokens : 8192;
        this.url = url(aEndpoint, aDefaultEndpoint, aPath);
    }

    /** Takes one event of a stream. */
    protected interface EventHandler {
        void accept(JsonNode aEvent) throws LlmException;
    }

    /** A tool call whose JSON arguments arrive in pieces. */
    public record PendingCall(String id, String name, StringBuilder json) {

        public ToolCall toCall() throws LlmException {
            try {
                // A call whose arguments never streamed in reads as an empty object instead of
                // failing to parse.
                return new ToolCall(id, name, MAPPER.readTree(json.isEmpty() ? "{}" : json.toString()));
            } catch (JsonProcessingException ex) {
                throw new LlmException("The model sent unreadable arguments for " + name + ": " + json, ex);
            }
        }
    }

    /** The finished tool calls, in the order of their keys. */
    protected static List<ToolCall> toCalls(Map<Integer, PendingCall> aCalls) throws LlmException {
        List<ToolCall> calls = new ArrayList<>();
        // The calls come out in the map's iteration order; the subclasses pass a TreeMap keyed by
        // stream index, so calls keep their stream order.
        for (PendingCall p : aCalls.values()) {
            calls.add(p.toCall());
        }
        return calls;
    }

    /**
     * The URL of an API path below a base URL: a base that already ends in the path is used as it is,
     * and a base ending in {@code /v1} is not given a second one.
     */
    public static String url(@Nullable String aBase, String aDefaultBase, String aPath) {
        String base = aBase == null || aBase.isBlank() ? aDefaultBase : aBase.strip();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A base that is already the full endpoint URL is kept unchanged.
        if (base.endsWith(aPath)) {
            return base;
        }
        return base.endsWith("/v1") && aPath.startsWith("/v1/") ? base + aPath.substring(3) : base + aPath;
    }

    protected static HttpRequest.Builder post(String aUrl, JsonNode aBody) {
        return HttpRequest.newBuilder(URI.create(aUrl))
                .timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(aBody.toString()));
    }

    /** Sends the request and hands every {@code data:} event to the handler until the stream ends or is cancelled. */
    protected void stream(HttpRequest aRequest, EventHandler aHandler, AtomicBoolean aCancel) throws LlmException {
        HttpResponse<Stream<String>> resp;
        try {
            resp = client.send(aRequest, HttpResponse.BodyHandlers.ofLines());
        } catch (IOException ex) {
            throw new LlmException("Request to " + aRequest.uri() + " failed: " + ex, ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new LlmException("Request to " + aRequest.uri() + " interrupted", ex);
        }
        try (Stream<String> lines = resp.body()) {
            // On a non-2xx status the whole body becomes the error message, and no event is
            // parsed.
            if (resp.statusCode() / 100 != 2) {
                throw LlmException.http(resp.statusCode(), lines.collect(Collectors.joining("\n")));
            }
            Iterator<String> it = lines.iterator();
            // Cancel is checked only between lines, so a blocked read waits for the next line.
            // Leaving the try closes the stream either way.
            while (!aCancel.get() && it.hasNext()) {
                String line = it.next();
                if (!line.startsWith("data:")) {
                    continue;
                }
                // "data:" is 5 characters long; strip() drops the optional space after the colon.
                String data = line.substring(5).strip();
                // "[DONE]" is not JSON, so it has to be caught before readTree.
                if (data.equals("[DONE]")) {
                    break;
                }
                // A parse failure is a JsonProcessingException, which the IOException catch below
                // handles. An LlmException thrown by the handler passes through unchanged.
                aHandler.accept(MAPPER.readTree(data));
            }
        } catch (IOException | UncheckedIOException ex) {
            throw new LlmException("Reading the answer of " + aRequest.uri() + " failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
