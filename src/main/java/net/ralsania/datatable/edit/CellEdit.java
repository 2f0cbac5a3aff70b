package net.ralsania.datatable.edit;

import net.ralsania.datatable.values.IDataValue;

/**
 * A pending cell edit: the new value and the value it replaced.
 */
public record CellEdit(IDataValue newValue, IDataValue originalValue) {
}
