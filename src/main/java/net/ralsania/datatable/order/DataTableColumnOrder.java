package net.ralsania.datatable.order;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/** Sort rule for one column. */
@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class DataTableColumnOrder {
	String column;
	@Builder.Default
	OrderDirection direction = OrderDirection.ASCENDING;
	@Builder.Default
	boolean caseSensitive = true;

	@Override
	public String toString() {
		return column + (direction == OrderDirection.DESCENDING ? " desc" : " asc") + (caseSensitive ? "" : " ignoring case");
	}
}
