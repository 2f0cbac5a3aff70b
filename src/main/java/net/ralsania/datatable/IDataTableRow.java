package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

/** One row of a table. */
public interface IDataTableRow {

	int getColumnCount();

	IDataValue getDataValue(int aColumn);

	/** The value with its display text; without a display format the text is the value's string form. */
	default DataValueFormatted getFormattedDataValue(int aColumn) {
		IDataValue v = getDataValue(aColumn);
		// Values already formatted are returned as they are, keeping their own text.
		return v instanceof DataValueFormatted f ? f : new DataValueFormatted(v, v.getValueAsString());
	}
}
