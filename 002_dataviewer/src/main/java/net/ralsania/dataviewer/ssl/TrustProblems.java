package net.ralsania.dataviewer.ssl;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Explains <b>why</b> a server certificate is not trusted, as a list of human-readable
 * reasons.
 *
 * <p>
 * Every reason quotes what the certificate itself states, with the exception of the system
 * refusal kept verbatim as the last resort.
 * </p>
 */
final class TrustProblems {

    /** OID of {@code serverAuth} in the extended key usage. */
    static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /**
     * Extended key usages that allow server authentication; {@code anyExtendedKeyUsage} is
     * an explicit "any".
     */
    private static final Set<String> SERVER_EKUS = Set.of(SERVER_AUTH,
            "2.5.29.37.0", "2.16.840.1.113730.4.1", "1.3.6.1.4.1.311.10.3.3");

    /** Names of common extended key usages; unknown OIDs stay OIDs. */
    private static final Map<String, String> EKU_NAMES = Map.of(
            "1.3.6.1.5.5.7.3.1", "serverAuth",
            "1.3.6.1.5.5.7.3.2", "clientAuth",
            "1.3.6.1.5.5.7.3.3", "codeSigning",
            "1.3.6.1.5.5.7.3.4", "emailProtection",
            "1.3.6.1.5.5.7.3.8", "timeStamping",
            "1.3.6.1.5.5.7.3.9", "OCSPSigning",
            "2.5.29.37.0", "anyExtendedKeyUsage");

    /** Key usage bits by position. */
    private static final List<String> KU_NAMES = List.of("digitalSignature", "nonRepudiation",
            "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
            "encipherOnly", "decipherOnly");

    /**
     * Bit positions follow the order of KU_NAMES, e.g. index 2 is keyEncipherment.
     */
    private static final int KU_DIGITAL_SIGNATURE = 0;
    private static final int KU_KEY_ENCIPHERMENT = 2;
    private static final int KU_KEY_AGREEMENT = 4;

    /** Authentication types that need digitalSignature. */
    private static final Set<String> SIGNATURE_AUTH_TYPES = Set.of("DHE_DSS", "DHE_RSA",
            "ECDHE_ECDSA", "ECDHE_RSA", "RSA_EXPORT", "UNKNOWN");

    /** Authentication types that need keyAgreement. */
    private static final Set<String> KEY_AGREEMENT_AUTH_TYPES = Set.of("DH_DSS", "DH_RSA",
            "ECDH_ECDSA", "ECDH_RSA");

    /** Most names listed in a reason. */
    static final int MAX_NAMES = 4;

    /** Walk depth into the cause chain; a cycle ends there. */
    private static final int MAX_CAUSES = 16;

    /**
     * These are the general-name tags getSubjectAlternativeNames reports for dNSName and iPAddress
     * entries.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /** Prefixes a reason that is nothing but the verbatim system refusal. */
    static final String SYSTEM_REFUSED = "The system refused it: ";

    /**
     * UTC and the root locale keep the dates the same on every machine.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd",
            Locale.ROOT).withZone(ZoneOffset.UTC);

    private TrustProblems() {
    }

    /**
     * Explains the untrusted certificate: one reason per recognised fact — name mismatch,
     * missing authority, expiry, usage restrictions — with the verbatim system refusal as
     * the last resort, followed by a weak key warning if any.
     *
     * @param aChain the leaf first
     * @param aAuthType the JSSE authentication type of the handshake
     * @param aHost the host connected to
     * @param aNameMismatch whether the leaf does not match {@code aHost}
     * @param aPathProblem the path problem, {@code null} when the path was complete
     * @param aUntrusted the system's refusal
     * @param aNow the reference instant of validity
     * @return the reasons, in a stable order; never empty — when the certificate offers
     *         nothing checkable, the system refusal stands as the reason
     */
    static List<String> describe(X509Certificate[] aChain, String aAuthType, String aHost,
            boolean aNameMismatch, @Nullable CertificateException aPathProblem, CertificateException aUntrusted,
            Instant aNow) {
        // aChain must hold at least the leaf; an empty array throws here.
        X509Certificate leaf = aChain[0];
        List<String> out = new ArrayList<>();
        if (aNameMismatch) {
            out.add(nameMismatch(leaf, aHost));
        }
        // Recognised findings after the name check explain a path problem; the JDK refusal
        // is quoted only when none was found.
        int names = out.size();
        String authority = authority(leaf, aPathProblem);
        if (authority != null) {
            out.add(authority);
        }
        String validity = validity(leaf, aNow);
        if (validity != null) {
            out.add(validity);
        }
        String eku = extendedKeyUsage(leaf);
        if (eku != null) {
            out.add(eku);
        }
        String ku = keyUsage(leaf, aAuthType);
        if (ku != null) {
            out.add(ku);
        }
        // E.g. a mismatch plus an expiry gives names 1 and size 2, so a path problem counts as
        // explained and is not quoted verbatim.
        boolean pathExplained = out.size() > names;
        if (aPathProblem != null && !pathExplained) {
            out.add(SYSTEM_REFUSED + messageOf(aPathProblem));
        } else if (out.isEmpty()) {
            // Nothing recognised, yet the system refused — its refusal is the only account.
            out.add(SYSTEM_REFUSED + messageOf(aUntrusted));
        }
        // The weak key warning is appended after the refusal fallback, so it never counts towards
        // explaining the path.
        String weak = CertificateDetails.weakKeyWarning(leaf.getPublicKey());
        if (weak != null) {
            out.add(weak + ".");
        }
        // An immutable copy, so callers cannot alter the reasons.
        return List.copyOf(out);
    }

