package net.ralsania.dataviewer.ssl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.ralsania.dataviewer.ui.widgets.MenuButton;

import org.jspecify.annotations.Nullable;

/**
 * Renders a certificate review (chain, subject/issuer, SANs, validity, algorithm) as an HTML panel.
 */
public final class CertificateDetails {

    private static final System.Logger LOGGER = System.getLogger(CertificateDetails.class.getName());

    static final String SHA_256 = "SHA-256";
    // Shown next to SHA-256 in the fingerprint table.
    private static final String SHA_1 = "SHA-1";

    // Smallest RSA/DSA modulus not flagged as weak.
    static final int MIN_RSA_DSA_BITS = 2048;
    // Smallest EC field size not flagged as weak.
    static final int MIN_EC_BITS = 256;

    /**
     * Upper-case pairs joined by colons, e.g. "AB:01:FF".
     */
    private static final HexFormat FINGERPRINT_HEX = HexFormat.ofDelimiter(":").withUpperCase();

    // Details table: full time stamp with time zone.
    private static final DateTimeFormatter VALIDITY_DETAILS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT)
                                                                                   .withZone(ZoneId.systemDefault());

    // Validity warnings: condensed to the date – the full time stamp stays in the details table.
    private static final DateTimeFormatter VALIDITY_DAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
                                                                               .withZone(ZoneId.systemDefault());

    static final String REVIEW_LINE = "Please review the certificate details below.";
    static final String WHY_HEADING = "Why it is not trusted automatically";

    private CertificateDetails() {}

    /**
     * Colon-separated, upper-case hex SHA-256 fingerprint. Callers that may receive a broken certificate
     * catch {@link CertificateEncodingException} themselves.
     */
    public static String sha256(X509Certificate aCert) throws CertificateEncodingException {
        return digest(aCert, SHA_256);
    }

    private static String digest(X509Certificate aCert, String aAlgorithm) throws CertificateEncodingException {
        try {
            // Hashes the DER encoding, e.g. SHA-256 gives 32 bytes shown as 32 hex pairs joined by
            // ":".
            return FINGERPRINT_HEX.formatHex(MessageDigest.getInstance(aAlgorithm).digest(aCert.getEncoded()));
        } catch (NoSuchAlgorithmException nsae) { // NOSONAR every JRE guarantees SHA-256 and SHA-1
            throw new IllegalStateException(aAlgorithm + " is not available", nsae);
        }
    }

    private static String digestOrNa(X509Certificate aCert, String aAlgorithm) {
        try {
            return digest(aCert, aAlgorithm);
        } catch (CertificateEncodingException cee) {
            // Best-effort display, the review must not fail on it; the details view shows N/A instead.
            LOGGER.log(System.Logger.Level.TRACE, "The fingerprint is best-effort in the details view", cee);
            return "N/A";
        }
    }

    public static JPanel createPanel(List<X509Certificate> aChain, String aHeadline) {
        // Delegates with the default subline and no notes or problems, so the generic validity
        // warnings are shown.
        return createPanel(aChain, aHeadline, REVIEW_LINE, List.of(), List.of());
    }

    /**
     * @param aChain    the certificate chain, first is the end certificate
     * @param aHeadline the headline shown above the details
     * @param aSubline  the line below the headline; defaults to {@link #REVIEW_LINE}
     * @param aNotes    info lines shown at the top
     * @param aProblems warnings explaining why the certificate is not trusted (e.g. expired) – they
     *                  replace the generic validity warnings, which would only repeat them
     */
    public static JPanel createPanel(List<X509Certificate> aChain, String aHeadline, String aSubline, List<String> aNotes, List<String> aProblems) {
        // Rejected here because html reads the first element unconditionally.
        if (aChain.isEmpty()) {
            throw new IllegalArgumentException("no certificate");
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 450));

        // Headline and subline are escaped because the label interprets "<html>" text as markup.
        JLabel headline = new JLabel("<html><b>\u26A0 " + escapeHtml(aHeadline) + "</b><br>" + escapeHtml(aSubline) + "</html>");
        headline.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        panel.add(headline, BorderLayout.NORTH);

        JTextPane textPane = new JTextPane();
        textPane.setEditable(false);
        // MenuButton.passEnterOn is applied to the read-only pane; its effect is defined in
        // MenuButton.
        MenuButton.passEnterOn(textPane);
        textPane.setContentType("text/html");

        HTMLEditorKit kit = new HTMLEditorKit();
        StyleSheet styleSheet = kit.getStyleSheet();
        styleSheet.addRule("body { font-family: 'Segoe UI', Arial, sans-serif; font-size: 11px; margin: 8px; }");
        styleSheet.addRule("h2 { color: #2c3e50; border-bottom: 2px solid #3498db; padding-bottom: 4px; margin-top: 12px; }");
        styleSheet.addRule("table { width: 100%; border-collapse: collapse; margin: 6px 0; }");
        styleSheet.addRule("td { padding: 4px 8px; vertical-align: top; }");
        styleSheet.addRule("td.label { font-weight: bold; color: #555; width: 140px; white-space: nowrap; }");
        styleSheet.addRule("td.value { color: #222; word-break: break-all; }");
        styleSheet.addRule(".fingerprint { font-family: 'Consolas', 'Courier New', monospace; font-size: 10px; background: #f4f4f4; padding: 4px 6px; border: 1px solid #ddd; }");
        styleSheet.addRule(".warning { background: #fff3cd; border: 1px solid #ffc107; padding: 8px; margin: 8px 0; border-radius: 4px; }");
        styleSheet.addRule(".chain-entry { background: #f8f9fa; border: 1px solid #dee2e6; padding: 6px 8px; margin: 4px 0; }");

        // The kit with its rules must be installed before setText, otherwise the HTML is parsed
        // without these styles.
        textPane.setEditorKit(kit);
        textPane.setText(html(aChain, aNotes, aProblems));
        // Caret reset to the start so the scroll pane opens at the top rather than at the end of
        // the inserted text.
        textPane.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    static String html(List<X509Certificate> aChain) {
        return html(aChain, List.of());
    }

    static String html(List<X509Certificate> aChain, List<String> aNotes) {
        return html(aChain, aNotes, List.of());
    }

    static String html(List<X509Certificate> aChain, List<String> aNotes, List<String> aProblems) {
        // Only the first (end) certificate feeds the detail sections; the rest of the chain
        // appears only in the chain list. An empty chain throws here, as createPanel checks
        // beforehand.
        X509Certificate cert = aChain.get(0);
        StringBuilder html = new StringBuilder("<html><body>");

        // Notes come first
        for (String note : aNotes) {
            html.append("<div class='warning'>\u26A0 ").append(escapeHtml(note)).append("</div>");
        }

        // Problems replace the generic warnings entirely, including the self-signed and weak-key
        // checks, not just the validity ones.
        if (aProblems.isEmpty()) {
            // No explicit problems: show the generic validity warnings
            html.append(buildValidityWarnings(cert));
        } else {
            // Explicit problems replace the generic validity warnings
            html.append("<h2>").append(WHY_HEADING).append("</h2>");
            for (String problem : aProblems) {
                html.append("<div class='warning'>\u26A0 ").append(escapeHtml(problem)).append("</div>");
            }
        }

        html.append("<h2>Subject</h2>");
        html.append(buildDnTable(cert.getSubjectX500Principal().getName()));

        html.append("<h2>Issuer</h2>");
        html.append(buildDnTable(cert.getIssuerX500Principal().getName()));

        html.append("<h2>Validity</h2><table>");
        html.append(row("Not Before", VALIDITY_DETAILS_FMT.format(cert.getNotBefore().toInstant())));
        html.append(row("Not After", VALIDITY_DETAILS_FMT.format(cert.getNotAfter().toInstant())));
        // Hex serial in upper case; BigInteger.toString(16) omits leading zeros and marks negative
        // serials with "-".
        html.append(row("Serial Number", cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT)));
        html.append(row("Version", "V" + cert.getVersion()));
        html.append(row("Signature Algorithm", cert.getSigAlgName()));
        html.append("</table>");

        html.append("<h2>Fingerprints</h2><table>");
        // Fingerprints fall back to "N/A" so a certificate that cannot be encoded still renders.
        html.append(row(SHA_256, digestOrNa(cert, SHA_256), true));
        html.append(row(SHA_1, digestOrNa(cert, SHA_1), true));
        html.append("</table>");

        html.append(buildSubjectAlternativeNames(cert));

        // A single-certificate chain shows no chain section, since it would only repeat the
        // subject.
        if (aChain.size() > 1) {
            html.append("<h2>Certificate Chain</h2>");
            for (int i = 0; i < aChain.size(); i++) {
                String cn = extractCN(aChain.get(i).getSubjectX500Principal().getName());
                String issuerCn = extractCN(aChain.get(i).getIssuerX500Principal().getName());
                // Level 0 (the end certificate) gets the lock icon, every higher level the link
                // icon.
                html.append("<div class='chain-entry'><b>").append(i == 0 ? "\uD83D\uDD12 " : "\uD83D\uDD17 ").append("Level ").append(i).append(":</b> ")
                    .append(escapeHtml(cn));
                // Omit the "issued by" line when the issuer equals the subject
                if (!Objects.equals(cn, issuerCn)) {
                    html.append("<br><small>Issued by: ").append(escapeHtml(issuerCn)).append("</small>");
                }
                html.append("</div>");
            }
        }

        html.append("</body></html>");
        return html.toString();
    }

    private static String buildSubjectAlternativeNames(X509Certificate aCert) {
        StringBuilder sb = new StringBuilder();
        try {
            Collection<List<?>> sans = aCert.getSubjectAlternativeNames();
            if (sans != null && !sans.isEmpty()) {
                sb.append("<h2>Subject Alternative Names</h2><table>");
                for (List<?> san : sans) {
                    // getSubjectAlternativeNames() => [0]: type (int), [1]: value (String or byte[])
                    String label = switch (san.get(0) instanceof Integer type ? type : -1) {
                        case 1 -> "Email";
                        case 2 -> "DNS";
                        case 7 -> "IP";
                        default -> "Type " + san.get(0);
                    };
                    // String.valueOf keeps byte[] values (otherName, x400 etc.) from failing; they
                    // show as the array's identity string rather than decoded content.
                    sb.append(row(label, String.valueOf(san.get(1))));
                }
                sb.append("</table>");
            }
        } catch (CertificateParsingException | RuntimeException e) {
            LOGGER.log(System.Logger.Level.TRACE, "SAN extension is best-effort; omit it if parsing fails", e);
            return "";
        }
        return sb.toString();
    }

    private static String buildValidityWarnings(X509Certificate aCert) {
        StringBuilder sb = new StringBuilder();
        Instant now = Instant.now();

        // Both checks use the same "now", so at most one of expired / not yet valid can appear for
        // a consistent certificate.
        if (now.isAfter(aCert.getNotAfter().toInstant())) {
            sb.append("<div class='warning'>\u26A0 <b>Certificate has expired</b> on ").append(VALIDITY_DAY_FMT.format(aCert.getNotAfter().toInstant()))
              .append("</div>");
        }
        if (now.isBefore(aCert.getNotBefore().toInstant())) {
            sb.append("<div class='warning'>\u26A0 <b>Certificate is not yet valid</b> until ")
              .append(VALIDITY_DAY_FMT.format(aCert.getNotBefore().toInstant())).append("</div>");
        }
        // Compares the principals, not signatures, so a certificate whose issuer name merely
        // equals its subject is also reported as self-signed.
        if (aCert.getSubjectX500Principal().equals(aCert.getIssuerX500Principal())) {
            sb.append("<div class='warning'>\u26A0 <b>Self-signed certificate</b></div>");
        }

        String weak = weakKeyWarning(aCert.getPublicKey());
        if (weak != null) {
            sb.append("<div class='warning'>\u26A0 <b>").append(escapeHtml(weak)).append("</b></div>");
        }

        return sb.toString();
    }

    /**
     * Returns a warning if the key is below the {@code MIN_*_BITS} thresholds, {@code null} otherwise.
     * DSA keys without parameters are not assessed – without the modulus bit length there is no basis
     * for the determination.
     */
    static @Nullable String weakKeyWarning(PublicKey aKey) {
        final String algorithm;
        final int bits;
        final int min;
        if (aKey instanceof RSAKey rsa) {
            algorithm = "RSA";
            // bitLength of the modulus, e.g. a 1024-bit key gives 1024 and is flagged against
            // 2048.
            bits = rsa.getModulus().bitLength();
            min = MIN_RSA_DSA_BITS;
        } else if (aKey instanceof DSAKey dsa) {
            DSAParams params = dsa.getParams();
            if (params == null) {
                return null;
            }
            algorithm = "DSA";
            bits = params.getP().bitLength();
            min = MIN_RSA_DSA_BITS;
        } else if (aKey instanceof ECKey ec) {
            algorithm = "EC";
            // EC strength is taken from the field size, e.g. P-256 gives 256 and passes, P-224
            // gives 224 and is flagged.
            bits = ec.getParams().getCurve().getField().getFieldSize();
            min = MIN_EC_BITS;
        } else {
            return null; // unknown key type – not assessed
        }
        // Strictly below the minimum is weak: a 2048-bit RSA modulus passes, 2047 bits is flagged.
        return bits < min ? "Weak key: " + algorithm + " " + bits + " bits (at least " + min + " expected)" : null;
    }

    private static String buildDnTable(String aDn) {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("CN", "Common Name");
        labels.put("O", "Organization");
        labels.put("OU", "Organizational Unit");
        labels.put("L", "Locality");
        labels.put("ST", "State");
        labels.put("C", "Country");

        StringBuilder sb = new StringBuilder("<table>");
        Map<String, String> parsed = parseDN(aDn);
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String value = parsed.get(entry.getKey());
            if (value != null) {
                sb.append(row(entry.getValue(), value));
            }
        }
        sb.append("</table>");
        return sb.toString();
    }

    private static Map<String, String> parseDN(String aDn) {
        Map<String, String> result = new LinkedHashMap<>();
        try {
            for (Rdn rdn : new LdapName(aDn).getRdns()) {
                // Types are upper-cased so lookups by "CN", "O" etc. match regardless of the DN's
                // case. A repeated type (e.g. two OU values) keeps only the last one, because
                // later puts overwrite earlier ones.
                result.put(rdn.getType().toUpperCase(Locale.ROOT), String.valueOf(rdn.getValue()));
            }
        } catch (InvalidNameException | RuntimeException e) {
            // Unparsable DN: the whole string becomes the CN, so the Subject/Issuer table still
            // shows something and extractCN returns the raw DN.
            result.put("CN", aDn);
        }
        return result;
    }

    static String extractCN(String aDn) {
        return parseDN(aDn).getOrDefault("CN", aDn);
    }

    /**
     * The common name of the DN, or {@code null} if it has none – unlike {@link #extractCN} there is no
     * full-DN fallback, so callers can distinguish "has a CN" from "has none".
     */
    static @Nullable String commonNameOf(String aDn) {
        return parseDN(aDn).get("CN");
    }

    private static String row(String aLabel, String aValue) {
        return row(aLabel, aValue, false);
    }

    private static String row(String aLabel, String aValue, boolean aFingerprint) {
        String value = escapeHtml(aValue);
        if (aFingerprint) {
            value = "<span class='fingerprint'>" + value + "</span>";
        }
        return "<tr><td class='label'>" + escapeHtml(aLabel) + "</td><td class='value'>" + value + "</td></tr>";
    }

    static String escapeHtml(@Nullable String aText) {
        if (aText == null) {
            return "";
        }
        // Ampersand must be replaced first, otherwise the "&" introduced by "&lt;" and "&gt;"
        // would be escaped again into "&amp;lt;". Quotes are left as they are, which is enough
        // because escaped text only lands in element content, never inside an attribute. Null
        // yields an empty string, so absent values render as blank cells instead of "null".
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
