/*
 * Fetches the ids of the models a provider lists and returns them as strings. Each public method
 * reduces a given URL to its base with base() and rebuilds the models URL with HttpLlmAdapter.url.
 * It then hands that URL and its header name/value pairs to list, which makes one GET with its own
 * short-lived client and reads every data[].id. The Claude list keeps the service's order, the
 * OpenAI list is sorted, and the speech list is sorted and filtered.
 */
package net.ralsania.ai.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.ai.adapter.claude.ClaudeAdapter;
import net.ralsania.ai.adapter.openai.OpenAiAdapter;
import net.ralsania.ai.adapter.stt.WhisperAdapter;

import org.jspecify.annotations.Nullable;

/**
 * Lists the models a provider offers ({@code GET /v1/models}).
 */
public final class ModelCatalog {

    private ModelCatalog() {
    }

    /** @param aBaseUrl base URL of the API, the Anthropic default when blank */
    public static List<String> listClaudeModels(String aApiKey, @Nullable String aBaseUrl) throws LlmException {
        return list(HttpLlmAdapter.url(base(aBaseUrl), ClaudeAdapter.DEFAULT_ENDPOINT, "/v1/models") + "?limit=1000",
                "x-api-key", aApiKey, "anthropic-version", "2023-06-01");
    }

    /** @param aBaseUrl base URL of the API, the OpenAI default when blank */
    public static List<String> listOpenAiModels(String aApiKey, @Nullable String aBaseUrl) throws LlmException {
        return list(HttpLlmAdapter.url(base(aBaseUrl), OpenAiAdapter.DEFAULT_ENDPOINT, "/v1/models"),
                "Authorization", "Bearer " + aApiKey).stream().sorted().toList();
    }

    /** The speech-to-text models among the models of an OpenAI-compatible service. */
    public static List<String> listWhisperModels(String aApiKey, @Nullable String aBaseUrl) throws LlmException {
        // The match ignores case and allows the words anywhere in the id, since matches() must
        // cover the whole string.
        return list(HttpLlmAdapter.url(base(aBaseUrl), WhisperAdapter.DEFAULT_ENDPOINT, "/v1/models"),
                "Authorization", "Bearer " + aApiKey).stream()
                .filter(m -> m.toLowerCase(Locale.ROOT).matches(".*(whisper|transcribe).*")).sorted().toList();
    }

    /** The base of an endpoint URL such as {@code …/v1/chat/completions}: the URL before its last {@code /v1/}. */
    private static @Nullable String base(@Nullable String aUrl) {
        int v1 = aUrl == null ? -1 : aUrl.lastIndexOf("/v1/");
        return v1 < 0 ? aUrl : aUrl.substring(0, v1);
    }

    private static List<String> list(String aUrl, String... aHeaders) throws LlmException {
        // The client exists only for this one call and is closed by the try block.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()) {
            // The varargs are alternating header names and values, which
            // HttpRequest.Builder.headers requires to come in pairs.
            HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(aUrl)).headers(aHeaders)
                    .timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                throw LlmException.http(resp.statusCode(), resp.body());
            }
            List<String> ids = new ArrayList<>();
            // A body without a data array yields an empty list, and an entry without an id adds
            // "".
            for (JsonNode m : new ObjectMapper().readTree(resp.body()).path("data")) {
                ids.add(m.path("id").asText());
            }
            return ids;
        } catch (IOException ex) {
            throw new LlmException("Listing the models at " + aUrl + " failed: " + ex, ex);
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new LlmException("Listing the models at " + aUrl + " was interrupted", ex);
        }
    }
}
