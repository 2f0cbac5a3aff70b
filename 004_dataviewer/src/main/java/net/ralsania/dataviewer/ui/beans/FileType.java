/*
 * The two kinds of file an example can point to.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public enum FileType {

  LIBRARY,
  TABLE;

  @JsonCreator
  public static @Nullable FileType fromString(@Nullable String value) {
    if (value == null) {
      return null;
    }
    // Matching ignores case, so "table" gives TABLE. An unknown name throws
    // IllegalArgumentException.
    return FileType.valueOf(value.toUpperCase(Locale.ROOT));
  }

}
