/*
 * Pairs a user-chosen name with a condition so a filter can be saved and applied again later. Both
 * fields are required.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import net.ralsania.datatable.condition.ICondition;

@Getter
@ToString
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonDeserialize(builder = MemorizedFilter.MemorizedFilterBuilder.class)
public class MemorizedFilter {

  /**
   * A null name or condition makes the constructor or builder throw NullPointerException.
   */
  @NonNull
  private final String name;
  @NonNull
  private final ICondition condition;

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class MemorizedFilterBuilder {}

}
