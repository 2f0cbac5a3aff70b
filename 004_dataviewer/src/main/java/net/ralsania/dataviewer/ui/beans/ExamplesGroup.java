/*
 * One named group of examples inside Examples. The name is required, but the examples array may be
 * null.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@Builder
@ToString
@RequiredArgsConstructor
@JsonDeserialize(builder = ExamplesGroup.ExamplesGroupBuilder.class)
public class ExamplesGroup {
  
  @NonNull
  private final String name;
  /**
   * Left out of toString so the printed group shows only its name.
   */
  @ToString.Exclude
  private final Example[] examples;

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class ExamplesGroupBuilder {}

}
