/*
 * Checks that SSLHelper.trustAllCertificates replaces the socket factory on the one
 * HttpsURLConnection it receives, while the JVM-wide default factory and hostname verifier stay
 * the same objects.
 */
package net.ralsania.dataviewer.ssl;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URI;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class SSLHelperTest {

    @Test
    void trustsAllCertificatesOnlyForTheGivenConnection() throws Exception {
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // openConnection only builds the connection object; nothing here connects, so no server is
        // needed.
        HttpsURLConnection c = (HttpsURLConnection) URI.create("https://localhost/").toURL().openConnection();
        try {
            SSLHelper.trustAllCertificates(c);
            assertNotSame(factory, c.getSSLSocketFactory());
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Restoring both defaults in finally keeps a changed default from leaking into later
            // tests in the same JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }
}
