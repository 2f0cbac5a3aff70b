package net.ralsania.datatable.manager;

import java.util.List;

/**
 * The distinct values of a column that its format does not map, at most the requested limit;
 * {@code truncated} tells that there are more.
 */
public record UnmappedValues(List<String> values, boolean truncated) {
}
