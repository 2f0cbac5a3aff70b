/*
 * Transcribes an audio clip by posting it as multipart/form-data through an HttpTransport and
 * returning the text field of the JSON answer. transcribe builds the whole body in memory with
 * part() and adds the closing boundary. It adds the bearer header only when a key is set, checks
 * the status, and checks cancellation only after the answer has arrived.
 */
package net.ralsania.ai.adapter.stt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.HttpLlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.web.api.http.HttpTransport;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.jspecify.annotations.Nullable;

/**
 * Speech to text through the OpenAI audio transcription API ({@code POST /v1/audio/transcriptions});
 * also serves compatible Whisper servers through the endpoint.
 */
public final class WhisperAdapter {

    public static final String DEFAULT_ENDPOINT = "https://api.openai.com";
    public static final String DEFAULT_MODEL = "whisper-1";

    private final @Nullable String apiKey;
    private final String model;
    private final String url;
    private final HttpTransport transport;

    /**
     * @param endpoint base URL of the API, {@link #DEFAULT_ENDPOINT} when null
     * @param transport sends the requests, a new {@link JdkHttpTransport} when null
     */
    @lombok.Builder(builderClassName = "Builder")
    private WhisperAdapter(@Nullable String apiKey, @Nullable String model, @Nullable String endpoint,
            @Nullable HttpTransport transport) {
        this.apiKey = apiKey;
        this.model = model == null || model.isBlank() ? DEFAULT_MODEL : model;
        this.url = HttpLlmAdapter.url(endpoint, DEFAULT_ENDPOINT, "/v1/audio/transcriptions");
        this.transport = transport != null ? transport : new JdkHttpTransport();
    }

    /**
     * @param aLanguage ISO-639-1 hint, null to let the service detect it
     * @param aCancel when set before the answer is read, the result is discarded
     * @return the transcribed text ({@code ""} when cancelled)
     */
    public String transcribe(AudioClip aClip, @Nullable String aLanguage, AtomicBoolean aCancel) throws LlmException {
        // A random boundary per request keeps it from matching bytes in the audio data.
        String boundary = "----ralsania" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, boundary, "model", null, null, model.getBytes(StandardCharsets.UTF_8));
        // Asks for JSON so that the answer has the text field read below.
        part(body, boundary, "response_format", null, null, "json".getBytes(StandardCharsets.UTF_8));
        // A blank language is not sent, which leaves detection to the service.
        if (aLanguage != null && !aLanguage.isBlank()) {
            part(body, boundary, "language", null, null, aLanguage.strip().getBytes(StandardCharsets.UTF_8));
        }
        part(body, boundary, "file", aClip.fileName(), aClip.mediaType(), aClip.data());
        // The trailing "--" marks the end of the multipart body; each part() call has already
        // added its own CRLF.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        // Without a key no Authorization header is sent, for servers that need none.
        if (apiKey != null && !apiKey.isBlank()) {
            req.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<byte[]> resp;
        try {
            resp = transport.send(req.build());
        } catch (IOException ex) {
            throw new LlmException("Transcription request to " + url + " failed: " + ex, ex);
        }
        String answer = new String(resp.body(), StandardCharsets.UTF_8);
        // The status is checked before cancellation, so an HTTP error is thrown even after a
        // cancel.
        if (resp.statusCode() / 100 != 2) {
            throw LlmException.http(resp.statusCode(), answer);
        }
        // Cancelling does not stop the upload or the wait; it only discards a successful answer.
        if (aCancel.get()) {
            return "";
        }
        try {
            // An answer without a text field gives "".
            return new ObjectMapper().readTree(answer).path("text").asText("").strip();
        } catch (IOException ex) {
            throw new LlmException("Unreadable transcription answer: " + answer, ex);
        }
    }

    private static void part(ByteArrayOutputStream aOut, String aBoundary, String aName, @Nullable String aFileName,
            @Nullable String aType, byte[] aData) {
        // Example for the field "model": "--B\r\nContent-Disposition: form-data;
        // name=\"model\"\r\n\r\n", then the data and a CRLF; the file part also gets a filename
        // and a Content-Type line.
        String head = "--" + aBoundary + "\r\nContent-Disposition: form-data; name=\"" + aName + "\""
                + (aFileName != null ? "; filename=\"" + aFileName + "\"" : "") + "\r\n"
                + (aType != null ? "Content-Type: " + aType + "\r\n" : "") + "\r\n";
        aOut.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        aOut.writeBytes(aData);
        aOut.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
