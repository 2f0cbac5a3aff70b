/*
 * Describes one example a user can open: a display name, a URL string, an optional file type, a
 * description and a library name. getAsURI turns the URL into a URI.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Getter
@ToString
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = Example.ExampleBuilder.class)
public class Example {

  /**
   * Used only to record URL parse failures.
   */
  private static final System.Logger LOGGER = System.getLogger(Example.class.getName());

  @NonNull
  private final String name;
  @NonNull
  private final String url;
  @Nullable
  private final FileType type;
  @Nullable
  private final String description;
  @Nullable
  private final String libname;

  @JsonIgnore
  public @Nullable URI getAsURI() {
    try {
      // The url field cannot be null, so only a malformed string fails here. The failure is logged
      // at ERROR and reported as null instead of thrown.
      return new URI(url);
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      return null;
    }
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class ExampleBuilder {}

}
