/*
 * Holds one table entry as the Unity Catalog listing returns it, bound from JSON by Jackson with
 * unknown fields skipped. It also decides whether the table's data files can be opened directly.
 * notOpenableReason runs its checks in a fixed order (view, format, row filter or column mask, S3
 * location) and returns the first reason that applies. A view stored as Delta is therefore
 * reported as a view.
 */
package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** A table as Unity Catalog lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TableInfo(@JsonProperty("name") String name,
                        @JsonProperty("catalog_name") String catalogName,
                        @JsonProperty("schema_name") String schemaName,
                        @JsonProperty("table_type") @Nullable String tableType,
                        @JsonProperty("data_source_format") @Nullable String dataSourceFormat,
                        @JsonProperty("storage_location") @Nullable String storageLocation,
                        @JsonProperty("table_id") @Nullable String tableId,
                        @JsonProperty("comment") @Nullable String comment,
                        @JsonProperty("row_filter") @Nullable JsonNode rowFilter,
                        @JsonProperty("columns") @Nullable List<ColumnInfo> columns)
{
  /**
   * Only a column's name and mask are bound; a non-null mask marks the column as masked for
   * notOpenableReason.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ColumnInfo(@JsonProperty("name") String name, @JsonProperty("mask") @Nullable JsonNode mask) {
  }

  /**
   * Dotted three-part name: catalog main, schema sales and table orders give main.sales.orders.
   * Every reason message uses it.
   */
  public String fullName() {
    return catalogName + "." + schemaName + "." + name;
  }

  /** Why the table's data files cannot be read from here, or null when they can. */
  public @Nullable String notOpenableReason() {
    // The type is matched case-insensitively by substring, so any type containing VIEW, such as
    // MATERIALIZED_VIEW, is refused here.
    if (tableType != null && tableType.toUpperCase(Locale.ROOT).contains("VIEW")) {
      return fullName() + " is a view; it has no data files of its own to open.";
    }
    // A null format fails this test too, and the message then prints null in the parentheses.
    if (!"DELTA".equalsIgnoreCase(dataSourceFormat)) {
      return fullName() + " is no Delta table (" + dataSourceFormat + "); only Delta tables can be opened.";
    }
    // && binds tighter than ||, so this reads rowFilter != null || (columns present and some
    // column masked). A null columns list counts as no mask.
    if (rowFilter != null || columns != null && columns.stream().anyMatch(c -> c.mask() != null)) {
      return "A row filter or column mask protects " + fullName() + "; it can only be read through a SQL warehouse.";
    }
    // A missing table id is refused with this same S3 message, even when the location is in S3.
    if (storageLocation == null || !storageLocation.startsWith("s3://") || tableId == null) {
      return fullName() + " is not stored in Amazon S3; only tables in S3 can be opened.";
    }
    return null;
  }
}
