package net.ralsania.datatable.report;

import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The run information of a report and what its format reports, as capability keys such as
 * {@code REPORTS_RULES} or {@code REPORTS_DATASETS}.
 */
public final class ValidationRunSummary {
  @Getter
  private final @Nullable ValidationRunInfo runInfo;
  private final Set<String> capabilities;

  public ValidationRunSummary(@Nullable ValidationRunInfo aRunInfo, Set<String> aCapabilities) {
    runInfo = aRunInfo;
    // Copied into an immutable set, so later changes to the caller's set do not show here;
    // Set.copyOf throws on a null set or null element.
    capabilities = Set.copyOf(aCapabilities);
  }

  public boolean has(String aCapability) {
    return capabilities.contains(aCapability);
  }
}
