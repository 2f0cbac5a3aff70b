/*
 * One remembered check of a library: its URI, when it was last used in epoch milliseconds, and a
 * string-to-string value map that reads as empty when absent.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonDeserialize(builder = CoreCheckHistoryEntry.CoreCheckHistoryEntryBuilder.class)
public class CoreCheckHistoryEntry {

  /**
   * Lombok's NonNull makes the constructor and builder throw NullPointerException on a null URI,
   * so CoreCheckHistory can call getLibraryUri without a null check.
   */
  @NonNull
  private final String libraryUri;
  private final long lastUsedEpochMs;

  private final Map<String, String> values;

  public Map<String, String> getValues() {
    // A null map is reported as an immutable empty map, so callers never receive null.
    return (values != null) ? values : Map.of();
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class CoreCheckHistoryEntryBuilder { }

}
