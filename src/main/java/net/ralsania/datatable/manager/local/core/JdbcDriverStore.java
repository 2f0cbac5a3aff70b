/*
 * Manages JDBC driver jars kept under one folder, one subfolder per installed driver, each with a
 * driver.json describing it. A driver arrives in one of two ways. A catalogue entry is downloaded,
 * hashed while written to a temp file, and stored only if its SHA-256 matches. Jars the user picks
 * are copied after a check that they hold a driver. driverFor lists the installed subfolders,
 * picks one by id or by newest version for a dialect, and loads it into its own URLClassLoader
 * once per id, caching the Driver for later calls.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;

import org.jspecify.annotations.Nullable;

/**
 * The JDBC drivers of the profile folder: the catalogue of drivers downloadable from Maven Central
 * (each jar pinned to its SHA-256), drivers installed from the user's files, and their loading in
 * class loaders of their own.
 */
final class JdbcDriverStore {
    /**
     * The file that marks a subfolder as an installed driver; installed and remove ignore folders
     * without it.
     */
    private static final String INFO = "driver.json";

    /** A catalogue driver: its entry, the jar's path in the repository, its pinned SHA-256 and driver class. */
    record Pinned(JdbcDriverEntry entry, String path, String sha256, String driverClass) {
    }

    /**
     * Each entry's path is relative to the repository base used by install, and its last segment
     * becomes the stored jar's file name.
     */
    static final List<Pinned> CATALOGUE = List.of(
            new Pinned(new JdbcDriverEntry("mariadb-3.5.7", "mariadb", "MariaDB Connector/J", "3.5.7", "LGPL-2.1",
                    "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html", 763697),
                    "org/mariadb/jdbc/mariadb-java-client/3.5.7/mariadb-java-client-3.5.7.jar",
                    "07bb1229dc184f3313a5aef4c5a6b3207c8dbaa09db4a26814c936f004b4c526", "org.mariadb.jdbc.Driver"),
            new Pinned(new JdbcDriverEntry("mysql-9.5.0", "mysql", "MySQL Connector/J", "9.5.0",
                    "GPL-2.0 with the Universal FOSS Exception", "https://www.gnu.org/licenses/old-licenses/gpl-2.0.html",
                    2602851), "com/mysql/mysql-connector-j/9.5.0/mysql-connector-j-9.5.0.jar",
                    "f2ca3dfaf00d4aa311470db7ea3051962944ba0cb60005a2f75467549c39f425", "com.mysql.cj.jdbc.Driver"),
            new Pinned(new JdbcDriverEntry("oracle-23.26.0.0.0", "oracle", "Oracle JDBC (ojdbc11)", "23.26.0.0.0",
                    "Oracle Free Use Terms and Conditions", "https://www.oracle.com/downloads/licenses/oracle-free-license.html",
                    7628025), "com/oracle/database/jdbc/ojdbc11/23.26.0.0.0/ojdbc11-23.26.0.0.0.jar",
                    "ef295bf01374dac7d791b3bc6526d10e8910ecac4645a95a3ca0c01cfc5c21d0", "oracle.jdbc.OracleDriver"),
            new Pinned(new JdbcDriverEntry("postgresql-42.7.15", "postgresql", "PostgreSQL JDBC Driver", "42.7.15",
                    "BSD-2-Clause", "https://jdbc.postgresql.org/license/", 1223422),
                    "org/postgresql/postgresql/42.7.15/postgresql-42.7.15.jar",
                    "9776fca62dfc84f312d5c1aff9791f6f3cf56d518a8eca4a3a8dca7a95ef8881", "org.postgresql.Driver"));

    /** What {@code driver.json} holds. */
    private record Info(String id, String dialect, String version, String driverClass, boolean fromCatalogue) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path folder;
    /** Drivers loaded in this session; a removed driver stays loaded until the program restarts. */
    private final Map<String, Driver> loaded = new ConcurrentHashMap<>();

    JdbcDriverStore(Path aFolder) {
        folder = aFolder;
    }

