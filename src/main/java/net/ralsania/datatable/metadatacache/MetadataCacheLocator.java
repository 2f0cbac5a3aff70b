package net.ralsania.datatable.metadatacache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Where the metadata store (one zip file) is: the environment variable {@code CDISC_METADATA_STORE}
 * outranks the system property {@code cdisc.metadata.store}.
 */
public final class MetadataCacheLocator {

  private MetadataCacheLocator() {
  }

  public static @Nullable Path configuredStore() {
    String env = System.getenv("CDISC_METADATA_STORE");
    // A blank environment variable falls through to the system property. A blank property gives
    // null.
    String value = env != null && !env.isBlank() ? env : System.getProperty("cdisc.metadata.store");
    return value == null || value.isBlank() ? null : Path.of(value.trim());
  }

  /** {@code metadata-cache.zip} in the user's {@code .ralsaniaDataBrowser} folder. */
  public static Path defaultStore() {
    // Without user.home this is a relative path under the working directory.
    return Path.of(System.getProperty("user.home", ""), ".ralsaniaDataBrowser", "metadata-cache.zip");
  }

  public static void createDirectories(Path aDir) throws IOException {
    Files.createDirectories(aDir);
  }
}
