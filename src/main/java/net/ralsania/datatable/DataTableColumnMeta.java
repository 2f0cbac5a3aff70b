/*
 * Immutable column description built with Lombok: the generated equals and hashCode cover every
 * field, and toBuilder copies a column for edits. The type defaults to STRING and the extra meta
 * data to an empty map; toString gives just the name.
 */
package net.ralsania.datatable;

import java.util.Collection;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** Meta data of a table column; immutable, built with {@link #builder()}. */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class DataTableColumnMeta implements IDataTableColumnMeta {
	private final String name;
	private final @Nullable String label;
	private final int index;
	@Builder.Default
	private final DataValueType type = DataValueType.STRING;
	private final int length;
	private final @Nullable String displayFormat;
	/** Type name of the source, e.g. a database column type. */
	private final @Nullable String nativeType;
	private final @Nullable String displayFormatUnavailableReason;
	/**
	 * No generated getter here; hasUnmappedFormatValues exposes the flag under the interface's
	 * name.
	 */
	@Getter(lombok.AccessLevel.NONE)
	private final boolean unmappedFormatValues;
	@Getter(lombok.AccessLevel.NONE)
	@Builder.Default
	private final Map<String, Object> metaData = Map.of();

	/**
	 * Same as toBuilder: fields left unset keep the source column's values.
	 */
	public static DataTableColumnMetaBuilder builderFrom(DataTableColumnMeta aColumn) {
		return aColumn.toBuilder();
	}

	@Override
	public boolean hasUnmappedFormatValues() {
		return unmappedFormatValues;
	}

	public @Nullable Object getMetaData(String aKey) {
		return metaData.get(aKey);
	}

	public Collection<String> getMetaDataKeys() {
		return metaData.keySet();
	}

	@Override
	public String toString() {
		return name;
	}
}
