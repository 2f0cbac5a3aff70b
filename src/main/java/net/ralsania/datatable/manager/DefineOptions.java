package net.ralsania.datatable.manager;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Options of a generated define.xml: scan the data for value-level metadata, the CT packages it
 * declares, and the implementation guide (metadata store product key) of its data sets.
 */
@Value
@Builder
public class DefineOptions {
  boolean valueLevel;
  /**
   * Builder.Default keeps this an empty list, not null, when the builder leaves it unset.
   */
  @Builder.Default List<String> ctPackages = List.of();
  @Nullable String igVersion;
}
