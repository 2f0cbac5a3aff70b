package net.ralsania.datatable.dictionary;

/** How a dictionary reaches the store: downloaded freely, or installed from a folder the user supplies. */
public enum Tier {
  /**
   * Only this tier may be requested without a local folder; a LOCAL request without one fails.
   */
  DOWNLOAD,
  LOCAL
}
