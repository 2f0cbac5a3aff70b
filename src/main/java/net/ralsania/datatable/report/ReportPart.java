package net.ralsania.datatable.report;

/** The parts of a report that can be read as tables besides its findings. */
public enum ReportPart {
  /**
   * Each part that is present is read as one ReportTable of the report.
   */
  RULES,
  DATASETS
}
