/*
 * Reads the first rows of one table and returns them as JSON, with a header array of column names
 * and a row array of cell arrays. The target is a tab named by library and table, or the focused
 * tab when both are omitted. If the named table has no open tab, a reference is made from the
 * library member instead. Column selection becomes an index array that drives both the header and
 * the page fetch. appendCell then turns each cell into a JSON number, boolean, string or null.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * Returns the first rows of a table as columns + rows arrays. Use 'library' and 'table'
 * to target a specific tab by identity even when it is not focused; omit both to
 * fall back to the currently-focused tab.
 */
public final class GetSampleDataTool extends AbstractTool
	{

	/**
	 * Argument key shared by the schema in getDefinition and the lookup in execute, so the two
	 * cannot drift apart.
	 */
	private static final String PARAM_COLUMNS = "columns";

	@Override
	public ToolDefinition getDefinition()
		{
		// The schema declares no required properties, so every argument is optional, and the
		// library/table pairing rule is enforced in execute instead.
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "maxRows", JsonSchemas.integerSchema(),
				"Maximum rows to return (default 20, hard cap 200).");
		JsonSchemas.property(schema, PARAM_COLUMNS, JsonSchemas.stringArray(),
				"Optional: restrict to these columns.");
		return new ToolDefinition("getSampleData",
				"Returns the first N rows of a table. Omit 'library' and 'table' to target the "
						+ "currently focused tab. Use a small maxRows (default 20) to avoid excessive payloads.",
				schema, false);
		}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
		{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// The cap is applied before the lower-bound check: 500 becomes 200, while 0 or -5 fall
		// back to the default of 20.
		int maxRows = Math.min(optionalInt(aArguments, "maxRows", 20), 200);
		if (maxRows <= 0)
			maxRows = 20;
		List<String> colNames = optionalStringList(aArguments, PARAM_COLUMNS);

		boolean hasLib = libName != null && !libName.isEmpty();
		boolean hasTbl = tblName != null && !tblName.isEmpty();
		// Exactly one of library and table given, such as library "A" with no table, is rejected.
		// An empty string counts as omitted.
		if (hasLib != hasTbl)
			throw new ToolException(
					"Provide both 'library' and 'table' to target a specific tab, or omit both to target the currently focused tab.");

		try
			{
			IDataTableRef ref;
			if (hasLib)
				{
				// An open tab is preferred. If none matches, the member is resolved and the
				// manager builds a reference with both extra arguments passed as null.
				ref = aContext.findOpenTable(libName, tblName);
				if (ref == null)
					{
					ILibraryMemberRef mem = requireMember(aContext, libName, tblName);
					ref = mem.getManager().getDataTableRef(mem, null, null);
					}
				}
			else
				{
				ref = aContext.focusedTable();
				if (ref == null)
					throw new ToolException(
							"No tab specified and no tab is currently focused. Call getOpenTables to see available tabs.");
				}

			DataTableMeta meta = ref.getMetaData();
			List<String> outputColNames = new ArrayList<>();
			int[] colIdx;
			// With no column filter, every column is returned in table order. Otherwise the
			// request order is kept, so ["b","a"] yields indices for b then a.
			if (colNames.isEmpty())
				{
				colIdx = new int[meta.getColumnCount()];
				for (int i = 0; i < colIdx.length; i++)
					{
					colIdx[i] = i;
					outputColNames.add(meta.getColumn(i).getName());
					}
				}
			else
				{
				colIdx = new int[colNames.size()];
				for (int i = 0; i < colNames.size(); i++)
					{
					int idx = meta.getColumnIndex(colNames.get(i));
					// A negative index from getColumnIndex means the name did not match, and the
					// whole call fails rather than returning a partial sample.
					if (idx < 0)
						throw new ToolException("Unknown column: " + colNames.get(i));
					colIdx[i] = idx;
					// The header takes the name from the metadata, not the string the caller
					// passed.
					outputColNames.add(meta.getColumn(idx).getName());
					}
				}

			// Fetches at most maxRows rows starting at row 0, limited to the selected column
			// indices.
			IDataTablePage page = ref.getManager().getRecords(ref, 0L, maxRows, colIdx);

			ObjectNode res = newObj();
			res.put("name", ref.getName());
			res.put("totalRows", meta.getRowCount());
			res.put("returnedRows", page.getRowCount());
			// Compares the table's row count with the rows actually fetched: 1000 rows with
			// maxRows 20 gives truncated true, and 15 rows gives false.
			res.put("truncated", meta.getRowCount() > page.getRowCount());
			ArrayNode colsArr = newArr();
			for (String c : outputColNames)
				colsArr.add(c);
			res.set("columns", colsArr);
			ArrayNode rowsArr = newArr();
			for (int r = 0; r < page.getRowCount(); r++)
				{
				ArrayNode row = newArr();
				for (int c = 0; c < page.getColumnCount(); c++)
					appendCell(row, page, r, c);
				rowsArr.add(row);
				}
			res.set("rows", rowsArr);
			return toJson(res);
			}
		catch (IOException ex)
			{
			// IOException from the metadata or page reads is wrapped, keeping the cause.
			throw new ToolException("Failed to read sample data: " + ex.getMessage(), ex);
			}
		}

	/**
	 * Writes exactly one JSON element per cell. Any exception becomes null, so one unreadable cell
	 * does not abort the whole sample.
	 */
	private void appendCell(ArrayNode aOut, IDataTablePage aPage, int aRow, int aCol)
		{
		try
			{
			IDataValue dv = aPage.getDataValue(aRow, aCol);
			if (dv == null || dv.isMissingOrInvalid())
				{
				aOut.addNull();
				return;
				}
			Object raw = dv.getValue();
			// A null raw value matches no case, so the pattern switch throws NullPointerException,
			// and the catch below turns that into null.
			switch (raw)
				{
				// Double must precede Number, since every Double is a Number. NaN and infinities
				// have no JSON number form and are written as null.
				case Double d ->
					{
					if (Double.isNaN(d) || Double.isInfinite(d))
						aOut.addNull();
					else
						aOut.add(d);
					}
				// Numbers other than Double are narrowed with longValue, so an Integer 7 gives 7
				// and a Float 2.5 gives 2.
				case Number n -> aOut.add(n.longValue());
				case Boolean b -> aOut.add(b);
				default ->
					{
					// For any other type, the page's formatted text is used first, and
					// String.valueOf of the raw value is the fallback.
					String formatted = safeGetFormattedValue(aPage, aRow, aCol);
					if (formatted != null)
						aOut.add(formatted);
					else
						aOut.add(String.valueOf(raw));
					}
				}
			}
		catch (Exception e)
			{
			aOut.addNull();
			}
		}

	/**
	 * Returns null, never throwing, when the formatted value is absent or reading it fails, so the
	 * caller can fall back to the raw value.
	 */
	private static @Nullable String safeGetFormattedValue(IDataTablePage aPage, int aRow, int aCol)
		{
		try
			{
			DataValueFormatted fmt = aPage.getFormattedDataValue(aRow, aCol);
			if (fmt == null || fmt.getFormattedValue() == null)
				return null;
			return fmt.getFormattedValue();
			}
		catch (Exception e)
			{
			return null;
			}
		}
	}
