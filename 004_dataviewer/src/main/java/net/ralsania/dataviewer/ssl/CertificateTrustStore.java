package net.ralsania.dataviewer.ssl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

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

    /**
     * Always written as 1 by save; load reads it but never acts on it.
     */
    @JsonProperty("version")
    public int version = 1;

    @JsonProperty("certificates")
    public @Nullable Map<String, TrustedCertificateEntry> certificates;

    /**
     * Uses the same entry type as the trusted map; Entry tells the two apart only by a non-empty
     * rejectedAt.
     */
    @JsonProperty("rejected")
    public @Nullable Map<String, TrustedCertificateEntry> rejected;

  }

  /**
   * Unknown fields are skipped so a file with extra fields still loads instead of failing the
   * whole read.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TrustedCertificateEntry {

    @JsonProperty("fingerprint")
    public @Nullable String fingerprint;

    /**
     * Keys used by this class: subject, issuer, certificate (Base64 DER), hosts (comma-joined
     * server keys), trustedAt, rejectedAt, expiredWhenAccepted. Entries from the two-argument
     * addTrusted carry whatever keys the caller passed.
     */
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

  /** Permanently rejected certificates: fingerprint → entry. */
  private final ConcurrentHashMap<String, TrustedCertificateEntry> rejectedCertificates = new ConcurrentHashMap<>();

  /**
   * Copy-on-write lists let listeners be added from any thread while save or revoked is iterating
   * over them.
   */
  private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
  private final List<Consumer<Set<String>>> revocationListeners = new CopyOnWriteArrayList<>();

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
    // INDENT_OUTPUT keeps the JSON file readable by hand.
    this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    this.trustedCertificates = new ConcurrentHashMap<>();
    // Loading happens here only, so the maps are still empty. A missing, empty or unreadable file
    // is logged, never thrown, and leaves the store empty.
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
    // Ignores hosts: an entry trusted for any one server passes this check.
    return this.trustedCertificates.containsKey(fingerprint);
  }

  /**
   * Add a certificate to the trust store.
   *
   * @param fingerprint colon-separated SHA-256 hex fingerprint
   * @param info metadata about the certificate
   */
  public void addTrusted(final String fingerprint, final Map<String, String> info) {
    // Replaces any existing entry wholesale. Unless info itself has a "hosts" key, the new entry
    // has no hosts and so applies to every server. The rejected map is left untouched.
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
   * @return false when the store file could not be written
   */
  public boolean removeTrusted(final String fingerprint) {
    // save runs, and change listeners fire, even when nothing was removed. The return value
    // reports only the file write, not whether the fingerprint existed.
    final boolean removed = this.trustedCertificates.remove(fingerprint) != null;
    final boolean saved = this.save();
    if (removed) {
      this.revoked(Set.of(fingerprint));
    }
    return saved;
  }

  /** Forgets a permanent rejection; false when the store file could not be written. */
  public boolean removeRejected(final String fingerprint) {
    // No revocation notice: dropping a rejection withdraws no trust.
    this.rejectedCertificates.remove(fingerprint);
    return this.save();
  }

  /** The canonical key of a server ({@code host:port}): the host in lower case. */
  public static String serverKey(final String aServer) {
    // Only trims and lower-cases; the port stays. " Host:443" and "host:443" match, but "host" and
    // "host:443" do not.
    return aServer.trim().toLowerCase(Locale.ROOT);
  }

  /** Whether the certificate is past its validity at {@code aNow}. */
  public static boolean isExpired(final X509Certificate aCert, final Instant aNow) {
    // Strictly after notAfter, so at the exact notAfter instant the certificate still counts as
    // valid.
    return aNow.isAfter(aCert.getNotAfter().toInstant());
  }

  /** Whether the certificate is trusted for the server; an entry without recorded hosts counts for every server. */
  public boolean isTrusted(final String fingerprint, final String aServer) {
    return appliesTo(this.trustedCertificates.get(fingerprint), aServer);
  }

  /** Whether the certificate was rejected permanently for the server. */
  public boolean isRejected(final String fingerprint, final String aServer) {
    return appliesTo(this.rejectedCertificates.get(fingerprint), aServer);
  }

  /**
   * A null entry never applies. An entry with no hosts applies to every server.
   */
  private static boolean appliesTo(final @Nullable TrustedCertificateEntry aEntry, final String aServer) {
    if (aEntry == null) {
      return false;
    }
    final List<String> hosts = hostsOf(aEntry);
    return hosts.isEmpty() || hosts.contains(serverKey(aServer));
  }

  /** The trusted entry of the fingerprint, or null. */
  public @Nullable Entry entry(final String fingerprint) {
    // Looks only at trusted entries; rejected ones are reached through rejectedEntries.
    final TrustedCertificateEntry e = this.trustedCertificates.get(fingerprint);
    return e != null ? toEntry(e) : null;
  }

  /** Trusts the certificate always for the server (in addition to the servers it is trusted for already). */
  public synchronized void addTrusted(final X509Certificate aLeaf, final String fingerprint, final String aServer,
      final boolean aExpiredWhenAccepted) {
    // Recorded hosts are kept and this server is added. trustedAt is overwritten on every call.
    // Dropping the host from the rejected entry keeps a server from being both trusted and
    // rejected for this fingerprint.
    final Map<String, String> info = record(this.trustedCertificates, aLeaf, fingerprint, aServer);
    info.put("trustedAt", Instant.now().toString());
    info.put("expiredWhenAccepted", Boolean.toString(aExpiredWhenAccepted));
    dropHost(this.rejectedCertificates, fingerprint, aServer);
    this.save();
  }

  /** Rejects the certificate always for the server. */
  public synchronized void addRejected(final X509Certificate aLeaf, final String fingerprint, final String aServer) {
    // Record the rejection first, then narrow the trust. Listeners hear of it only when the whole
    // trusted entry went; narrowing its hosts sends no notice.
    record(this.rejectedCertificates, aLeaf, fingerprint, aServer).put("rejectedAt", Instant.now().toString());
    final boolean revoked = dropHost(this.trustedCertificates, fingerprint, aServer);
    this.save();
    if (revoked) {
      this.revoked(Set.of(fingerprint));
    }
  }

  /** The entry's info map, created with the certificate's fields and the server added to its hosts. */
  private static Map<String, String> record(final Map<String, TrustedCertificateEntry> aMap, final X509Certificate aLeaf,
      final String fingerprint, final String aServer) {
    // An existing entry is reused so hosts accumulate. Subject, issuer and certificate are
    // overwritten with this leaf's values.
    final TrustedCertificateEntry entry = aMap.computeIfAbsent(fingerprint, fp -> new TrustedCertificateEntry());
    entry.fingerprint = fingerprint;
    final Map<String, String> info = entry.info != null ? entry.info : new LinkedHashMap<>();
    entry.info = info;
    info.put("subject", aLeaf.getSubjectX500Principal().getName());
    info.put("issuer", aLeaf.getIssuerX500Principal().getName());
    try {
      // If encoding fails, any earlier stored certificate stays and the rest of the entry is still
      // recorded.
      info.put("certificate", Base64.getEncoder().encodeToString(aLeaf.getEncoded()));
    } catch (final CertificateEncodingException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Cannot store the certificate {0}: {1}", fingerprint, ex.getMessage());
    }
    // The LinkedHashSet keeps first-seen order and drops duplicates: hosts "a:443" plus server "
    // A:443" stays "a:443".
    final Set<String> hosts = new LinkedHashSet<>(hostsOf(entry));
    hosts.add(serverKey(aServer));
    info.put("hosts", String.join(",", hosts));
    return info;
  }

  /** Removes the server from the entry's hosts, the entry when no host is left; true when an entry went. */
  private static boolean dropHost(final Map<String, TrustedCertificateEntry> aMap, final String fingerprint,
      final String aServer) {
    final TrustedCertificateEntry entry = aMap.get(fingerprint);
    if (entry == null) {
      return false;
    }
    final List<String> hosts = new ArrayList<>(hostsOf(entry));
    // && binds tighter than ||. A host-less entry (valid for all servers) is removed outright;
    // otherwise the entry goes only when this server was its last host. Example: hosts
    // "a:443,b:443", drop a:443, leaves "b:443" and returns false.
    if (hosts.isEmpty() || hosts.remove(serverKey(aServer)) && hosts.isEmpty()) {
      aMap.remove(fingerprint);
      return true;
    }
    if (entry.info != null) {
      entry.info.put("hosts", String.join(",", hosts));
    }
    return false;
  }

  private static List<String> hostsOf(final TrustedCertificateEntry aEntry) {
    final String hosts = aEntry.info != null ? aEntry.info.get("hosts") : null;
    // Hosts are split on commas, so a server key must not contain one. Arrays.asList is
    // fixed-size, so callers copy before removing.
    return hosts == null || hosts.isBlank() ? List.of() : Arrays.asList(hosts.split(","));
  }

  /**
   * Missing fields become "". A certificate that cannot be decoded becomes null with a warning. A
   * missing expiredWhenAccepted reads as false.
   */
  private static Entry toEntry(final TrustedCertificateEntry aEntry) {
    final Map<String, String> info = aEntry.info != null ? aEntry.info : Map.of();
    X509Certificate cert = null;
    final String der = info.get("certificate");
    if (der != null) {
      try {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(der)));
      } catch (final CertificateException | IllegalArgumentException ex) {
        LOGGER.log(System.Logger.Level.WARNING, "Cannot read the stored certificate {0}: {1}", aEntry.fingerprint,
            ex.getMessage());
      }
    }
    return new Entry(aEntry.fingerprint != null ? aEntry.fingerprint : "", info.getOrDefault("subject", ""),
        info.getOrDefault("issuer", ""), cert, hostsOf(aEntry), info.getOrDefault("trustedAt", ""),
        info.getOrDefault("rejectedAt", ""), Boolean.parseBoolean(info.get("expiredWhenAccepted")));
  }

  /** The trusted certificates. */
  public List<Entry> entries() {
    // A snapshot list, built from the map's weakly consistent iteration.
    return this.trustedCertificates.values().stream().map(CertificateTrustStore::toEntry).toList();
  }

  /** The permanently rejected certificates. */
  public List<Entry> rejectedEntries() {
    return this.rejectedCertificates.values().stream().map(CertificateTrustStore::toEntry).toList();
  }

  /** The JSON file, or null for an in-memory store. */
  public @Nullable Path getFile() {
    return this.persistPath;
  }

  /** Called after every change of the store. */
  public void addChangeListener(final Runnable aListener) {
    this.changeListeners.add(aListener);
  }

  /** Called with the fingerprints that are no longer trusted. */
  public void addRevocationListener(final Consumer<Set<String>> aListener) {
    this.revocationListeners.add(aListener);
  }

  private void revoked(final Set<String> aFingerprints) {
    for (final Consumer<Set<String>> l : this.revocationListeners) {
      try {
        l.accept(aFingerprints);
      } catch (final RuntimeException ex) {
        LOGGER.log(System.Logger.Level.WARNING, "A revocation listener failed", ex);
      }
    }
  }

  /**
   * Return an immutable copy of all trusted certificates.
   *
   * @return a map of fingerprint → entry
   */
  public Map<String, TrustedCertificateEntry> getTrustedCertificates() {
    // Shallow copy: the entries and their info maps are the live objects.
    return Map.copyOf(this.trustedCertificates);
  }

  /** Clear all trusted certificates; false when the store file could not be written. */
  public boolean clear() {
    // Snapshot the keys before clearing so listeners receive exactly the removed fingerprints.
    // Rejections are kept.
    final Set<String> revoked = Set.copyOf(this.trustedCertificates.keySet());
    this.trustedCertificates.clear();
    final boolean saved = this.save();
    if (!revoked.isEmpty()) {
      this.revoked(revoked);
    }
    return saved;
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
      // A parse failure arrives as an IOException before any putAll, so the store stays empty and
      // the next save overwrites the unreadable file.
      final TrustStoreData storeData = this.mapper.readValue(data, TrustStoreData.class);
      if (storeData.certificates != null) {
        this.trustedCertificates.putAll(storeData.certificates);
      }
      if (storeData.rejected != null) {
        this.rejectedCertificates.putAll(storeData.rejected);
      }
    } catch (final IOException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Failed to load certificate trust store from {0}: {1}",
          this.persistPath, ex.getMessage());
    }
  }

  /** Save all trusted certificates to the JSON file on disk; false when that failed. */
  private synchronized boolean save() {
    // Listeners run before the write, whatever its outcome, and while this store's lock is held.
    this.changeListeners.forEach(Runnable::run);
    if (this.persistPath == null) {
      return true; // In-memory only
    }
    try {
      // Ensure parent directories exist
      final Path parent = this.persistPath.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      final TrustStoreData storeData = new TrustStoreData();
      storeData.version = 1;
      // Copies give the serializer a fixed snapshot while other threads may still change the
      // concurrent maps.
      storeData.certificates = new LinkedHashMap<>(this.trustedCertificates);
      storeData.rejected = new LinkedHashMap<>(this.rejectedCertificates);
      // Rewrites the whole file in place with both maps.
      this.mapper.writeValue(this.persistPath.toFile(), storeData);
      return true;
    } catch (final IOException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Failed to save certificate trust store to {0}: {1}",
          this.persistPath, ex.getMessage());
      return false;
    }
  }
}
