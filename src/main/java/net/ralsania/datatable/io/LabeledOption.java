package net.ralsania.datatable.io;

import org.jspecify.annotations.Nullable;

/** An option value with an optional label shown instead of it. */
public record LabeledOption(String value, @Nullable String label) {

  public static LabeledOption of(final String aValue) {
    return new LabeledOption(aValue, null);
  }

  /** The label, or the value when there is none. */
  public String displayLabel() {
    // A blank label counts as none, so the value is shown instead.
    return label == null || label.isBlank() ? value : label;
  }
}
