/*
 * Holds examples in named groups, read as JSON from any location a URI can open through its URL.
 * Jackson builds the object through the builder. The accessors hand out the group array as a copy,
 * by count, or by index.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@Builder
@RequiredArgsConstructor
@JsonDeserialize(builder = Examples.ExamplesBuilder.class)
public class Examples {

  private final ExamplesGroup @Nullable [] groups;

  public static Examples loadFrom(URI aUri) throws IOException {
    // Try-with-resources closes the stream whether or not parsing succeeds. A fresh ObjectMapper
    // is made on each call.
    try (InputStream in = aUri.toURL().openStream()) {
      ObjectMapper om = new ObjectMapper();
      return om.readValue(in, Examples.class);
    }
  }

  public ExamplesGroup @Nullable [] getGroups() {
    if (this.groups == null) {
      return null;
    }
    return Arrays.copyOf(this.groups, this.groups.length);
  }

  @JsonIgnore
  public int getGroupsCount() {
    // A null group array counts as zero groups, so loops over getGroup are skipped.
    return this.groups != null ? this.groups.length : 0;
  }

  @JsonIgnore
  public ExamplesGroup getGroup(int aIndex) {
    // Fails with a NullPointerException naming groups when there are none, and with
    // ArrayIndexOutOfBoundsException for an index outside 0 to count minus one.
    return Objects.requireNonNull(this.groups, "groups")[aIndex];
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class ExamplesBuilder {}

}
