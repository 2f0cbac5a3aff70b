package net.ralsania.datatable.report;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One run property of a report (e.g. a dictionary version), as the report names it. */
@Value
public class ReportProperty {
  /**
   * The report's own field name; label is its display form.
   */
  String key;
  @Nullable String label;
  @Nullable String value;
}
