package net.ralsania.datatable.report;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.Getter;

/**
 * Where a finding points: its data set and variables. Hidden anchor identities are variables the
 * reader added to identify the row (e.g. {@code USUBJID}), not variables the finding is about.
 */
@Getter
public final class ValidationFindingLocation {
  private final String dataset;
  private final List<String> variableNames;
  /**
   * Expected in upper case: isHiddenAnchorIdentity upper-cases only the name it is given.
   */
  private final Set<String> hiddenAnchors;

  public ValidationFindingLocation(String aDataset, List<String> aVariableNames, Set<String> aHiddenAnchors) {
    dataset = aDataset;
    variableNames = List.copyOf(aVariableNames);
    hiddenAnchors = Set.copyOf(aHiddenAnchors);
  }

  public boolean isHiddenAnchorIdentity(String aName) {
    // null is never an anchor.
    return aName != null && hiddenAnchors.contains(aName.toUpperCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    // For example, AE[AETERM, USUBJID].
    return dataset + variableNames;
  }
}
