/*
 * Describes one column over row objects of type R with values of type T; columns are read-only
 * unless an implementation overrides both editing defaults.
 */
package net.ralsania.dataviewer.ui.tables;

import org.jspecify.annotations.Nullable;

public interface IColumnAccessor<R, T> {
	public String getColumnName();
	public Class<T> getColumnClass();
	public @Nullable T getValue(R aObject);
	  
	/**
	 * The value arrives as Object, so implementations must check its type themselves.
	 */
	public default void setValue(R aObject, Object aValue) {
		throw new IllegalStateException("Not editable!");
	}
	  
	public default boolean isEditable(R aObject) {
		return false;
	}
}
