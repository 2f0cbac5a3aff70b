package net.ralsania.dataviewer.ssl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.jspecify.annotations.Nullable;

/**
 * X509TrustManager that validates certificates against the JVM's default trust manager, falling
 * back to the user's trust store, and finally to an interactive Swing dialog asking the user
 * whether to trust the certificate. If the user accepts, the certificate is persisted.
 */
public class InteractiveTrustManager implements X509TrustManager {

  private static final System.Logger LOGGER = System.getLogger(InteractiveTrustManager.class.getName());

  private static final String SHA_256 = "SHA-256";

  /**
   * System default zone, so the dialog shows local times.
   */
  private static final DateTimeFormatter VALIDITY_DETAILS_FMT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.systemDefault());

  private static final DateTimeFormatter VALIDITY_DAY_FMT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

  private final X509TrustManager defaultTrustManager;
  private final CertificateTrustStore trustStore;
  /**
   * Weak so that holding this trust manager does not keep the parent window reachable. Once
   * collected, the dialog has no parent.
   */
  private @Nullable WeakReference<Component> parentRef;

  public InteractiveTrustManager(final CertificateTrustStore trustStore)
      throws NoSuchAlgorithmException, KeyStoreException {
    this.trustStore = trustStore;
    // Build a TrustManagerFactory to get the JVM default trust manager
    final TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the JVM's default trust anchors.
    tmf.init((KeyStore) null);
    // Extract the X509TrustManager from the factory
    this.defaultTrustManager = Arrays.stream(tmf.getTrustManagers())
        .filter(X509TrustManager.class::isInstance).map(tm -> (X509TrustManager) tm).findFirst()
        .orElseThrow(() -> new IllegalStateException("No default X509TrustManager found"));
  }

  /**
   * Set the parent component for the dialog, so it is displayed relative to that component.
   *
   * @param aParent the parent component, or null
   */
  public void setDialogParent(final Component aParent) {
    // Null is accepted; getDialogParent then returns null.
    this.parentRef = new WeakReference<>(aParent);
  }

  /**
   * Return the current dialog parent component, if set.
   *
   * @return the parent component, or null
   */
  public @Nullable Component getDialogParent() {
    return this.parentRef != null ? this.parentRef.get() : null;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Only the JVM's default issuers are advertised; leaves trusted through the store are not
    // listed.
    return this.defaultTrustManager.getAcceptedIssuers();
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    // Client certificates are not validated with this trust manager.
    // Delegate to default behavior.
    this.defaultTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    // Step 1: Try the default JVM trust manager first
    try {
      // A chain the JVM accepts never reaches the store or the dialog.
      this.defaultTrustManager.checkServerTrusted(chain, authType);
      return; // Certificate validated by default trust manager
    } catch (final CertificateException e) {
      LOGGER.log(System.Logger.Level.TRACE, "Not trusted by default - continue with interactive check", e);
    }

    // Step 2: Compute fingerprint of the leaf certificate
    final String fingerprint = getFingerprint(chain[0]);

    // Step 3: Check the persistent trust store
    if (this.trustStore.isTrusted(fingerprint)) {
      return; // Certificate is previously trusted by the user
    }

    // Step 4: Interactive prompt (blocks until user decides)
    final boolean accepted = this.askUserOnEDT(chain);
    if (accepted) {
      // Persist trust
      this.trustStore.addTrusted(fingerprint, buildCertificateInfo(chain[0]));
      return;
    }

    // A rejection is not persisted; the next connection asks again.
    throw new CertificateException("Certificate rejected by user: " + fingerprint);
  }

  /**
   * Ask the user to decide whether to trust the certificate. If the current thread is the EDT, the
   * dialog is shown directly. Otherwise, the call blocks until the user responds (with a
   * 5-minute timeout).
   *
   * @param chain the certificate chain
   * @return true if user trusted, false if rejected
   * @throws CertificateException if the user does not respond within the timeout
   */
  private boolean askUserOnEDT(final X509Certificate[] chain) throws CertificateException {
    // On the EDT the dialog must be shown directly. Waiting here for an invokeLater task would
    // deadlock, because that task cannot run until this call returns.
    if (SwingUtilities.isEventDispatchThread()) {
      return this.showDialog(chain);
    }

    // Must be called from an arbitrary thread - block until user responds
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    SwingUtilities.invokeLater(() -> {
      try {
        future.complete(this.showDialog(chain));
      } catch (final Exception e) {
        future.completeExceptionally(e);
      }
    });

    try {
      // After a timeout the dialog stays open, and its later answer is discarded.
      return future.get(5, TimeUnit.MINUTES);
    } catch (final TimeoutException e) {
      throw new CertificateException("User did not respond in time");
    } catch (final InterruptedException ie) {
      // Restore the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      throw new CertificateException("Interrupted while waiting for user decision", ie);
    } catch (final Exception e) {
      // An ExecutionException here wraps a failure thrown by showDialog.
      throw new CertificateException("Failed to get user decision", e);
    }
  }

  /** Must be called on the EDT. */
  private boolean showDialog(final X509Certificate[] chain) {
    final JPanel panel = createCertificatePanel(chain);
    // Button index 0 ("Trust Certificate") maps to YES_OPTION, and "Reject" is the default, so
    // Enter rejects. Closing the dialog gives CLOSED_OPTION and counts as a rejection. Swapping
    // the labels reverses the meaning.
    final int result = JOptionPane.showOptionDialog(this.getDialogParent(), panel,
        "Untrusted Certificate", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
        // Custom button labels
        new String[] {"Trust Certificate", "Reject"}, "Reject");
    return result == JOptionPane.YES_OPTION;
  }

  // =========================================================================
  // UI construction
  // =========================================================================

  /**
   * Create a JPanel showing the certificate chain details.
   *
   * @param chain the certificate chain
   * @return a configured JPanel
   */
  public static JPanel createCertificatePanel(final X509Certificate[] chain) {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.setPreferredSize(new Dimension(600, 450));

    // Warning header
    final JLabel warningLabel = new JLabel(
            "<html><b>\u26A0 The server presented a certificate that could not be verified.</b><br>"
            + "Please review the certificate details below.</html>");
    warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    panel.add(warningLabel, BorderLayout.NORTH);

    // HTML content in a JTextPane styled via CSS
    final JTextPane textPane = new JTextPane();
    textPane.setEditable(false);
    textPane.setContentType("text/html");

    final HTMLEditorKit kit = new HTMLEditorKit();
    final StyleSheet styleSheet = kit.getStyleSheet();
    styleSheet.addRule(
        "body { font-family: 'Segoe UI', Arial, sans-serif; font-size: 11px; margin: 8px; }");
    styleSheet.addRule(
        "h2 { color: #2c3e50; border-bottom: 2px solid #3498db; padding-bottom: 4px; margin-top: 12px; }");
    styleSheet.addRule("table { width: 100%; border-collapse: collapse; margin: 6px 0; }");
    styleSheet.addRule("td { padding: 4px 8px; vertical-align: top; }");
    styleSheet.addRule(
        "td.label { font-weight: bold; color: #555; width: 140px; white-space: nowrap; }");
    styleSheet.addRule("td.value { color: #222; word-break: break-all; }");
    styleSheet.addRule(
        ".fingerprint { font-family: 'Consolas', 'Courier New', monospace; font-size: 10px; background: #f4f4f4; padding: 4px 6px; border: 1px solid #ddd; }");
    styleSheet.addRule(
        ".warning { background: #fff3cd; border: 1px solid #ffc107; padding: 8px; margin: 8px 0; border-radius: 4px; }");
    styleSheet.addRule(
        ".chain-entry { background: #f8f9fa; border: 1px solid #dee2e6; padding: 6px 8px; margin: 4px 0; }");
    textPane.setEditorKit(kit);

    final StringBuilder html = new StringBuilder();
    html.append("<html><body>");
    // Only the leaf is detailed; an empty chain throws here.
    final X509Certificate cert = chain[0];
    // Validity warnings
    html.append(buildValidityWarnings(cert));
    // Subject
    html.append("<h2>Subject</h2>");
    html.append(buildDnTable(cert.getSubjectX500Principal().getName()));
    // Issuer
    html.append("<h2>Issuer</h2>");
    html.append(buildDnTable(cert.getIssuerX500Principal().getName()));
    // Validity
    html.append("<h2>Validity</h2>");
    html.append("<table>");
    html.append(row("Not Before", VALIDITY_DETAILS_FMT.format(cert.getNotBefore().toInstant())));
    html.append(row("Not After", VALIDITY_DETAILS_FMT.format(cert.getNotAfter().toInstant())));
    // Upper-case hex, matching the serialNumber stored by buildCertificateInfo.
    html.append(row("Serial Number", cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT)));
    html.append(row("Version", "V" + cert.getVersion()));
    html.append(row("Signature Algorithm", cert.getSigAlgName()));
    html.append("</table>");
    // Fingerprints
    html.append("<h2>Fingerprints</h2>");
    html.append("<table>");
    html.append(row("SHA-256", formatFingerprint(computeDigest(cert, SHA_256))));
    html.append(row("SHA-1", formatFingerprint(computeDigest(cert, "SHA-1"))));
    html.append("</table>");
    // SANs
    try {
      final Collection<List<?>> sans = cert.getSubjectAlternativeNames();
      if (sans != null && !sans.isEmpty()) {
        html.append("<h2>Subject Alternative Names</h2>");
        html.append("<table>");
        for (final List<?> san : sans) {
          // Each entry is [Integer type, value]. Types other than the string-valued ones may hold
          // byte arrays, which String.valueOf renders as an array descriptor.
          final int type = (Integer) san.get(0);
          // 0 = otherName, 1 = rfc822Name (email), 2 = dNSName,
          // 3-7 = other types (x400Address, directoryName, ediPartyName,
          // uniformResourceIdentifier, iPAddress)
          final String label =
              switch (type) {
                case 1 -> "Email";
                case 2 -> "DNS";
                case 7 -> "IP";
                default -> "Type " + type;
              };
          html.append(row(label, String.valueOf(san.get(1))));
        }
        html.append("</table>");
      }
    } catch (final Exception e) {
      // SAN extension is best-effort; omit it if parsing fails
      LOGGER.log(System.Logger.Level.TRACE, "SAN extension is best-effort; omit it if parsing fails", e);
    }
    // Chain
    if (chain.length > 1) {
      html.append("<h2>Certificate Chain</h2>");
      // Level 0 is the leaf. The issuer line appears only when its CN differs from the subject CN.
      for (int i = 0; i < chain.length; i++) {
        final String cn = extractCN(chain[i].getSubjectX500Principal().getName());
        final String issuerCn = extractCN(chain[i].getIssuerX500Principal().getName());
        html.append("<div class='chain-entry'>");
        html.append("<b>").append(i == 0 ? "\uD83D\uDD12 " : "\uD83D\uDD17 ").append("Level ")
            .append(i).append(":</b> ");
        html.append(escapeHtml(cn));
        if (!Objects.equals(cn, issuerCn)) {
          html.append("<br><small>Issued by: ").append(escapeHtml(issuerCn)).append("</small>");
        }
        html.append("</div>");
      }
    }
    html.append("</body></html>");

    textPane.setText(html.toString());
    textPane.setCaretPosition(0);

    final JScrollPane scrollPane = new JScrollPane(textPane);
    scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    panel.add(scrollPane, BorderLayout.CENTER);

    return panel;
  }

  // =========================================================================
  // HTML helpers
  // =========================================================================

  private static String buildValidityWarnings(final X509Certificate cert) {
    final StringBuilder sb = new StringBuilder();
    final var now = Instant.now();
    // Both checks use the clock at the moment the panel is built.
    if (now.isAfter(cert.getNotAfter().toInstant())) {
      sb.append(
          "<div class='warning'>\u26A0 <b>Certificate has expired</b> on ")
          .append(VALIDITY_DAY_FMT.format(cert.getNotAfter().toInstant())).append(
              "</div>");
    }
    if (now.isBefore(cert.getNotBefore().toInstant())) {
      sb.append(
          "<div class='warning'>\u26A0 <b>Certificate is not yet valid</b> until ")
          .append(VALIDITY_DAY_FMT.format(cert.getNotBefore().toInstant())).append(
              "</div>");
    }
    // Compares names only; the signature is not verified.
    if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
      sb.append("<div class='warning'>\u26A0 <b>Self-signed certificate</b></div>");
    }
    return sb.toString();
  }

  private static String buildDnTable(final String dn) {
    final StringBuilder sb = new StringBuilder("<table>");
    // Only these six attributes are shown; any others in the DN are dropped.
    final String[] order = {"CN", "O", "OU", "L", "ST", "C"};
    final Map<String, String> labels = new LinkedHashMap<>();
    labels.put("CN", "Common Name");
    labels.put("O", "Organization");
    labels.put("OU", "Organizational Unit");
    labels.put("L", "Locality");
    labels.put("ST", "State");
    labels.put("C", "Country");
    final Map<String, String> parsed = parseDN(dn);
    for (final String key : order) {
      final String value = parsed.get(key);
      if (value != null) {
        sb.append(row(labels.get(key), value));
      }
    }
    sb.append("</table>");
    return sb.toString();
  }

  private static Map<String, String> parseDN(final String dn) {
    final Map<String, String> result = new LinkedHashMap<>();
    if (dn == null) {
      return result;
    }
    try {
      final LdapName ldapName = new LdapName(dn);
      for (final Rdn rdn : ldapName.getRdns()) {
        // getRdns lists RDNs right to left, so for a repeated type the leftmost value in the
        // string is the one kept.
        result.put(rdn.getType().toUpperCase(Locale.ROOT), String.valueOf(rdn.getValue()));
      }
    } catch (final Exception e) {
      // A DN that cannot be parsed is shown whole as the common name.
      result.put("CN", dn);
    }
    return result;
  }

  private static String extractCN(final String dn) {
    final Map<String, String> parsed = parseDN(dn);
    // Falls back to the whole DN when there is no CN.
    return parsed.getOrDefault("CN", dn);
  }

  private static String row(final String label, final String value) {
    return "<tr><td class='label'>" + escapeHtml(label) + "</td><td class='value'>"
        + escapeHtml(value) + "</td></tr>";
  }

  private static String escapeHtml(final String s) {
    if (s == null) {
      return "";
    }
    // Quotes are left as they are; values are only placed in element text.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String formatFingerprint(final @Nullable String hex) {
    if (hex == null) {
      return "N/A";
    }
    return "<span class='fingerprint'>" + escapeHtml(hex) + "</span>";
  }

  // =========================================================================
  // Fingerprinting
  // =========================================================================

  private static @Nullable String computeDigest(final X509Certificate cert, final String algorithm) {
    try {
      final MessageDigest md = MessageDigest.getInstance(algorithm);
      // Two upper-case hex digits per byte, colon-separated: bytes 0x0A, 0xFF give "0A:FF"; 32
      // SHA-256 bytes give 95 characters.
      final byte[] digest = md.digest(cert.getEncoded());
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
        if (i > 0) {
          sb.append(':');
        }
        sb.append(String.format("%02X", digest[i]));
      }
      return sb.toString();
    } catch (final Exception e) {
      // Any failure becomes null, which formatFingerprint shows as "N/A".
      return null;
    }
  }

  // =========================================================================
  // Utilities for persisting
  // =========================================================================

  static String getFingerprint(final X509Certificate cert) {
    final String fp = computeDigest(cert, SHA_256);
    if (fp == null) {
      // SHA-256 is a required algorithm on every Java platform, so this is reached only when
      // encoding fails.
      throw new IllegalStateException("Failed to compute certificate fingerprint");
    }
    return fp;
  }

  /**
   * There are no "certificate" or "hosts" keys here, so such entries have a null certificate and
   * apply to every server.
   */
  static Map<String, String> buildCertificateInfo(final X509Certificate cert) {
    final Map<String, String> info = new LinkedHashMap<>();
    info.put("subject", cert.getSubjectX500Principal().getName());
    info.put("issuer", cert.getIssuerX500Principal().getName());
    info.put("notBefore", cert.getNotBefore().toInstant().toString());
    info.put("notAfter", cert.getNotAfter().toInstant().toString());
    info.put(
            "serialNumber", cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT)
    );
    info.put("signatureAlgorithm", cert.getSigAlgName());
    info.put("trustedAt", Instant.now().toString());
    return info;
  }

  /**
   * Create an SSLContext configured with this trust manager.
   *
   * @return SSLContext with interactive trust management
   * @throws NoSuchAlgorithmException if TLS is not supported
   * @throws KeyManagementException if initialization fails
   */
  public SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
    final SSLContext ctx = SSLContext.getInstance("TLS");
    // No key managers, so no client certificate is offered. Only contexts built here use this
    // manager.
    ctx.init(null, new TrustManager[] {this}, new SecureRandom());
    return ctx;
  }

  /**
   * Open an InputStream for a URL using our trust manager for HTTPS connections.
   *
   * @param url the URL to open
   * @return an InputStream for the request
   * @throws IOException if the connection fails
   * @throws NoSuchAlgorithmException if TLS is not supported
   * @throws KeyManagementException if initialization fails
   */
  public InputStream openStream(final URL url)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    if ("https".equalsIgnoreCase(url.getProtocol())) {
      // Only this connection gets the socket factory; host name checks still use the connection's
      // default verifier.
      final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(this.createSSLContext().getSocketFactory());
      return conn.getInputStream();
    }
    // Non-HTTPS URLs are opened unchanged.
    return url.openStream();
  }

}
