/*
 * Carries the HTTP status and a coarse Kind for a refused Unity Catalog request, so callers can
 * react to the cause without parsing messages. of searches the error code and message together,
 * upper-cased, for phrases in a fixed order, and the first match wins. Status-based kinds come
 * only after the phrase checks.
 */
package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.util.Locale;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** Unity Catalog refused a request; {@link #getKind()} tells why. */
@Getter
public class UnityCatalogException extends IOException {
  private static final long serialVersionUID = 1L;

  public enum Kind {
    PERMISSION_DENIED, EXTERNAL_USE_SCHEMA_MISSING, EXTERNAL_ACCESS_DISABLED, FINE_GRAINED_SECURITY,
    NOT_FOUND, OTHER
  }

  private final int status;
  private final Kind kind;

  public UnityCatalogException(final int aStatus, final Kind aKind, final String aMessage) {
    super(aMessage);
    status = aStatus;
    kind = aKind;
  }

  /** Classifies an error answer by its HTTP status, error code and message. */
  static UnityCatalogException of(final int aStatus, final @Nullable String aErrorCode,
                                  final String aMessage)
  {
    final String code = aErrorCode == null ? "" : aErrorCode;
    // For example, code PERMISSION_DENIED with message "External data access is disabled" matches
    // EXTERNAL DATA ACCESS first, giving EXTERNAL_ACCESS_DISABLED rather than PERMISSION_DENIED.
    final String text = (code + " " + aMessage).toUpperCase(Locale.ROOT);
    final Kind kind;
    if (text.contains("EXTERNAL USE SCHEMA")) {
      kind = Kind.EXTERNAL_USE_SCHEMA_MISSING;
    }
    else if (text.contains("EXTERNAL DATA ACCESS")) {
      kind = Kind.EXTERNAL_ACCESS_DISABLED;
    }
    else if (text.contains("ROW FILTER") || text.contains("COLUMN MASK")) {
      kind = Kind.FINE_GRAINED_SECURITY;
    }
    else if (aStatus == 404 || code.endsWith("DOES_NOT_EXIST") || code.equals("NOT_FOUND")) {
      kind = Kind.NOT_FOUND;
    }
    else if (aStatus == 403 || code.equals("PERMISSION_DENIED")) {
      kind = Kind.PERMISSION_DENIED;
    }
    else {
      kind = Kind.OTHER;
    }
    return new UnityCatalogException(aStatus, kind, aMessage);
  }
}
