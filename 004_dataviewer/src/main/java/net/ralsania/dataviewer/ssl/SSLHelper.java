package net.ralsania.dataviewer.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Utility class for SSL initialization.
 */
public class SSLHelper {

  private SSLHelper() {
    throw new UnsupportedOperationException("utility class");
  }

  private static final System.Logger LOGGER = System.getLogger(SSLHelper.class.getName());

  /**
   * <p>Switches off trust validation for server certificates of the given connection.</p>
   * <i>Only this connection is affected; other SSL connections (HTTPS) keep their checks.</i>
   *
   * <p>Note: Host name verification is disabled as well.
   */
  public static void trustAllCertificates(HttpsURLConnection aConnection) {
    LOGGER.log(System.Logger.Level.WARNING, "Will disable SSL host verification!");

    try {
      // Create a trust manager that allows all certificates
      TrustManager[] trustAll = new TrustManager[] {new TrustAllTrustManager()};

      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAll, new SecureRandom());

      aConnection.setSSLSocketFactory(sc.getSocketFactory());
      // trust any host
      aConnection.setHostnameVerifier((s, session) -> true);
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException("Failed to disable SSL validation", e);
    }
  }

}
