package net.ralsania.dataviewer.ssl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Persistent store for trusted self-signed certificates.
 * <p>
 * Certificates are identified by their SHA-256 fingerprint (colon-separated hex)
 * and persisted as a JSON file.
 */
public class CertificateTrustStore {

  private static final System.Logger LOGGER = System.getLogger(CertificateTrustStore.class.getName());

  // =========================================================================
  // JSON persistence types
  // =========================================================================

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TrustStoreData {

    @JsonProperty("version")
    public int version = 1;

    @JsonProperty("certificates")
    public @Nullable Map<String, TrustedCertificateEntry> certificates;

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TrustedCertificateEntry {

    @JsonProperty("fingerprint")
    public @Nullable String fingerprint;

    @JsonProperty("info")
    public @Nullable Map<String, String> info;

  }

  /** A stored certificate decision: trusted (for its hosts) or, with a non-empty {@code rejectedAt}, rejected. */
  public record Entry(String fingerprint, String subject, String issuer, @Nullable X509Certificate certificate,
      List<String> hosts, String trustedAt, String rejectedAt, boolean expiredWhenAccepted) {
  }

  // =========================================================================
  // Instance fields
  // =========================================================================

  /** In-memory cache: fingerprint → entry. */
  private final ConcurrentHashMap<String, TrustedCertificateEntry> trustedCertificates;

  /** Path to the JSON file for persistence (null = in-memory only). */
  private final @Nullable Path persistPath;

  /** Jackson mapper for JSON persistence. */
  private final ObjectMapper mapper;

  // =========================================================================
  // Constructors
  // =========================================================================

  /**
   * Create a trust store with file-backed persistence.
   *
   * @param persistPath path to the JSON file for persisting trusted certificates; may be null for
   * in-memory only
   */
  public CertificateTrustStore(@Nullable final Path persistPath) {
    this.persistPath = persistPath;
    this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    this.trustedCertificates = new ConcurrentHashMap<>();
    if (persistPath != null) {
      this.load();
    }
  }

  /** Create an in-memory only trust store (no persistence). */
  public CertificateTrustStore() {
    this(null);
  }

  // =========================================================================
  // Public API
  // =========================================================================

  /**
   * Check if a certificate (by SHA-256 fingerprint) is trusted.
   *
   * @param fingerprint colon-separated SHA-256 hex fingerprint
   * @return true if this certificate has been explicitly trusted
   */
  public boolean isTrusted(final String fingerprint) {
    return this.trustedCertificates.containsKey(fingerprint);
  }

  /**
   * Add a certificate to the trust store.
   *
   * @param fingerprint colon-separated SHA-256 hex fingerprint
   * @param info metadata about the certificate
   */
  public void addTrusted(final String fingerprint, final Map<String, String> info) {
    final TrustedCertificateEntry entry = new TrustedCertificateEntry();
    entry.fingerprint = fingerprint;
    entry.info = new LinkedHashMap<>(info);
    this.trustedCertificates.put(fingerprint, entry);
    this.save();
  }

  /**
   * Remove a certificate from the trust store.
   *
   * @param fingerprint colon-separated SHA-256 hex fingerprint
   */
  public void removeTrusted(final String fingerprint) {
    this.trustedCertificates.remove(fingerprint);
    this.save();
  }

  /**
   * Return an immutable copy of all trusted certificates.
   *
   * @return a map of fingerprint → entry
   */
  public Map<String, TrustedCertificateEntry> getTrustedCertificates() {
    return Map.copyOf(this.trustedCertificates);
  }

  /** Clear all trusted certificates. */
  public void clear() {
    this.trustedCertificates.clear();
    this.save();
  }

  // =========================================================================
  // Persistence
  // =========================================================================

  /**
   * Load trusted certificates from the JSON file on disk. If the file does not exist, the in-memory
   * store remains empty.
   */
  private synchronized void load() {
    if (this.persistPath == null || !Files.exists(this.persistPath)) {
      return;
    }
    try {
      final byte[] data = Files.readAllBytes(this.persistPath);
      if (data.length == 0) {
        return;
      }
      final TrustStoreData storeData = this.mapper.readValue(data, TrustStoreData.class);
      if (storeData.certificates != null) {
        this.trustedCertificates.putAll(storeData.certificates);
      }
    } catch (final IOException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Failed to load certificate trust store from {0}: {1}",
          this.persistPath, ex.getMessage());
    }
  }

  /** Save all trusted certificates to the JSON file on disk. */
  private synchronized void save() {
    if (this.persistPath == null) {
      return; // In-memory only
    }
    try {
      // Ensure parent directories exist
      final Path parent = this.persistPath.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      final TrustStoreData storeData = new TrustStoreData();
      storeData.version = 1;
      storeData.certificates = new LinkedHashMap<>(this.trustedCertificates);
      this.mapper.writeValue(this.persistPath.toFile(), storeData);
    } catch (final IOException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Failed to save certificate trust store to {0}: {1}",
          this.persistPath, ex.getMessage());
    }
  }
}
