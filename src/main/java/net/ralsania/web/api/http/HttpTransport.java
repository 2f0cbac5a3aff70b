package net.ralsania.web.api.http;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Sends HTTP requests; one transport is shared by the clients built on it and closed by its owner.
 */
public interface HttpTransport extends AutoCloseable {
    /**
     * Returns any status code; callers decide what a non-2xx response means.
     */
    HttpResponse<byte[]> send(HttpRequest aRequest) throws IOException;

    @Override
    void close();
}
