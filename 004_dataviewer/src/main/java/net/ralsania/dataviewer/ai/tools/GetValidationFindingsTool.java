/*
 * Reads the validation findings stored for one library member and returns up to a capped number of
 * them as JSON. The library is checked first, then the member is looked up, and then the library's
 * manager supplies the finding report. A member with no report yields hasReport false and an empty
 * list. Otherwise the first maxFindings findings are written in report order, along with totals
 * and a truncation flag.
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
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Tool that returns the validation findings attached to a member.
 *
 * Findings are per-member, not per-tab, so this tool accepts a (library, table) pair
 * and does <em>not</em> open the table.
 */
public final class GetValidationFindingsTool extends AbstractTool
	{

	/**
	 * Key names used in the schema, for reading arguments and for echoing the arguments back in
	 * the output.
	 */
	private static final String PARAM_LIBRARY = "library";
	private static final String PARAM_TABLE = "table";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ToolDefinition getDefinition()
		{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(), "Library name.");
		JsonSchemas.property(schema, PARAM_TABLE, JsonSchemas.stringSchema(), "Member/table name.");
		JsonSchemas.property(schema, "maxFindings", JsonSchemas.integerSchema(),
				"Maximum findings to return. Default 50, hard cap 500.");
		// Unlike the tab-based tools, both library and table are mandatory here.
		JsonSchemas.required(schema, new String[]{PARAM_LIBRARY, PARAM_TABLE});
		return new ToolDefinition("getValidationFindings",
				"Return validation findings attached to a library member inline (no tab). "
						+ "Returns up to 'maxFindings' entries with severity, ruleId, "
						+ "message, variables, and row-count information. Requires a "
						+ "validation report to have been attached via loadValidationReport "
						+ "(or run via runCoreValidation).",
				schema, false);
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
		{
		String libName = requireString(aArguments, PARAM_LIBRARY);
		String tblName = requireString(aArguments, PARAM_TABLE);
		// The value is clamped into 1..500: 0 becomes 1, 1000 becomes 500, and an omitted value
		// gives 50.
		int maxFindings = Math.clamp(optionalInt(aArguments, "maxFindings", 50), 1, 500);

		// The library is resolved before the member, and its manager is reused below to fetch the
		// report.
		IDataTableLibraryRef lib = requireLibrary(aContext, libName);
		ILibraryMemberRef mem;
		try
			{
			// Any exception from the lookup is wrapped. A null result is reported separately as
			// not found.
			mem = aContext.findMember(libName, tblName);
			}
		catch (Exception ex)
			{
			throw new ToolException("Failed to look up member " + libName + "/" + tblName
					+ ": " + ex.getMessage(), ex);
			}
		if (mem == null)
			throw new ToolException("Member not found: " + libName + "/" + tblName);

		MemberFindingReport report;
		try
			{
			report = lib.getManager().getFindings(mem);
			}
		catch (IOException ex)
			{
			throw new ToolException("Failed to read findings: " + ex.getMessage(), ex);
			}

		ObjectNode out = newObj();
		out.put(PARAM_LIBRARY, libName);
		out.put(PARAM_TABLE, tblName);
		// With no report, the output carries only hasReport, totalFindings 0 and an empty findings
		// array. It has no returnedFindings or truncated keys.
		if (report == null)
			{
			out.put("hasReport", false);
			out.put("totalFindings", 0);
			out.set("findings", newArr());
			return toJson(out);
			}
		out.put("hasReport", true);

		List<ValidationFinding> all = report.getAllFindings();
		// A null findings list is treated as empty, so a report can exist with a total of 0.
		int total = all == null ? 0 : all.size();
		out.put("totalFindings", total);
		out.put("returnedFindings", Math.min(total, maxFindings));
		// With 120 findings and a cap of 50, returnedFindings is 50 and truncated is true.
		out.put("truncated", total > maxFindings);
		ArrayNode arr = out.putArray("findings");
		if (all != null)
			{
			int n = Math.min(total, maxFindings);
			for (int i = 0; i < n; i++)
				{
				ValidationFinding f = all.get(i);
				ObjectNode o = arr.addObject();
				// Null attributes are left out of a finding's object rather than written as JSON
				// null.
				if (f.getRuleId() != null)
					o.put("ruleId", f.getRuleId());
				if (f.getSeverity() != null)
					o.put("severity", f.getSeverity().name());
				if (f.getMessage() != null)
					o.put("message", f.getMessage());
				if (f.getVariableNames() != null && !f.getVariableNames().isEmpty())
					{
					ArrayNode vars = o.putArray("variables");
					f.getVariableNames().forEach(vars::add);
					}
				// rowCount is always written, even when the other attributes are absent.
				o.put("rowCount", f.getRowCount());
				}
			}
		return toJson(out);
		}
	}