    // ── name mismatch ──────────────────────────────────────────────────────

    /**
     * States what the certificate is for, and what it was offered for.
     *
     * @param aLeaf the leaf certificate
     * @param aHost the host connected to
     * @return the reason
     */
    static String nameMismatch(X509Certificate aLeaf, String aHost) {
        List<String> names = namesOf(aLeaf);
        if (names.isEmpty()) {
            return "The certificate names no server, so it does not match " + aHost + '.';
        }
        return "The certificate is issued for " + listed(names) + ", not for " + aHost + '.';
    }

    /**
     * The names the certificate speaks for: the subject alternative names where present
     * (dNSName, iPAddress), the CN otherwise.
     *
     * @param aLeaf the certificate
     * @return the names in certificate order
     */
    static List<String> namesOf(X509Certificate aLeaf) {
        List<String> names = new ArrayList<>();
        Collection<List<?>> sans = subjectAlternativeNames(aLeaf);
        if (sans != null) {
            for (List<?> san : sans) {
                // Each entry is a list whose first element is the Integer type; others such as URI
                // or email names are skipped.
                if (san.size() >= 2 && san.get(0) instanceof Integer type
                        && (type == SAN_DNS || type == SAN_IP)) {
                    names.add(String.valueOf(san.get(1)));
                }
            }
        }
        // The CN is used only when no DNS or IP name exists, matching how hostname checks treat
        // the CN.
        if (names.isEmpty()) {
            String cn = CertificateDetails.commonNameOf(aLeaf.getSubjectX500Principal().getName());
            if (cn != null && !cn.isBlank()) {
                names.add(cn);
            }
        }
        return names;
    }

    /**
     * The subject alternative names, {@code null} when absent or not parseable.
     */
    private static @Nullable Collection<List<?>> subjectAlternativeNames(X509Certificate aLeaf) {
        try {
            return aLeaf.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            return null;
        }
    }

    private static String listed(List<String> aNames) {
        if (aNames.size() <= MAX_NAMES) {
            return String.join(", ", aNames);
        }
        // E.g. six names give the first four plus "and 2 more".
        return String.join(", ", aNames.subList(0, MAX_NAMES))
                + " and " + (aNames.size() - MAX_NAMES) + " more";
    }

    // ── authority ──────────────────────────────────────────────────────────

    /**
     * States that no trusted authority signed the leaf (noting when it is self-signed),
     * with the path builder's word for it.
     *
     * @param aLeaf the certificate
     * @param aPathProblem the path problem
     * @return the reason, or {@code null} for a path problem of another kind
     */
    private static @Nullable String authority(X509Certificate aLeaf,
            @Nullable CertificateException aPathProblem) {
        CertPathBuilderException noPath = causeOf(aPathProblem);
        if (noPath == null) {
            return null;
        }
        String why = stripPeriod(messageOf(noPath));
        // Subject equals issuer is taken as self-signed; the signature is not verified here.
        boolean selfSigned = aLeaf.getSubjectX500Principal().equals(aLeaf.getIssuerX500Principal());
        return (selfSigned ? "The certificate is self-signed, not signed by an authority"
                : "The certificate is not signed by an authority") + " this system trusts: "
                + why + '.';
    }

