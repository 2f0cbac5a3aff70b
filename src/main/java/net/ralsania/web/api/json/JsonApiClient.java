/*
 * Builds a GET request from the base URL joined with a path, adds the default headers, sends it
 * through the given transport and parses a 2xx body into a Jackson tree. get then either checks
 * that the tree is a JSON object and presents it as a proxy of an ApiResource interface, or binds
 * it to a plain class with the object mapper. That mapper ignores unknown properties.
 */
package net.ralsania.web.api.json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;
import lombok.Singular;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.HttpTransport;

/**
 * GETs JSON from paths relative to a base URL. {@link #get(String, Class)} returns an
 * {@link ApiResource} interface as a view over the response, other types are bound by Jackson.
 */
@Builder
public class JsonApiClient {
    private final String baseUrl;
    /**
     * Singular lets the Lombok builder take headers one by one as well as all at once.
     */
    @Singular
    private final Map<String, String> defaultHeaders;
    private final HttpTransport transport;
    /**
     * Without Builder.Default the Lombok builder would leave this null when no mapper is set.
     */
    @Builder.Default
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ObjectMapper objectMapper() {
        return objectMapper;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String aPath, Class<T> aType) throws IOException {
        JsonNode json = getRawJson(aPath);
        // Only interface types extending ApiResource get the view; a concrete class, even one
        // implementing ApiResource, goes to Jackson binding.
        if (aType.isInterface() && ApiResource.class.isAssignableFrom(aType)) {
            if (!json.isObject()) {
                throw new IOException("Expected a JSON object from " + aPath + " but got " + json.getNodeType());
            }
            return (T) JsonResource.as(json, (Class<? extends ApiResource>) aType);
        }
        return objectMapper.treeToValue(json, aType);
    }

    public JsonNode getRawJson(String aPath) throws IOException {
        // Joining drops one slash when both sides have one, e.g. base "api/" and path "/x" give
        // "api/x"; otherwise the two parts are joined as they are.
        URI uri = URI.create(baseUrl.endsWith("/") && aPath.startsWith("/")
                ? baseUrl + aPath.substring(1) : baseUrl + aPath);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();
        defaultHeaders.forEach(request::header);
        HttpResponse<byte[]> response = transport.send(request.build());
        // Integer division by 100 accepts 200 through 299 only; anything else becomes an
        // IOException whose message keeps at most the first 500 characters of the body.
        if (response.statusCode() / 100 != 2) {
            String body = new String(response.body(), StandardCharsets.UTF_8);
            throw new IOException("HTTP " + response.statusCode() + " for GET " + uri + ": "
                    + (body.length() > 500 ? body.substring(0, 500) + "…" : body));
        }
        return objectMapper.readTree(response.body());
    }
}
