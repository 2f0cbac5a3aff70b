/*
 * Describes a table's columns as a positional matrix: a columnFields header naming the attributes,
 * plus one columnRows array per column whose cells follow that header order. The field list comes
 * from the request or defaults to the full allowed set. When the table has an open tab, the
 * metadata supplies the row and column counts along with the columns. When only a library member
 * exists, columns are read through the member's manager and just the column count is reported.
 * buildRow maps each field name to one column attribute.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Subclass of {@link AbstractTool}. Returns a table schema as a positional matrix —
 * a {@code columnFields} header array paired with a {@code columnRows} 2D array.
 *
 * <p>The default set of fields includes <strong>every</strong> per-column attribute:
 * {@code name}, {@code label}, {@code type}, {@code nativeType}, {@code length},
 * {@code displayFormat}. To trim, pass a smaller {@code columnFields} arg drawn from
 * that exact set.</p>
 */
public final class GetTableSchemaTool extends AbstractTool
	{
		/**
		 * The default is the full allowed list taken from TabEntryJsonBuilder, so the defaults and
		 * the allowed set are one list.
		 */
		private static final List<String> DEFAULT_FIELDS = TabEntryJsonBuilder.ALLOWED_COLUMN_FIELDS;

	/** {@inheritDoc} */
	@Override
	public ToolDefinition getDefinition()
		{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default all six.");
		return new ToolDefinition("getTableSchema",
				"Returns the schema of a table as a positional 'columnFields' / 'columnRows' "
						+ "pair. Default field set includes every attribute: name, label, type, "
						+ "nativeType, length, displayFormat. Pass a 'columnFields' subset to "
						+ "trim. Omit 'library' and 'table' to target the currently focused tab.",
				schema, false);
		}

	/** {@inheritDoc} */
	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
		{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// The field list is resolved before any table lookup and keeps the caller's order, which
		// fixes the cell order of every row.
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		boolean hasLib = libName != null && !libName.isEmpty();
		boolean hasTbl = tblName != null && !tblName.isEmpty();
		// Both library and table must be given, or both omitted. An empty string counts as
		// omitted.
		if (hasLib != hasTbl)
			throw new ToolException(
					"Provide both 'library' and 'table' to target a specific tab, or omit "
							+ "both to target the currently focused tab.");

		ObjectNode res = newObj();
		IDataTableRef openRef;
		if (hasLib)
			{
			// A null result is not an error here, because the member-based branch further down
			// handles a table that has no open tab.
			openRef = aContext.findOpenTable(libName, tblName);
			}
		else
			{
			openRef = aContext.focusedTable();
			if (openRef == null)
				throw new ToolException(
						"No tab specified and no tab is currently focused. Call getOpenTables "
								+ "to see available tabs.");
			}
		// loaded is false only on the named-table path, since a missing focused tab has already
		// thrown above.
		boolean loaded = openRef != null;
		res.put("loaded", loaded);
		if (openRef != null)
			res.put("name", openRef.getName());

		ArrayNode fieldsArr = newArr();
		for (String f : fields)
			fieldsArr.add(f);
		res.set("columnFields", fieldsArr);

		try
			{
			ArrayNode rows = newArr();
			if (openRef != null)
				{
				DataTableMeta meta = openRef.getMetaData();
				// Row counts exist only for an open table. The unloaded branch omits rowCount and
				// totalRowCount entirely.
				res.put("rowCount", meta.getRowCount());
				res.put("totalRowCount", meta.getTotalRowCount());
				res.put("columnCount", meta.getColumnCount());
				for (int i = 0; i < meta.getColumnCount(); i++)
					rows.add(buildRow(meta.getColumn(i), fields));
				}
			else
				{
				// Without an open tab, the member must exist, and columns are read through the
				// member's manager without opening a tab.
				ILibraryMemberRef mem = requireMember(aContext, libName, tblName);
				int n = 0;
				for (DataTableColumnMeta cm : mem.getManager().getColumns(mem).toList())
					{
					rows.add(buildRow(cm, fields));
					// The column count is tallied while iterating, because this branch has no
					// metadata object to ask.
					n++;
					}
				res.put("columnCount", n);
				}
			res.set("columnRows", rows);
			}
		catch (IOException ex)
			{
			// IOException from reading metadata or columns is wrapped, keeping the cause.
			throw new ToolException("Failed to read schema: " + ex.getMessage(), ex);
			}
		return toJson(res);
		}

	/**
	 * Builds a single positional row whose order matches {@code aFields} (callers
	 * pass the request's column-field selection or {@link #DEFAULT_FIELDS}).
	 */
	private ArrayNode buildRow(DataTableColumnMeta aCol, List<String> aFields)
		{
		ArrayNode row = newArr();
		for (String f : aFields)
			{
			switch (f)
				{
				case "name" -> row.add(aCol.getName());
				case "label" ->
					{
					String lbl = aCol.getLabel();
					if (lbl == null)
						row.addNull();
					else
						row.add(lbl);
					}
				case "type" ->
					{
					DataValueType t = aCol.getType();
					// A column with no type is reported as OTHER, so the type cell is never null.
					row.add(t != null ? t.name() : DataValueType.OTHER.name());
					}
				case "nativeType" ->
					{
					String nt = aCol.getNativeType();
					if (nt == null)
						row.addNull();
					else
						row.add(nt);
					}
				case "length" -> row.add(aCol.getLength());
				case "displayFormat" ->
					{
					String df = aCol.getDisplayFormat();
					// An empty display format is written as JSON null, the same as a missing one.
					if (df == null || df.isEmpty())
						row.addNull();
					else
						row.add(df);
					}
				default -> throw new IllegalStateException("Unknown columnField: " + f);
				}
			}
		return row;
		}
	}