    /**
     * The {@link CertPathBuilderException} inside the cause chain, {@code null} when the
     * problem was of another kind.
     */
    private static @Nullable CertPathBuilderException causeOf(@Nullable Throwable aThrowable) {
        Throwable t = aThrowable;
        // The depth limit ends the walk on a cyclic cause chain that would otherwise loop forever.
        for (int depth = 0; t != null && depth < MAX_CAUSES; depth++, t = t.getCause()) {
            if (t instanceof CertPathBuilderException cpbe) {
                return cpbe;
            }
        }
        return null;
    }

    // ── validity ───────────────────────────────────────────────────────────

    /**
     * Dates validity that has lapsed or not yet begun.
     *
     * @param aLeaf the certificate
     * @param aNow the reference instant
     * @return the reason, {@code null} for a certificate that is currently valid
     */
    static @Nullable String validity(X509Certificate aLeaf, Instant aNow) {
        Instant notAfter = aLeaf.getNotAfter().toInstant();
        if (aNow.isAfter(notAfter)) {
            return "The certificate expired on " + DAY.format(notAfter) + '.';
        }
        Instant notBefore = aLeaf.getNotBefore().toInstant();
        if (aNow.isBefore(notBefore)) {
            return "The certificate is not valid before " + DAY.format(notBefore) + '.';
        }
        return null;
    }

    // ── extended / key usage ───────────────────────────────────────────────

    /**
     * States when the extended key usage excludes server authentication.
     *
     * @param aLeaf the certificate
     * @return the reason, {@code null} for server usage or an absent extension
     */
    static @Nullable String extendedKeyUsage(X509Certificate aLeaf) {
        List<String> eku;
        try {
            eku = aLeaf.getExtendedKeyUsage();
        } catch (CertificateParsingException cpe) {
            return "The certificate's extended key usage cannot be read: "
                    + stripPeriod(messageOf(cpe)) + '.';
        }
        // A null list means no extension, which places no restriction on usage.
        if (eku == null || eku.stream().anyMatch(SERVER_EKUS::contains)) {
            return null;
        }
        // Unknown OIDs are shown as their dotted form.
        List<String> names = eku.stream().map(o -> EKU_NAMES.getOrDefault(o, o)).toList();
        return "The certificate is not intended for server authentication (extended key usage: "
                + String.join(", ", names) + ").";
    }

    /**
     * States when the key usage extension lacks the bit the authentication type needs:
     * digitalSignature for signature-based types, keyEncipherment for RSA, keyAgreement
     * for static Diffie-Hellman types.
     *
     * @param aLeaf the certificate
     * @param aAuthType the JSSE authentication type
     * @return the reason, {@code null} when the bit is set, no extension is present or the
     *         type is unknown
     */
    static @Nullable String keyUsage(X509Certificate aLeaf, String aAuthType) {
        boolean[] ku = aLeaf.getKeyUsage();
        if (ku == null) {
            return null;
        }
        int needed;
        if (SIGNATURE_AUTH_TYPES.contains(aAuthType)) {
            needed = KU_DIGITAL_SIGNATURE;
        } else if ("RSA".equals(aAuthType)) {
            needed = KU_KEY_ENCIPHERMENT;
        } else if (KEY_AGREEMENT_AUTH_TYPES.contains(aAuthType)) {
            needed = KU_KEY_AGREEMENT;
        } else {
            return null; // an authentication type the table does not know: no verdict
        }
        // getKeyUsage may return a shorter array; a missing trailing bit counts as not set.
        if (needed < ku.length && ku[needed]) {
            return null;
        }
        List<String> set = new ArrayList<>();
        // Bits beyond the known nine names are ignored in the listing.
        for (int i = 0; i < ku.length && i < KU_NAMES.size(); i++) {
            if (ku[i]) {
                set.add(KU_NAMES.get(i));
            }
        }
        return "The certificate's key usage does not allow this connection (key usage: "
                + (set.isEmpty() ? "none" : String.join(", ", set))
                + "; " + KU_NAMES.get(needed) + " needed).";
    }

    // ── shared helpers ─────────────────────────────────────────────────────

    private static String messageOf(Throwable aThrowable) {
        String m = aThrowable.getMessage();
        // Some exceptions carry no message; the class name then still gives a reason.
        return m != null && !m.isBlank() ? m : aThrowable.toString();
    }

    private static String stripPeriod(String aText) {
        // Removes one trailing period so the sentence built around it does not end with two.
        return aText.endsWith(".") ? aText.substring(0, aText.length() - 1) : aText;
    }
}
