/*
 * Installs dictionary distributions into a store folder and reports what the store holds. Each
 * request takes its files either from a user-supplied folder or from a download unpacked into a
 * temporary folder, and the installer derives a version for them. It stages a copy, the licence
 * files and an install.json record in a hidden .tmp folder, then moves that folder into
 * <type>/<version>. After the move it updates the selected versions and appends a line to
 * SOURCES.md. The reading methods use the same file names as the writer, and the class keeps all
 * of its state on disk.
 */
package net.ralsania.datatable.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.Nullable;

/**
 * Installs dictionaries into a store and reads what a store holds. A store has one folder per
 * dictionary and version ({@code <store>/<type>/<version>}, with an {@code install.json} record and
 * a {@code LICENSES} folder), {@code selected-versions.json} naming the version runs use, and
 * {@code SOURCES.md} recording where each came from. Download URLs can be set with the system
 * property {@code corej.dictionaries.<type>.url}.
 */
public final class DictionaryInstaller {

  /**
   * Tier decides what happens when a request has no folder: a DOWNLOAD type is fetched, and a
   * LOCAL type fails.
   */
  public static final List<DictionaryType> TYPES = List.of(
      new DictionaryType("meddra", "MedDRA", Tier.LOCAL, "MedDRA ASCII release folder, your own licence", "≈ 60 MB"),
      new DictionaryType("whodrug", "WHODrug Global", Tier.LOCAL, "WHODrug B3/C3 text release folder, your own licence", "≈ 400 MB"),
      new DictionaryType("loinc", "LOINC", Tier.LOCAL, "LOINC release folder with Loinc.csv, free account at loinc.org", "≈ 80 MB"),
      new DictionaryType("snomed", "SNOMED CT", Tier.LOCAL, "SNOMED CT RF2 release folder, your own licence", "≈ 1 GB"),
      new DictionaryType("medrt", "MED-RT", Tier.DOWNLOAD, "NCI EVS, free download", "≈ 10 MB"),
      new DictionaryType("unii", "UNII", Tier.DOWNLOAD, "FDA, free download", "≈ 20 MB"),
      new DictionaryType("neoplasm", "Neoplasm Core", Tier.DOWNLOAD, "NCI EVS, free download", "< 1 MB"));

  /**
   * These are the default sources for the three DOWNLOAD-tier types, looked up by id; a per-type
   * system property overrides an entry at install time.
   */
  private static final Map<String, String> DOWNLOAD_URLS = Map.of(
      "medrt", "https://evs.nci.nih.gov/ftp1/MED-RT/Core_MEDRT_XML.zip",
      "unii", "https://precision.fda.gov/uniisearch/archive/latest/UNII_Data.zip",
      "neoplasm", "https://evs.nci.nih.gov/ftp1/NCI_Thesaurus/Neoplasm/Neoplasm_Core.xls");

  static final String SELECTED = "selected-versions.json";
  static final String RECORD = "install.json";
  /** The store layout this installer writes; 1 had no decoded label columns. */
  static final int HOUSE_FORMAT = 2;
  /**
   * Matches a name that contains any of these words anywhere, ignoring case; only files lying
   * directly in a distribution folder are tested.
   */
  private static final Pattern LICENCE_FILE = Pattern.compile("(?i).*(licen[cs]e|terms|copyright|notice).*");
  private static final ObjectMapper JSON = new ObjectMapper();

  private DictionaryInstaller() {
  }

  /**
   * Matches the id exactly, including case; an unknown id gives an empty Optional, which the
   * private install turns into an IOException.
   */
  public static Optional<DictionaryType> type(String aId) {
    return TYPES.stream().filter(t -> t.id().equals(aId)).findFirst();
  }

  /** The version each dictionary's runs use, by type id; empty for a store without selections. */
  public static Map<String, String> selectedVersions(Path aStore) {
    // The map is mutable because install adds a selection to it and writes it back.
    Map<String, String> out = new LinkedHashMap<>();
    Path f = aStore.resolve(SELECTED);
    if (Files.isRegularFile(f)) {
      try {
        // Each top-level property becomes one entry; a non-text value such as a number is kept as
        // its asText form.
        JSON.readTree(f.toFile()).properties().forEach(e -> out.put(e.getKey(), e.getValue().asText()));
      } catch (IOException e) {
        // An unreadable file is logged and treated like a store without selections.
        System.getLogger(DictionaryInstaller.class.getName()).log(System.Logger.Level.WARNING, "Unreadable " + f, e);
      }
    }
    return out;
  }

