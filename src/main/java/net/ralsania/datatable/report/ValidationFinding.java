package net.ralsania.datatable.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * One finding of a validation report: the rule, severity and message, the location, and the
 * rows with the values of the finding's variables.
 */
@Getter
public final class ValidationFinding {

  @Getter
  @RequiredArgsConstructor
  public enum Severity {
    REJECT("Reject"), ERROR("Error"), WARNING("Warning"), NOTICE("Notice"), INFO("Info");

    private final String jsonValue;

    public static @Nullable Severity fromJson(@Nullable String aValue) {
      for (Severity s : values()) {
        // Ignores case and blanks, so " error " gives ERROR; null or unknown text gives null.
        if (s.jsonValue.equalsIgnoreCase(aValue == null ? "" : aValue.trim())) {
          return s;
        }
      }
      return null;
    }
  }

  @Getter
  @RequiredArgsConstructor
  public enum Kind {
    ISSUE("issue"), EXECUTION_ERROR("execution error");

    private final String jsonValue;
  }

  private final @Nullable String ruleId;
  private final @Nullable Severity severity;
  private final Kind kind;
  private final @Nullable String message;
  private final @Nullable String executability;
  private final String source;
  private final ValidationFindingLocation location;
  /** The variables {@link #getRows()} holds values of, in the order of those values. */
  private final List<String> variableNames;
  private final RowFindingSlab rows;

  public ValidationFinding(@Nullable String aRuleId, @Nullable Severity aSeverity, Kind aKind,
      @Nullable String aMessage, @Nullable String aExecutability, String aSource,
      ValidationFindingLocation aLocation, List<String> aVariableNames, RowFindingSlab aRows) {
    ruleId = aRuleId;
    severity = aSeverity;
    kind = aKind;
    message = aMessage;
    executability = aExecutability;
    source = aSource;
    location = aLocation;
    // Copied so the list cannot change later; its order has to match the slab's value arrays.
    variableNames = List.copyOf(aVariableNames);
    rows = aRows;
  }

  public boolean containsRow(int aRow) {
    // Negative rows never match, so a value set at -1 is on no row.
    return aRow >= 0 && rows.rowIndicesStream().anyMatch(r -> r == aRow);
  }

  /** The number of real rows (index 0 or more) the finding stands on. */
  public int getRowCount() {
    // -1 entries are left out. For example, rows {-1} count 0, so the finding is a variable or
    // data-set finding.
    return (int) rows.rowIndicesStream().filter(r -> r >= 0).count();
  }

  /** The location's variables that carry no value in this finding, anchors left out. */
  public List<String> getNamedColumns() {
    List<String> out = new ArrayList<>();
    for (String n : location.getVariableNames()) {
      // Located variables with no value in this finding, compared ignoring case.
      if (!location.isHiddenAnchorIdentity(n) && variableNames.stream().noneMatch(n::equalsIgnoreCase)) {
        out.add(n);
      }
    }
    return out;
  }

  public FindingScope getScope() {
    // A real row wins; otherwise a visible variable makes VARIABLE, and only anchors or no
    // variables make DATASET.
    if (getRowCount() > 0) {
      return FindingScope.ROW;
    }
    boolean named = location.getVariableNames().stream().anyMatch(n -> !location.isHiddenAnchorIdentity(n));
    return named ? FindingScope.VARIABLE : FindingScope.DATASET;
  }

  String datasetKey() {
    // Upper case, so data sets differing only in case share one member.
    return location.getDataset().toUpperCase(Locale.ROOT);
  }
}
