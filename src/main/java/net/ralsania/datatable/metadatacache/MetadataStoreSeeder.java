/*
 * Builds the metadata store zip from a local folder or a downloaded repository archive, and
 * answers queries about an existing store. seed resolves the source folder, downloading into a
 * temporary folder when no local source is given, checks for abort once, and hands over to write.
 * write builds the new zip in a temporary file beside the target and then moves it into place.
 * Unless a refresh is requested, write carries forward every cache entry of the existing store in
 * preference to the source's copy. format, ctPackages and products only read a store.
 */
package net.ralsania.datatable.metadatacache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Seeds the metadata store and reads what it holds. The store is one zip: {@code store.json}
 * (the store format and where it was seeded from) and the files of the rules engine's
 * {@code resources/cache} under {@code cache/}. Controlled-terminology packages are the files named
 * like {@code sdtmct-2023-12-15.*}; metadata products are the folders {@code standards/<name>/<version>}.
 * The download URL is the system property {@code cdisc.metadata.seedUrl}, where {@code {ref}}
 * stands for the tag or branch.
 */
public final class MetadataStoreSeeder {

  /** The store format this application reads and writes. */
  public static final int FORMAT = 1;
  /**
   * write puts the manifest entry first, and format reads it back.
   */
  static final String MANIFEST = "store.json";
  static final String PREFIX = "cache/";
  private static final String DEFAULT_URL = "https://github.com/cdisc-org/cdisc-rules-engine/archive/{ref}.zip";
  /**
   * Group 1 is the package id without its extension, matched regardless of case.
   */
  private static final Pattern CT = Pattern.compile("(?i)([a-z-]*ct-\\d{4}-\\d{2}-\\d{2})(\\.[a-z]+)?");
  /**
   * Group 1 keeps only the standards/name/version part of a path below cache/, so all files of one
   * product collapse into one id.
   */
  private static final Pattern PRODUCT = Pattern.compile("(standards/[^/]+/[^/]+)/.*");

  private MetadataStoreSeeder() {
  }

