package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** Read view of a column's meta data. */
public interface IDataTableColumnMeta {

	String getName();

	@Nullable String getLabel();

	/** Position of the column in its table. */
	int getIndex();

	DataValueType getType();

	int getLength();

	@Nullable String getDisplayFormat();

	/** Why the display format cannot be applied (e.g. "NO_CATALOG"), {@code null} where it can. */
	@Nullable String getDisplayFormatUnavailableReason();

	default boolean isDisplayFormatUnavailable() {
		// Any non-null reason counts, so the reason must be null for the format to be usable.
		return getDisplayFormatUnavailableReason() != null;
	}

	/** Whether the column holds values that its display format does not map. */
	boolean hasUnmappedFormatValues();
}
