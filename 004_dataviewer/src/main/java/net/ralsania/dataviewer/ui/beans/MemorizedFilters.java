/*
 * Keeps the user's saved filters as an array that is never changed in place. add and remove each
 * return a new instance built with toBuilder, so callers must keep the returned object. Filters
 * are found and removed by name.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
@ToString
@RequiredArgsConstructor
@JsonDeserialize(builder = MemorizedFilters.MemorizedFiltersBuilder.class)
public class MemorizedFilters {

  private final MemorizedFilter @Nullable [] filters;

  public MemorizedFilter @Nullable [] getFilters() {
    if (filters == null) {
      return null;
    }
    // A copy is returned, so changing it leaves this instance unchanged.
    return Arrays.copyOf(filters, filters.length);
  }

  @JsonIgnore
  public Stream<MemorizedFilter> stream() {
    if (filters == null) {
      // With no filters, all stream-based methods see an empty stream instead of failing.
      return Stream.empty();
    }
    return Arrays.stream(filters);
  }

  @JsonIgnore
  public boolean containsName(String aName) {
    return stream().anyMatch(f -> f.getName().equals(aName));
  }

  @JsonIgnore
  public MemorizedFilters add(MemorizedFilter aFilter) {
    // The new list is needed because Stream.toList is unmodifiable. Names are not checked here, so
    // callers that want unique names must test containsName first.
    List<MemorizedFilter> list = new ArrayList<>(stream().toList());
    list.add(aFilter);
    return toBuilder().filters(list.toArray(MemorizedFilter[]::new)).build();
  }

  @JsonIgnore
  public MemorizedFilters remove(String aName) {
    MemorizedFilter[] remaining = stream().filter(f -> !f.getName().equals(aName)).toArray(MemorizedFilter[]::new);
    // Removing the last filter stores null rather than an empty array, so getFilters then returns
    // null. Every filter with the given name is removed.
    return toBuilder().filters(remaining.length == 0 ? null : remaining).build();
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class MemorizedFiltersBuilder {}

}
