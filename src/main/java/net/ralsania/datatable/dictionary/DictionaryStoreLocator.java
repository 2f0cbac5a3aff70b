package net.ralsania.datatable.dictionary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.jspecify.annotations.Nullable;

/**
 * Where the dictionary store is: the environment variable {@code COREJ_DICTIONARIES_DIR} outranks
 * the system property {@code corej.dictionariesDir}.
 */
public final class DictionaryStoreLocator {

  private DictionaryStoreLocator() {
  }

  /** The configured store, {@code null} when neither setting names one. */
  public static @Nullable Path configuredStore() {
    String env = System.getenv("COREJ_DICTIONARIES_DIR");
    // A blank environment variable counts as unset, so the property applies.
    String value = env != null && !env.isBlank() ? env : System.getProperty("corej.dictionariesDir");
    return value == null || value.isBlank() ? null : Path.of(value.trim());
  }

  /** The default store: {@code dictionaries} in the user's {@code .ralsaniaDataBrowser} folder. */
  public static Path defaultStore(@Nullable Path aApplicationDirectory) {
    String home = System.getProperty("user.home");
    if ((home == null || home.isBlank()) && aApplicationDirectory != null) {
      return aApplicationDirectory.resolve("dictionaries");
    }
    // With no user home and no application directory, this path is relative to the working
    // directory.
    return Path.of(home == null ? "" : home, ".ralsaniaDataBrowser", "dictionaries");
  }

  /** Creates the store folder, readable by its owner only where the file system allows. */
  public static void createPrivateDirectories(Path aStore) throws IOException {
    // Permissions are set only when this call creates the folder; an existing store keeps its own.
    // Parent folders get default permissions.
    if (!Files.isDirectory(aStore)) {
      Files.createDirectories(aStore);
      try {
        Files.setPosixFilePermissions(aStore, PosixFilePermissions.fromString("rwx------"));
      } catch (UnsupportedOperationException e) {
        // not a POSIX file system
      }
    }
  }
}
