/*
 * Maps each camelCase method to a snake_case key in the underlying ApiResource for a sponsor model
 * dataset record. The getter used depends on the field's type: getString for text, getBoolean for
 * flags, getInt for the build order and getStringList for key lists. The interface holds no state
 * and does no validation, so a wrong key string just reads a different or absent field.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SponsorModelDataset extends ApiResource {
  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  /**
   * Flags come back as Optional<Boolean>, so callers must handle the empty case rather than assume
   * false.
   */
  default Optional<Boolean> isBasicStd() {
    return getBoolean("is_basic_std");
  }

  default Optional<String> implementedDatasetClass() {
    return getString("implemented_dataset_class");
  }

  default Optional<String> xmlPath() {
    return getString("xml_path");
  }

  default Optional<String> xmlTitle() {
    return getString("xml_title");
  }

  default Optional<String> structure() {
    return getString("structure");
  }

  default Optional<String> purpose() {
    return getString("purpose");
  }

  /**
   * Unlike the scalar accessors, list fields return a plain List rather than an Optional, so
   * callers iterate it directly.
   */
  default List<String> keys() {
    return getStringList("keys");
  }

  default List<String> sortKeys() {
    return getStringList("sort_keys");
  }

  default Optional<Boolean> isCdiscStd() {
    return getBoolean("is_cdisc_std");
  }

  default Optional<String> sourceIg() {
    return getString("source_ig");
  }

  default Optional<String> standardRef() {
    return getString("standard_ref");
  }

  default Optional<String> comment() {
    return getString("comment");
  }

  default Optional<String> igComment() {
    return getString("ig_comment");
  }

  default Optional<Boolean> mapDomainFlag() {
    return getBoolean("map_domain_flag");
  }

  default Optional<Boolean> supplQualFlag() {
    return getBoolean("suppl_qual_flag");
  }

  default Optional<Boolean> includeInRaw() {
    return getBoolean("include_in_raw");
  }

  default Optional<Boolean> genRawSeqnoFlag() {
    return getBoolean("gen_raw_seqno_flag");
  }

  /**
   * Returns OptionalInt rather than Optional<Integer>, so read it with isPresent and getAsInt.
   */
  default OptionalInt enrichBuildOrder() {
    return getInt("enrich_build_order");
  }

  default Optional<String> label() {
    return getString("label");
  }

  default Optional<String> state() {
    return getString("state");
  }

  default Optional<String> extendedDomain() {
    return getString("extended_domain");
  }
}