  /** The installed versions of a dictionary, sorted. */
  public static List<String> installedVersions(Path aStore, String aType) {
    Path dir = aStore.resolve(aType);
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> s = Files.list(dir)) {
      // Names starting with a dot are hidden, which keeps a .tmp-<version> staging folder out of
      // the list; sorting compares strings, so 10.0 comes before 9.0.
      return s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
          .filter(n -> !n.startsWith(".")).sorted().toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  /** The install record of a version; a version without one counts as house format 1 from an unknown source. */
  public static DictionaryInstallation installation(Path aStore, String aType, String aVersion) {
    Path f = aStore.resolve(aType).resolve(aVersion).resolve(RECORD);
    JsonNode rec = JSON.createObjectNode();
    try {
      if (Files.isRegularFile(f)) {
        rec = JSON.readTree(f.toFile());
      }
    } catch (IOException e) {
      // an unreadable record says as little as a missing one
    }
    String source = rec.hasNonNull("source") ? rec.get("source").asText() : null;
    // A record without houseFormat counts as format 1, so predatesDecodes is true for it;
    // reinstallEligible also needs the recorded source to be an existing folder now.
    return new DictionaryInstallation(aVersion, source, rec.path("houseFormat").asInt(1) < HOUSE_FORMAT,
        source != null && Files.isDirectory(Path.of(source)));
  }

  /** The supplier's licence texts in a distribution folder, joined; blank when it has none. */
  public static String licenceNotice(Path aFolder) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (Path p : licenceFiles(aFolder)) {
      // A blank line separates the texts; ISO-8859-1 maps every byte to a character, so no file
      // fails to decode.
      sb.append(sb.isEmpty() ? "" : "\n\n").append(Files.readString(p, StandardCharsets.ISO_8859_1));
    }
    return sb.toString();
  }

  private static List<Path> licenceFiles(Path aFolder) throws IOException {
    try (Stream<Path> s = Files.list(aFolder)) {
      return s.filter(Files::isRegularFile).filter(p -> LICENCE_FILE.matcher(p.getFileName().toString()).matches())
          .sorted().toList();
    }
  }

  /**
   * Installs the requested dictionaries one after the other; an abort is honoured between two.
   *
   * @param aStatus told what is being done
   */
  public static List<InstallOutcome> install(Path aStore, List<InstallRequest> aRequests, Options aOptions,
      BooleanSupplier aAbort, Consumer<String> aStatus) {
    List<InstallOutcome> out = new ArrayList<>();
    for (InstallRequest r : aRequests) {
      // The abort is polled only between requests; once it is set, each remaining request is
      // reported ABORTED, so the result still has one outcome per request.
      if (aAbort.getAsBoolean()) {
        out.add(new InstallOutcome(r.type(), InstallOutcome.Status.ABORTED, null, "aborted before it started"));
        continue;
      }
      aStatus.accept("Installing " + r.type() + "…");
      try {
        out.add(install(aStore, r, aOptions));
      } catch (IOException | RuntimeException e) {
        out.add(new InstallOutcome(r.type(), InstallOutcome.Status.FAILED, null,
            e.getMessage() != null ? e.getMessage() : e.toString()));
      }
    }
    return out;
  }

