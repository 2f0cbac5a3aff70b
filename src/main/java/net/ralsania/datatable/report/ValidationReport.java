package net.ralsania.datatable.report;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A validation report as read from its file: the findings of each data set, the run summary and
 * the further parts (rules, data sets) the format reports.
 */
public final class ValidationReport {

  /** A part of the report as plain columns and rows (values are strings, numbers or {@code null}). */
  public record ReportTable(List<String> columns, List<Object[]> rows) {
  }

  /** The columns of {@link #findingsTable()}; {@code row_index} is 0-based, empty without a row. */
  public static final List<String> FINDING_COLUMNS = List.of("ruleId", "severity", "message", "domain",
      "row_index", "location_variables", "values", "scope", "kind", "executability", "source");

  @Getter
  private final ValidationRunSummary summary;
  @Getter
  private final List<ValidationFinding> findings;
  private final Map<String, ValidationReportMember> members = new LinkedHashMap<>();
  private final Map<ReportPart, ReportTable> parts = new EnumMap<>(ReportPart.class);

  public ValidationReport(ValidationRunSummary aSummary, List<ValidationFinding> aFindings,
      Map<ReportPart, ReportTable> aParts) {
    summary = aSummary;
    findings = List.copyOf(aFindings);
    parts.putAll(aParts);
    Map<String, List<ValidationFinding>> byDataset = new LinkedHashMap<>();
    for (ValidationFinding f : findings) {
      byDataset.computeIfAbsent(f.datasetKey(), k -> new ArrayList<>()).add(f);
    }
    // The key is upper case, but the member keeps the name as its first finding spelled it.
    byDataset.forEach((k, l) -> members.put(k, new ValidationReportMember(l.get(0).getLocation().getDataset(), l)));
  }

  /** The findings of the data set named {@code aName} (any case), {@code null} when it has none. */
  public @Nullable ValidationReportMember getMember(String aName) {
    // aName must not be null.
    return members.get(aName.toUpperCase(Locale.ROOT));
  }

  public @Nullable ReportTable part(ReportPart aPart) {
    return parts.get(aPart);
  }

  /** One row per finding, in {@link #FINDING_COLUMNS}. */
  public ReportTable findingsTable() {
    List<Object[]> rows = new ArrayList<>();
    for (ValidationFinding f : findings) {
      RowFindingSlab s = f.getRows();
      // A finding without rows still gives one table row, with no row index and no values.
      int n = Math.max(1, s.rowCount());
      for (int i = 0; i < n; i++) {
        // Both a padding row and a value set without a known row give -1, and so an empty
        // row_index.
        int row = i < s.rowCount() ? s.rowIndexAt(i) : -1;
        List<String> values = new ArrayList<>();
        // The i bound leaves values empty on the padding row, where the slab has no entry.
        for (int v = 0; i < s.rowCount() && v < f.getVariableNames().size(); v++) {
          // For example, "AESEV=MILD"; a missing value reads "AESEV=null".
          values.add(f.getVariableNames().get(v) + "=" + s.valueAt(i, v));
        }
        // Anchors are left out of location_variables but stay in values.
        rows.add(new Object[] { f.getRuleId(), f.getSeverity() == null ? null : f.getSeverity().getJsonValue(),
            f.getMessage(), f.getLocation().getDataset(), row >= 0 ? Long.valueOf(row) : null,
            String.join(", ", f.getLocation().getVariableNames().stream()
                .filter(x -> !f.getLocation().isHiddenAnchorIdentity(x)).toList()), String.join(", ", values),
            f.getScope().toJson(), f.getKind().getJsonValue(), f.getExecutability(), f.getSource() });
      }
    }
    return new ReportTable(FINDING_COLUMNS, rows);
  }
}