  public static SeedOutcome seed(SeedRequest aRequest, BooleanSupplier aAbort) throws IOException {
    Path download = null;
    try {
      Path source;
      if (aRequest.localSource() != null) {
        source = aRequest.localSource();
        // A repository checkout may be given directly; its resources/cache folder is used when
        // present.
        if (Files.isDirectory(source.resolve("resources").resolve("cache"))) {
          source = source.resolve("resources").resolve("cache");
        }
        if (!Files.isDirectory(source)) {
          throw new IOException("The local source " + source + " is not a folder.");
        }
      } else {
        String url = System.getProperty("cdisc.metadata.seedUrl", DEFAULT_URL).replace("{ref}", aRequest.ref());
        download = Files.createTempDirectory("metadata-seed");
        fetchCache(URI.create(url), download);
        source = download;
      }
      // The abort flag is checked only here, after fetching and before any store file is created.
      if (aAbort.getAsBoolean()) {
        return new SeedOutcome(true, "Aborted before the store was written.", List.of());
      }
      return write(aRequest, source);
    } finally {
      if (download != null) {
        try (Stream<Path> s = Files.walk(download)) {
          // Reverse order deletes children before their parent folders, which Files.delete needs
          // for folders; this runs whether seeding succeeded or failed.
          for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
            Files.delete(p);
          }
        }
      }
    }
  }

  private static SeedOutcome write(SeedRequest aRequest, Path aSource) throws IOException {
    Map<String, Path> files = new TreeMap<>();
    try (Stream<Path> s = Files.walk(aSource)) {
      // Keys are zip entry names with forward slashes, so they match the entry names of an
      // existing store, and the TreeMap writes them in name order.
      s.filter(Files::isRegularFile).forEach(p -> files.put(PREFIX + aSource.relativize(p).toString().replace('\\', '/'), p));
    }
    if (files.isEmpty()) {
      throw new IOException(aSource + " holds no files: it is not a copy of resources/cache.");
    }
    List<String> warnings = new ArrayList<>();
    if (files.keySet().stream().noneMatch(n -> CT.matcher(fileName(n)).matches())) {
      warnings.add("The source holds no controlled-terminology package (no file named like sdtmct-2023-12-15).");
    }
    Path target = aRequest.target().toAbsolutePath();
    if (!aRequest.dryRun()) {
      MetadataCacheLocator.createDirectories(target.getParent());
    }
    // The temporary file sits in the target's folder so the final move can be atomic; a dry run
    // uses the default temporary folder and creates nothing beside the target.
    Path tmp = aRequest.dryRun() ? Files.createTempFile("seed", ".zip")
        : Files.createTempFile(target.getParent(), ".seed", ".zip");
    int carried = 0;
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
      out.putNextEntry(new ZipEntry(MANIFEST));
      // Without this setting, Jackson would close the zip stream after the manifest and end the
      // whole archive.
      new ObjectMapper().writer().without(com.fasterxml.jackson.core.JsonGenerator.Feature.AUTO_CLOSE_TARGET)
          .writeValue(out, Map.of("format", FORMAT, "source", aRequest.localSource() != null
              ? aRequest.localSource().toString() : String.valueOf(aRequest.ref()),
              "seededAt", ZonedDateTime.now(ZoneOffset.UTC).toString()));
      // Without refresh, each cache entry of the existing store is copied unchanged and its
      // same-named source file is dropped, so the stored copy wins.
      if (!aRequest.refresh() && Files.isRegularFile(target)) {
        try (ZipFile old = new ZipFile(target.toFile())) {
          for (ZipEntry e : old.stream().filter(e -> e.getName().startsWith(PREFIX)).toList()) {
            byte[] kept = old.getInputStream(e).readAllBytes();
            Path newer = files.remove(e.getName());
            if (newer != null && !Arrays.equals(kept, Files.readAllBytes(newer))) {
              warnings.add("Kept " + e.getName().substring(PREFIX.length())
                  + " as the store had it; the source's differs (tick Refresh to take it).");
            }
            put(out, e.getName(), kept);
            carried++;
          }
        }
      }
      for (Map.Entry<String, Path> f : files.entrySet()) {
        put(out, f.getKey(), Files.readAllBytes(f.getValue()));
      }
    } catch (IOException | RuntimeException e) {
      // A failed write leaves no temporary file behind, and the existing store is not touched.
      Files.deleteIfExists(tmp);
      throw e;
    }
    // files now holds only the source files new to the store. Example: an old store of 10 entries
    // and a source of 12 files, 9 of them already stored, give 13 files (3 from the source, 10
    // carried forward).
    String counts = (files.size() + carried) + " files (" + files.size() + " from " + aSource + ", " + carried
        + " carried forward)";
    if (aRequest.dryRun()) {
      Files.delete(tmp);
      return new SeedOutcome(false, "Dry run: the store would hold " + counts + "; nothing was written.", warnings);
    }
    // The target is replaced in one atomic move, never written in place.
    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    return new SeedOutcome(false, "The store now holds " + counts + ".", warnings);
  }

  private static void put(ZipOutputStream aOut, String aName, byte[] aData) throws IOException {
    aOut.putNextEntry(new ZipEntry(aName));
    aOut.write(aData);
    aOut.closeEntry();
  }

  private static String fileName(String aEntry) {
    return aEntry.substring(aEntry.lastIndexOf('/') + 1);
  }

  /** Downloads the repository archive and unpacks its {@code resources/cache} into {@code aDir}. */
  private static void fetchCache(URI aUri, Path aDir) throws IOException {
    try (HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
      HttpResponse<InputStream> rsp = client.send(HttpRequest.newBuilder(aUri).GET().build(),
          HttpResponse.BodyHandlers.ofInputStream());
      try (ZipInputStream zin = new ZipInputStream(rsp.body())) {
        // The status is checked inside the try, so the response body is closed through the zip
        // stream on failure too.
        if (rsp.statusCode() != 200) {
          throw new IOException("Download of " + aUri + " failed: HTTP " + rsp.statusCode() + ".");
        }
        boolean any = false;
        for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
          // Keeps the path after the first resources/cache/ wherever it appears in an entry name,
          // so any top folder above it is dropped; other entries are skipped.
          int at = e.getName().indexOf("resources/cache/");
          String rel = at < 0 ? "" : e.getName().substring(at + "resources/cache/".length());
          // Entries whose names contain .. or resolve outside aDir are skipped, so nothing is
          // unpacked outside the temporary folder.
          if (!e.isDirectory() && !rel.isEmpty() && !rel.contains("..") && aDir.resolve(rel).startsWith(aDir)) {
            Path t = aDir.resolve(rel);
            Files.createDirectories(t.getParent());
            try (OutputStream o = Files.newOutputStream(t)) {
              zin.transferTo(o);
            }
            any = true;
          }
        }
        if (!any) {
          throw new IOException(aUri + " holds no resources/cache folder.");
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Download of " + aUri + " interrupted.", e);
    }
  }

  /** The format of a store: its manifest's, {@code 0} for a zip without one. */
  public static int format(Path aStore) throws IOException {
    try (ZipFile z = new ZipFile(aStore.toFile())) {
      ZipEntry m = z.getEntry(MANIFEST);
      // A manifest without a format number also gives 0.
      return m == null ? 0 : new ObjectMapper().readTree(new String(z.getInputStream(m).readAllBytes(),
          StandardCharsets.UTF_8)).path("format").asInt(0);
    }
  }

  /** The controlled-terminology package ids the store holds, sorted. */
  public static List<String> ctPackages(Path aStore) throws IOException {
    TreeSet<String> out = new TreeSet<>();
    for (String n : entries(aStore)) {
      var m = CT.matcher(fileName(n));
      if (m.matches()) {
        // Lower-casing merges ids that differ only in case, and files of one package with
        // different extensions give one id.
        out.add(m.group(1).toLowerCase());
      }
    }
    return List.copyOf(out);
  }

  /** The metadata products ({@code standards/<name>/<version>}) the store holds, sorted. */
  public static List<String> products(Path aStore) throws IOException {
    TreeSet<String> out = new TreeSet<>();
    for (String n : entries(aStore)) {
      // Every entry already starts with cache/, so the prefix is simply cut off.
      var m = PRODUCT.matcher(n.substring(PREFIX.length()));
      if (m.matches()) {
        out.add(m.group(1));
      }
    }
    return List.copyOf(out);
  }

  private static List<String> entries(Path aStore) throws IOException {
    try (ZipFile z = new ZipFile(aStore.toFile())) {
      // The list is built before the zip is closed and holds only the entries below cache/.
      return z.stream().map(ZipEntry::getName).filter(n -> n.startsWith(PREFIX)).toList();
    }
  }
}
