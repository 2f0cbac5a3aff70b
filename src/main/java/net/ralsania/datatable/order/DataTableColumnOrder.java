/*
 * Immutable sort rule for one column, read by Jackson through its builder, ascending and case
 * sensitive unless set.
 */
package net.ralsania.datatable.order;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/** Sort rule for one column. */
@Value
@AllArgsConstructor
@Builder(toBuilder = true)
@Jacksonized
public class DataTableColumnOrder {
	String column;
	@Builder.Default
	OrderDirection direction = OrderDirection.ASCENDING;
	@Builder.Default
	boolean caseSensitive = true;

	@Override
	public String toString() {
		// Example: column name, descending, not case sensitive gives "name desc ignoring case".
		return column + (direction == OrderDirection.DESCENDING ? " desc" : " asc") + (caseSensitive ? "" : " ignoring case");
	}
}
