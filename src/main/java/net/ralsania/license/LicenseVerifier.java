package net.ralsania.license;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Checks a licence file's signature. This build holds no key to check a signature with, so every
 * licence is refused.
 */
public class LicenseVerifier {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @throws GeneralSecurityException always: for a file that is no licence, and for any licence,
     *     whose signature cannot be verified without a key
     */
    public void verify(byte[] aBytes) throws GeneralSecurityException {
        JsonNode json;
        try {
            // Malformed JSON becomes SignatureException, so callers handle a single exception
            // family.
            json = MAPPER.readTree(aBytes);
        } catch (IOException ex) {
            throw new SignatureException("not a licence file: " + ex.getMessage());
        }
        // A null result or any non-object node, such as an array, is rejected.
        if (json == null || !json.isObject()) {
            throw new SignatureException("not a licence file: it holds no JSON object");
        }
        // Every JSON object ends here, so no input ever returns normally.
        throw new SignatureException("the licence signature cannot be verified: this build holds no licence key");
    }
}
