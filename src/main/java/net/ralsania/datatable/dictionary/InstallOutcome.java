package net.ralsania.datatable.dictionary;

import org.jspecify.annotations.Nullable;

/** What an install did for one dictionary. */
public record InstallOutcome(String type, Status status, @Nullable String version, @Nullable String detail) {

  public enum Status {
    INSTALLED,
    /**
     * The dry-run result: all checks passed and nothing was written.
     */
    VALID,
    SKIPPED,
    ABORTED,
    FAILED
  }
}
