package net.ralsania.datatable.exporter;

/** Progress of an export; a total below 1 is unknown. */
public record ExportProgressEvent(EventType type, long exportedRows, long totalRows) {

  /**
   * Check totalRows before computing a fraction: below 1 it means unknown, not zero.
   */
  public enum EventType {
    EXPORT_STARTED,
    METADATA_EXPORTED,
    ROW_EXPORTED,
    EXPORT_DONE,
    EXPORT_FAILED
  }
}
