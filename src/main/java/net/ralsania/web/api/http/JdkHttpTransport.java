/*
 * Sends requests through one JDK HttpClient per transport, which has a 30-second connect timeout,
 * and buffers each response body fully into a byte array; closing the transport closes that
 * client.
 */
package net.ralsania.web.api.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * {@link HttpTransport} on the JDK's {@link HttpClient}; follows normal redirects.
 */
public class JdkHttpTransport implements HttpTransport {
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public HttpResponse<byte[]> send(HttpRequest aRequest) throws IOException {
        try {
            return client.send(aRequest, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Interruption becomes an InterruptedIOException, so callers handle only IOException,
            // and the flag is restored so the thread still sees it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Request interrupted: " + aRequest.uri());
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
