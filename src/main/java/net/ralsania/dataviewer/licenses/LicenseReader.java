package net.ralsania.dataviewer.licenses;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the licences of the bundled libraries from the {@value #RESOURCE} resource, a JSON array of
 * {@link LicenseInfo} objects.
 */
public final class LicenseReader {

    static final String RESOURCE = "licenses.json";

    private LicenseReader() {
    }

    public static List<LicenseInfo> readLicenses() throws IOException {
        // No leading slash, so the name resolves in this class's package.
        try (InputStream in = LicenseReader.class.getResourceAsStream(RESOURCE)) {
            // Absence becomes an IOException instead of a null stream reaching Jackson.
            if (in == null) {
                throw new IOException("Resource " + RESOURCE + " not found");
            }
            return new ObjectMapper().readValue(in, new TypeReference<List<LicenseInfo>>() {});
        }
    }
}
