/*
 * Builds one JSON API client per library on first use, aimed at the scheme and authority of the
 * library URI, and closes its HTTP transport on close. Both methods are synchronized on the
 * instance, so only one client is built until close clears both fields; the next getApiClient call
 * then builds a fresh client and transport.
 */
package net.ralsania.datatable.provider.osb;

import java.io.IOException;
import java.net.URI;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

import org.jspecify.annotations.Nullable;

public class OsbLibrary extends AbstractDataTableLibrary {
    /**
     * Both fields stay null until the first getApiClient call and are cleared together by close.
     */
    private @Nullable JsonApiClient apiClient;
    private @Nullable JdkHttpTransport transport;

    public OsbLibrary(String aName, String aLabel, URI aUri) {
        super(aName, aLabel, aUri);
    }

    /**
     * Returns the lazily created {@link JsonApiClient} scoped to this library's
     * base URL (scheme and authority of the library URI).
     */
    public synchronized JsonApiClient getApiClient() {
        if (apiClient == null) {
            URI uri = getUri();
            String baseUrl = uri.getScheme() + "://" + uri.getAuthority();
            transport = new JdkHttpTransport();
            apiClient = JsonApiClient.builder()
                    .transport(transport)
                    .baseUrl(baseUrl)
                    .defaultHeader("Accept", "application/json")
                    .build();
        }
        return apiClient;
    }

    @Override
    public String getType() {
        return "OSB";
    }

    @Override
    public FileInfo getFileInfo() {
        return OsbLibrarySupplier.FI_OSB;
    }

    @Override
    public synchronized void close() throws IOException {
        // Calling close twice, or before any client exists, does nothing because transport is
        // still null.
        if (transport != null) {
            transport.close();
            transport = null;
            apiClient = null;
        }
    }
}