  private static InstallOutcome install(Path aStore, InstallRequest aRequest, Options aOptions) throws IOException {
    DictionaryType type = type(aRequest.type())
        .orElseThrow(() -> new IOException("Unknown dictionary " + aRequest.type() + "."));
    Path folder = aRequest.localPath();
    Path download = null;
    String version;
    String source;
    try {
      if (folder == null) {
        // A LOCAL-tier type that arrives without a folder fails here.
        if (type.tier() != Tier.DOWNLOAD) {
          throw new IOException(type.label() + " is installed from a folder you choose.");
        }
        // The version is not known before a download, so skipInstalled skips the type if any
        // version of it is installed.
        if (aOptions.skipInstalled() && !installedVersions(aStore, type.id()).isEmpty()) {
          return new InstallOutcome(type.id(), InstallOutcome.Status.SKIPPED, null, "already installed");
        }
        source = System.getProperty("corej.dictionaries." + type.id() + ".url", DOWNLOAD_URLS.get(type.id()));
        // This folder is removed in the finally block whatever the outcome.
        download = Files.createTempDirectory("dictionary-" + type.id());
        version = download(URI.create(source), download);
        folder = download;
      } else {
        if (!Files.isDirectory(folder)) {
          throw new IOException(folder + " is not a folder.");
        }
        source = folder.toAbsolutePath().toString();
        version = detectVersion(type, folder);
      }
      Path target = aStore.resolve(type.id()).resolve(version);
      // A re-install whose folder holds a different version still goes ahead; for example,
      // expected 1.0 and detected 1.1 produce a note saying the folder holds 1.1.
      String note = aRequest.expectedVersion() != null && !aRequest.expectedVersion().equals(version)
          ? "the folder holds " + version + ", not the installed " + aRequest.expectedVersion() : null;
      // Only a plain install is skipped for an existing version folder; a request with
      // expectedVersion set always rewrites it.
      if (aRequest.expectedVersion() == null && aOptions.skipInstalled() && Files.isDirectory(target)) {
        return new InstallOutcome(type.id(), InstallOutcome.Status.SKIPPED, version, "version already installed");
      }
      // A dry run returns before any write to the store, but a download has already happened by
      // then and is removed in the finally block.
      if (aOptions.dryRun()) {
        return new InstallOutcome(type.id(), InstallOutcome.Status.VALID, version,
            "dry run: would install from " + source + (note != null ? "; " + note : ""));
      }
      DictionaryStoreLocator.createPrivateDirectories(aStore);
      // Staging under a dot name keeps a half-built copy out of installedVersions; any leftover
      // from an earlier failed run is cleared first.
      Path tmp = aStore.resolve(type.id()).resolve(".tmp-" + version);
      deleteTree(tmp);
      copyTree(folder, tmp);
      Files.createDirectories(tmp.resolve("LICENSES"));
      for (Path l : licenceFiles(folder)) {
        Files.copy(l, tmp.resolve("LICENSES").resolve(l.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
      }
      ObjectNode rec = JSON.createObjectNode().put("type", type.id()).put("version", version).put("source", source)
          .put("houseFormat", HOUSE_FORMAT).put("installedAt", ZonedDateTime.now(ZoneOffset.UTC).toString());
      JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.resolve(RECORD).toFile(), rec);
      // The old version folder is deleted first because an atomic move is not guaranteed to
      // replace an existing target.
      deleteTree(target);
      Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
      Map<String, String> selected = selectedVersions(aStore);
      // The selection changes when setDefault is on or when the type has no selection yet, so a
      // type's first install becomes its default.
      if (aOptions.setDefault() || !selected.containsKey(type.id())) {
        selected.put(type.id(), version);
        JSON.writerWithDefaultPrettyPrinter().writeValue(aStore.resolve(SELECTED).toFile(), selected);
      }
      // Lines are only ever appended, one per install, so earlier entries are kept.
      Files.writeString(aStore.resolve("SOURCES.md"), "- " + type.label() + " " + version + ": " + source + " ("
          + LocalDate.now(ZoneOffset.UTC) + ")\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return new InstallOutcome(type.id(), InstallOutcome.Status.INSTALLED, version, note);
    } finally {
      // Only a downloaded folder is deleted; a user-supplied folder is only read.
      if (download != null) {
        deleteTree(download);
      }
    }
  }

  /** The version a distribution folder holds; fails when the folder lacks the type's files. */
  static String detectVersion(DictionaryType aType, Path aFolder) throws IOException {
    // Normalizing first means a path ending in . or .. still yields a real folder name; for
    // example, /data/rel-5 gives rel-5.
    String fallback = aFolder.toAbsolutePath().normalize().getFileName().toString();
    switch (aType.id()) {
      case "meddra" -> {
        require(aType, aFolder, "llt\\.asc");
        require(aType, aFolder, "pt\\.asc");
        Path release = require(aType, aFolder, "meddra_release\\.asc");
        String line = Files.readAllLines(release, StandardCharsets.ISO_8859_1).stream().findFirst().orElse("");
        // The version is the first line's text before its first $, trimmed, so "abc $def" gives
        // abc; an empty file or a blank part falls back to the folder name.
        return line.split("\\$")[0].isBlank() ? fallback : line.split("\\$")[0].trim();
      }
      case "whodrug" -> {
        // This only checks that a data file exists; the version always comes from the folder name.
        require(aType, aFolder, "(dd|mp)\\.txt");
        return fallback;
      }
      case "loinc" -> {
        Path csv = require(aType, aFolder, "loinc\\.csv");
        // Searches the CSV's path relative to the folder, then the folder name, and takes the
        // first number.number it finds; for example, v2.80/x/loinc.csv gives 2.80.
        Matcher m = Pattern.compile("(\\d+\\.\\d+)").matcher(aFolder.relativize(csv).toString() + " " + fallback);
        return m.find() ? m.group(1) : fallback;
      }
      case "snomed" -> {
        // Takes the first eight digits that follow an underscore in the description file's name;
        // for example, x_12345678.txt gives 12345678.
        Matcher m = Pattern.compile("_(\\d{8})").matcher(require(aType, aFolder, "sct2_description_.*\\.txt")
            .getFileName().toString());
        return m.find() ? m.group(1) : fallback;
      }
      default -> {
        // Reached by a DOWNLOAD-tier type that is given a folder, since all four LOCAL types have
        // their own case.
        return fallback;
      }
    }
  }

  private static Path require(DictionaryType aType, Path aFolder, String aFileRegex) throws IOException {
    Pattern p = Pattern.compile("(?i)" + aFileRegex);
    // Searches at most four levels down and matches the whole file name, ignoring case; with
    // several matches the smallest path wins, and with none the error shows the pattern without
    // its backslashes.
    try (Stream<Path> s = Files.walk(aFolder, 4)) {
      return s.filter(Files::isRegularFile).filter(f -> p.matcher(f.getFileName().toString()).matches())
          .min(Comparator.naturalOrder()).orElseThrow(() -> new IOException(aFolder + " is not a " + aType.label()
              + " distribution: it has no file matching " + aFileRegex.replace("\\", "") + "."));
    }
  }

  /** Downloads into {@code aDir} (a zip is unpacked); the version is the file's date. */
  private static String download(URI aUri, Path aDir) throws IOException {
    HttpResponse<InputStream> rsp;
    // Redirects are followed except from HTTPS to HTTP, and the client is closed at the end of the
    // block.
    try (HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
      rsp = client.send(HttpRequest.newBuilder(aUri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
      String name = Path.of(aUri.getPath()).getFileName().toString();
      try (InputStream in = rsp.body()) {
        // The status is checked inside the body's try block, so the stream of a failed response is
        // still closed.
        if (rsp.statusCode() != 200) {
          throw new IOException("Download of " + aUri + " failed: HTTP " + rsp.statusCode() + ".");
        }
        if (name.toLowerCase().endsWith(".zip")) {
          unzip(in, aDir);
        } else {
          // The target folder is freshly created, so this copy does not need REPLACE_EXISTING.
          Files.copy(in, aDir.resolve(name));
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Download of " + aUri + " interrupted.", e);
    }
    // Returns the Last-Modified date as yyyy-MM-dd, or today's UTC date when the header is absent.
    return rsp.headers().firstValue("Last-Modified")
        .map(d -> ZonedDateTime.parse(d, DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDate())
        .orElse(LocalDate.now(ZoneOffset.UTC)).toString();
  }

  private static void unzip(InputStream aIn, Path aDir) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(aIn)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
        // An entry whose normalized path leaves aDir, such as ../x, is refused.
        Path t = aDir.resolve(e.getName()).normalize();
        if (!t.startsWith(aDir)) {
          throw new IOException("Bad zip entry " + e.getName());
        }
        if (e.isDirectory()) {
          Files.createDirectories(t);
        } else {
          // Parent folders are created because a zip need not list its folders as entries.
          Files.createDirectories(t.getParent());
          // Reads the zip stream only up to the end of the current entry.
          Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static void copyTree(Path aFrom, Path aTo) throws IOException {
    try (Stream<Path> s = Files.walk(aFrom)) {
      for (Path p : s.toList()) {
        // Resolving via toString lets a path from one file system be used against another; the
        // walk's root gives an empty relative path, which is aTo itself.
        Path t = aTo.resolve(aFrom.relativize(p).toString());
        // The walk lists a folder before its contents, so each parent exists before its files are
        // copied.
        if (Files.isDirectory(p)) {
          Files.createDirectories(t);
        } else {
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path aDir) throws IOException {
    if (Files.exists(aDir)) {
      try (Stream<Path> s = Files.walk(aDir)) {
        // Reverse order puts every child before its folder, so each folder is empty when it is
        // deleted.
        for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(p);
        }
      }
    }
  }
}
