/*
 * Immutable value holding the metadata of a validation run: source file, engine, timing, standard
 * and settings, plus free properties and notes. Lombok generates the getters, equals and a
 * builder. Scalar fields may be null, and any list left unset in the builder defaults to an empty
 * immutable list.
 */
package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** What a report tells of its run: the file, the engine, when, and against which standard. */
@Value
@Builder
public class ValidationRunInfo {
  @Nullable String format;
  @Nullable String source;
  @Nullable String engineName;
  @Nullable String engineVersion;
  @Nullable String generatedAt;
  @Nullable String runtimeText;
  @Nullable Double runtimeSeconds;
  @Nullable String standard;
  @Nullable String version;
  @Nullable String subStandard;
  @Builder.Default List<String> ctPackages = List.of();
  @Nullable String defineXmlVersion;
  @Nullable String useCase;
  @Nullable String issueLimitPerRule;
  @Nullable String issueLimitPerDataset;
  @Builder.Default List<ReportProperty> properties = List.of();
  @Builder.Default List<String> notes = List.of();
}
