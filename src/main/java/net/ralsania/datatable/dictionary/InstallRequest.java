package net.ralsania.datatable.dictionary;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Install one dictionary: from a local folder, or (no folder) by download.
 *
 * @param expectedVersion for a re-install, the installed version it replaces
 */
public record InstallRequest(String type, @Nullable Path localPath, @Nullable String expectedVersion) {

  /**
   * A fresh install: no expected version, so skipInstalled may skip it and no version mismatch is
   * noted.
   */
  public InstallRequest(String aType, @Nullable Path aLocalPath) {
    this(aType, aLocalPath, null);
  }

  public static InstallRequest reinstall(String aType, Path aLocalPath, String aExpectedVersion) {
    return new InstallRequest(aType, aLocalPath, aExpectedVersion);
  }
}
