/*
 * Gives read-only access to one sponsor model variable within a dataset. Each method forwards a
 * fixed snake_case key to the typed ApiResource getter that matches the field. Text fields use
 * getString, flags use getBoolean, order, length and build order use getInt, and qualifiers use
 * getStringList. The interface keeps no state, so renaming a key string silently changes which
 * field is read.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SponsorModelDatasetVariable extends ApiResource {
  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<Boolean> isBasicStd() {
    return getBoolean("is_basic_std");
  }

  default Optional<String> implementedParentDatasetClass() {
    return getString("implemented_parent_dataset_class");
  }

  default Optional<String> implementedVariableClass() {
    return getString("implemented_variable_class");
  }

  default Optional<String> label() {
    return getString("label");
  }

  /**
   * Position of the variable is an integer read with getInt, so callers sorting variables should
   * use getAsInt after checking isPresent.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> variableType() {
    return getString("variable_type");
  }

  /**
   * Length is numeric here, while displayFormat and xmlDatatype stay strings, so only this field
   * can be compared arithmetically.
   */
  default OptionalInt length() {
    return getInt("length");
  }

  default Optional<String> displayFormat() {
    return getString("display_format");
  }

  default Optional<String> xmlDatatype() {
    return getString("xml_datatype");
  }

  default Optional<String> core() {
    return getString("core");
  }

  default Optional<String> origin() {
    return getString("origin");
  }

  default Optional<String> originType() {
    return getString("origin_type");
  }

  default Optional<String> originSource() {
    return getString("origin_source");
  }

  default Optional<String> role() {
    return getString("role");
  }

  default Optional<String> term() {
    return getString("term");
  }

  default Optional<String> algorithm() {
    return getString("algorithm");
  }

  /**
   * Qualifiers are the only list field in this interface and come back as a plain List, not
   * wrapped in Optional.
   */
  default List<String> qualifiers() {
    return getStringList("qualifiers");
  }

  default Optional<Boolean> isCdiscStd() {
    return getBoolean("is_cdisc_std");
  }

  default Optional<String> comment() {
    return getString("comment");
  }

  default Optional<String> igComment() {
    return getString("ig_comment");
  }

  default Optional<String> classTable() {
    return getString("class_table");
  }

  default Optional<String> classColumn() {
    return getString("class_column");
  }

  /**
   * Despite the flag-like name, this is read with getString, so compare its text value rather than
   * expecting a Boolean.
   */
  default Optional<String> mapVarFlag() {
    return getString("map_var_flag");
  }

  default Optional<String> fixedMapping() {
    return getString("fixed_mapping");
  }

  default Optional<Boolean> includeInRaw() {
    return getBoolean("include_in_raw");
  }

  /**
   * Read as an Optional<Boolean>, so an empty result is distinct from false.
   */
  default Optional<Boolean> nnInternal() {
    return getBoolean("nn_internal");
  }

  /**
   * The four value_lvl_* fields are all plain strings, including those that name columns, so
   * nothing here resolves them to other data.
   */
  default Optional<String> valueLvlWhereCols() {
    return getString("value_lvl_where_cols");
  }

  default Optional<String> valueLvlLabelCol() {
    return getString("value_lvl_label_col");
  }

  default Optional<String> valueLvlCollectCtVal() {
    return getString("value_lvl_collect_ct_val");
  }

  default Optional<String> valueLvlCtCodelistIdCol() {
    return getString("value_lvl_ct_codelist_id_col");
  }

  /**
   * Shares the enrich_build_order key and OptionalInt type with the dataset-level accessor of the
   * same name.
   */
  default OptionalInt enrichBuildOrder() {
    return getInt("enrich_build_order");
  }

  default Optional<String> enrichRule() {
    return getString("enrich_rule");
  }
}
