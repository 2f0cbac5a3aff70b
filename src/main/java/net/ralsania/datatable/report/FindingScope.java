package net.ralsania.datatable.report;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** What a finding points at: a whole data set, a row or a variable (column). */
public enum FindingScope {
  DATASET,
  ROW,
  VARIABLE;

  public String toJson() {
    // For example, VARIABLE gives "variable".
    return name().toLowerCase(Locale.ROOT);
  }

  /** The scope of a report table's {@code scope} cell, {@code null} when it names none. */
  public static @Nullable FindingScope fromJson(@Nullable String aValue) {
    // Case and surrounding blanks are ignored; null or an unknown name gives null.
    for (FindingScope s : values()) {
      if (s.toJson().equalsIgnoreCase(aValue == null ? "" : aValue.trim())) {
        return s;
      }
    }
    return null;
  }
}