    /**
     * Throws IllegalArgumentException for an id outside the catalogue, which install passes on
     * unchanged.
     */
    static Pinned pinned(String aEntryId) {
        return CATALOGUE.stream().filter(p -> p.entry().id().equals(aEntryId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No catalogue driver " + aEntryId + "."));
    }

    List<InstalledJdbcDriver> installed() throws IOException {
        // A folder not yet created means nothing is installed, so an empty list is returned
        // instead of an error.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<InstalledJdbcDriver> res = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(folder)) {
            // Sorted by path so the list order is stable; a driver.json that cannot be parsed
            // makes the whole listing fail with Jackson's IOException.
            for (Path d : dirs.sorted().toList()) {
                if (Files.isRegularFile(d.resolve(INFO))) {
                    Info i = JSON.readValue(d.resolve(INFO).toFile(), Info.class);
                    res.add(new InstalledJdbcDriver(i.id(), i.dialect(), i.version(), i.driverClass(), d, i.fromCatalogue()));
                }
            }
        }
        return res;
    }

    /** The driver of a profile: the one it names, else the newest installed for its dialect. */
    Driver driverFor(String aDialect, @Nullable String aDriverId) throws IOException {
        // With an id, only that driver matches; without one, every driver whose dialect matches
        // case-insensitively competes and the highest version wins. The folder is read anew on
        // each call.
        InstalledJdbcDriver d = installed().stream()
                .filter(x -> aDriverId != null ? x.id().equals(aDriverId) : x.dialect().equalsIgnoreCase(aDialect))
                .max(Comparator.comparing(InstalledJdbcDriver::version, JdbcDriverStore::compareVersions)).orElse(null);
        if (d == null) {
            throw new IOException(aDriverId != null ? "The JDBC driver " + aDriverId + " is not installed."
                    : "No JDBC driver for " + aDialect + " is installed.");
        }
        // Loading happens once per id for the program's run; later calls reuse the Driver even if
        // its files were replaced on disk.
        Driver res = loaded.get(d.id());
        if (res == null) {
            res = load(jars(d.directory()), d.driverClass());
            loaded.put(d.id(), res);
        }
        return res;
    }

    /**
     * Splits both strings on runs of non-digits and compares the numeric parts in order; when one
     * list is a prefix of the other, the longer one wins. Example: 42.7.15 beats 42.7.9 because 15
     * > 9, and 1.2.1 beats 1.2. A leading non-digit yields an empty first part, which is compared
     * as text.
     */
    private static int compareVersions(String aA, String aB) {
        String[] a = aA.split("\\D+");
        String[] b = aB.split("\\D+");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = a[i].isEmpty() || b[i].isEmpty() ? a[i].compareTo(b[i])
                    : Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    private static List<Path> jars(Path aDir) throws IOException {
        try (Stream<Path> s = Files.list(aDir)) {
            // Only files ending in .jar are used, sorted by path so the class loader's search
            // order is fixed.
            return s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
    }

    /** The driver class {@code aClass} (any driver the jars declare when null), in a class loader of its own. */
    private static Driver load(List<Path> aJars, @Nullable String aClass) throws IOException {
        URL[] urls = new URL[aJars.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = aJars.get(i).toUri().toURL();
            } catch (MalformedURLException ex) {
                throw new IOException(ex);
            }
        }
        // The parent is the platform class loader, so classes on the application's class path are
        // not visible to the driver, and each driver's classes stay apart from those of other
        // drivers.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        try {
            // The jars' service declarations are tried first, taking the first driver of the
            // wanted class, or any driver when none is named; only after that is the named class
            // instantiated through its no-arg constructor.
            for (Driver d : ServiceLoader.load(Driver.class, loader)) {
                if (aClass == null || d.getClass().getName().equals(aClass)) {
                    return d;
                }
            }
            if (aClass != null) {
                return (Driver) loader.loadClass(aClass).getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | LinkageError | java.util.ServiceConfigurationError ex) {
            // Class-loading and service-file errors are turned into IOException so callers deal
            // with one failure type.
            throw new IOException("The JDBC driver could not be loaded: " + ex, ex);
        }
        throw new IOException("The files hold no JDBC driver.");
    }

    InstalledJdbcDriver installFromFiles(String aDialect, List<Path> aJars) throws IOException {
        if (aJars.isEmpty()) {
            throw new IOException("No driver files were given.");
        }
        Driver d = load(aJars, null);
        // The version comes from the manifest's Implementation-Version when the driver's package
        // has one, else from the driver's major and minor version, for example 42.7.
        String version = d.getClass().getPackage().getImplementationVersion();
        if (version == null) {
            version = d.getMajorVersion() + "." + d.getMinorVersion();
        }
        // Ids never reuse an existing folder: for dialect x and version 1.0, x-1.0-files is tried
        // first, then x-1.0-files-2, x-1.0-files-3 and so on.
        String id = aDialect + "-" + version + "-files";
        for (int n = 2; Files.exists(folder.resolve(id)); n++) {
            id = aDialect + "-" + version + "-files-" + n;
        }
        Path dir = Files.createDirectories(folder.resolve(id));
        for (Path jar : aJars) {
            // Files.copy fails if the target exists, which here happens only when two given jars
            // share a file name.
            Files.copy(jar, dir.resolve(jar.getFileName().toString()));
        }
        // The load above checks the jars before anything is copied; the class it found is recorded
        // so later loads pick that same class.
        return store(dir, new Info(id, aDialect, version, d.getClass().getName(), false));
    }

    /** Downloads a catalogue driver, checks it against its pinned SHA-256 and stores it. */
    InstalledJdbcDriver install(String aEntryId, IDatabaseConnectSupport.DownloadProgress aProgress) throws IOException {
        Pinned p = pinned(aEntryId);
        // The repository base can be overridden by a system property; a trailing slash is added
        // when missing so resolve appends the path instead of replacing the last segment.
        String base = System.getProperty(DatabaseSupport.PROPERTY_DRIVER_REPOSITORY, "https://repo1.maven.org/maven2/");
        URI uri = URI.create(base.endsWith("/") ? base : base + "/").resolve(p.path());
        Files.createDirectories(folder);
        // The temp file sits inside the drivers folder, and the finally block removes it whenever
        // it was not moved into place.
        Path tmp = Files.createTempFile(folder, "download", ".part");
        try (HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
            HttpResponse<InputStream> res = http.send(HttpRequest.newBuilder(uri).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = res.body(); OutputStream out = new DigestOutputStream(Files.newOutputStream(tmp), sha)) {
                // Checked inside the try so the response body is still closed when the status is
                // not 200.
                if (res.statusCode() != 200) {
                    throw new IOException("The download of " + uri + " failed with HTTP status " + res.statusCode() + ".");
                }
                // Progress uses the Content-Length header, or the catalogue's recorded size when
                // the server sends none.
                long total = res.headers().firstValueAsLong("Content-Length").orElse(p.entry().sizeBytes());
                byte[] buf = new byte[65536];
                long done = 0;
                for (int n; (n = in.read(buf)) >= 0;) {
                    out.write(buf, 0, n);
                    done += n;
                    // The callback returning false or the thread being interrupted aborts
                    // mid-download, and the partial temp file is then deleted in finally.
                    if (!aProgress.progress(done, total) || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("The download of " + p.entry().displayName() + " was aborted.");
                    }
                }
            }
            // Compared only after the streams are closed, so the digest covers every byte written;
            // on a mismatch nothing is stored.
            if (!HexFormat.of().formatHex(sha.digest()).equalsIgnoreCase(p.sha256())) {
                throw new IOException("The download of " + p.entry().displayName() + " " + p.entry().version()
                        + " does not match its pinned SHA-256; it was not stored.");
            }
            Path dir = folder.resolve(aEntryId);
            // An existing installation of the same entry is deleted first, so reinstalling
            // replaces it rather than mixing files.
            deleteTree(dir);
            Files.createDirectories(dir);
            // After this move the temp file no longer exists, so deleteIfExists in finally does
            // nothing.
            Files.move(tmp, dir.resolve(p.path().substring(p.path().lastIndexOf('/') + 1)));
            return store(dir, new Info(aEntryId, p.entry().dialect(), p.entry().version(), p.driverClass(), true));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching the exception cleared, then reports the
            // abort as InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("The download of " + p.entry().displayName() + " was aborted.");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static InstalledJdbcDriver store(Path aDir, Info aInfo) throws IOException {
        // driver.json is written after the jars are in place, so the folder counts as installed
        // only once it is complete.
        JSON.writeValue(aDir.resolve(INFO).toFile(), aInfo);
        return new InstalledJdbcDriver(aInfo.id(), aInfo.dialect(), aInfo.version(), aInfo.driverClass(), aDir,
                aInfo.fromCatalogue());
    }

    void remove(String aDriverId) throws IOException {
        // The normalized path must sit directly inside the folder and contain driver.json, so ids
        // with separators or .. segments, and folders that hold no driver, are refused.
        Path dir = folder.resolve(aDriverId).normalize();
        if (!dir.getParent().equals(folder.normalize()) || !Files.isRegularFile(dir.resolve(INFO))) {
            throw new IOException("No installed driver " + aDriverId + ".");
        }
        deleteTree(dir);
    }

    private static void deleteTree(Path aDir) throws IOException {
        if (Files.isDirectory(aDir)) {
            try (Stream<Path> s = Files.walk(aDir)) {
                // Reverse path order lists each file before the directory holding it, so every
                // directory is empty when it is deleted.
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
