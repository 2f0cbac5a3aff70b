package net.ralsania.datatable.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Sort order of a table: column rules, most significant first. The first {@link #getByGroupCount()}
 * rules are the by-group columns, whose value changes separate groups of rows. Column names match ignoring case.
 * Jackson reads and writes its two fields.
 */
@Getter
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@EqualsAndHashCode
public final class DataTableOrder {
	/**
	 * An order with no rules and no by-group columns; isRealOrder answers false for it.
	 */
	public static final DataTableOrder NO_ORDER = new DataTableOrder(new DataTableColumnOrder[0], 0);

	private final DataTableColumnOrder[] orders;
	private final int byGroupCount;

	@JsonCreator
	private DataTableOrder(@JsonProperty("orders") DataTableColumnOrder[] aOrders, @JsonProperty("byGroupCount") int aByGroupCount) {
		orders = aOrders;
		// Clamped so the by-group columns are always a prefix of the rules. A count of 5 with 3
		// rules becomes 3, and -1 becomes 0. getByVariables relies on this range.
		byGroupCount = Math.clamp(aByGroupCount, 0, aOrders.length);
	}

	/** Whether {@code aOrder} sorts by at least one column. */
	public static boolean isRealOrder(@Nullable DataTableOrder aOrder) {
		return aOrder != null && aOrder.getOrderCount() > 0;
	}

	public static DataTableOrderBuilder builder() {
		return new DataTableOrderBuilder();
	}

	public DataTableOrderBuilder toBuilder() {
		// The builder copies the rules into its own list, so edits to it leave this order
		// unchanged.
		return new DataTableOrderBuilder().orders(orders).byGroupCount(byGroupCount);
	}

	public int getOrderCount() {
		return orders.length;
	}

	public DataTableColumnOrder getOrder(int aIndex) {
		return orders[aIndex];
	}

	public Stream<DataTableColumnOrder> getOrdersAsStream() {
		return Arrays.stream(orders);
	}

	/** Index of the rule for {@code aColumn}, -1 if there is none. */
	public int getOrderIndexForColumn(@Nullable String aColumn) {
		for (int i = 0; i < orders.length; i++) {
			// The first matching rule wins, as addOrder(aOrder, false) can leave two rules for one
			// column. A null aColumn matches nothing.
			if (orders[i].getColumn().equalsIgnoreCase(aColumn)) {
				return i;
			}
		}
		return -1;
	}

	public @Nullable DataTableColumnOrder getOrderForColumn(@Nullable String aColumn) {
		int i = getOrderIndexForColumn(aColumn);
		return i < 0 ? null : orders[i];
	}

	/** Names of the by-group columns. */
	public List<String> getByVariables() {
		// The clamped count keeps this range inside the array.
		return Arrays.stream(orders, 0, byGroupCount).map(DataTableColumnOrder::getColumn).toList();
	}

	@Override
	public String toString() {
		return getOrdersAsStream().map(DataTableColumnOrder::toString).collect(Collectors.joining(", "));
	}

	public static final class DataTableOrderBuilder {
		private final List<DataTableColumnOrder> orders = new ArrayList<>();
		private int byGroupCount;

		private DataTableOrderBuilder() {
		}

		public DataTableOrderBuilder orders(DataTableColumnOrder... aOrders) {
			// Replaces all rules but keeps the by-group count; build clamps it to the new number
			// of rules.
			orders.clear();
			orders.addAll(Arrays.asList(aOrders));
			return this;
		}

		public DataTableOrderBuilder setOrders(DataTableColumnOrder... aOrders) {
			return orders(aOrders);
		}

		public DataTableOrderBuilder byGroupCount(int aByGroupCount) {
			byGroupCount = aByGroupCount;
			return this;
		}

		/** Appends {@code aOrder} as the least significant rule, replacing any rule for its column. */
		public DataTableOrderBuilder addOrder(DataTableColumnOrder aOrder) {
			return addOrder(aOrder, true);
		}

		/** Appends {@code aOrder}; with {@code aReplace} a rule for the same column is removed first. */
		public DataTableOrderBuilder addOrder(DataTableColumnOrder aOrder, boolean aReplace) {
			if (aReplace) {
				// Removing first can lower the by-group count when the old rule was a by-group
				// column. The new rule then goes to the end, outside the by-group prefix.
				removeOrder(aOrder.getColumn());
			}
			orders.add(aOrder);
			return this;
		}

		/** Inserts {@code aOrder} as the most significant rule, replacing any rule for its column. */
		public DataTableOrderBuilder addOrderFirst(DataTableColumnOrder aOrder) {
			// The by-group count stays as it is, so with a count of 1 the inserted rule becomes
			// the by-group column and the former first rule drops out of it. For example, with [a,
			// b], count 1 and addOrderFirst(b), the result is [b, a] and the by-group column is b.
			removeOrder(aOrder.getColumn());
			orders.add(0, aOrder);
			return this;
		}

		/** Removes the rule for {@code aColumn}; a by-group rule also lowers the by-group count. */
		public DataTableOrderBuilder removeOrder(String aColumn) {
			for (int i = 0; i < orders.size(); i++) {
				if (orders.get(i).getColumn().equalsIgnoreCase(aColumn)) {
					orders.remove(i);
					// Only a removed rule inside the by-group prefix shrinks it, so the other
					// by-group columns stay by-group columns.
					if (i < byGroupCount) {
						byGroupCount--;
					}
					// Only the first matching rule is removed.
					break;
				}
			}
			return this;
		}

		public DataTableOrderBuilder setOrder(int aIndex, DataTableColumnOrder aOrder) {
			// Replaces in place and leaves the by-group count as it is. An index outside the list
			// throws IndexOutOfBoundsException.
			orders.set(aIndex, aOrder);
			return this;
		}

		public DataTableOrder build() {
			// The count is passed as set; the constructor clamps it to the number of rules.
			return new DataTableOrder(orders.toArray(new DataTableColumnOrder[0]), byGroupCount);
		}
	}
}
