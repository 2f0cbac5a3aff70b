/*
 * Removes one memorized filter, matched by exact name, from the application-wide filter library
 * held by `AppConfig`. The filter is looked up before anything changes, so an unknown name fails
 * with a message listing existing names. The library is then replaced with the result of `remove`,
 * and the reply echoes the deleted filter's name and condition. The definition passes `true` as
 * its last flag, while its description tells the user they will be asked to confirm.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;

import org.jspecify.annotations.Nullable;

/**
 * Delete a memorized filter by name from the global
 * {@link net.ralsania.dataviewer.ui.beans.MemorizedFilters} library. Confirmation-required — the user is
 * prompted before deletion because the operation cannot be undone.
 */
public final class DeleteMemorizedFilterTool extends AbstractTool
{
	@Override
	public ToolDefinition getDefinition()
	{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "name", JsonSchemas.stringSchema(), //
				"Name of the memorized filter to delete.");
		JsonSchemas.required(schema, new String[] { "name" });
		return new ToolDefinition(//
				"deleteMemorizedFilter", //
				"Delete a memorized filter from the global library by name. This cannot be undone " //
						+ "— the user will be asked to confirm before deletion.", //
				schema, //
				true);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
	{
		String name = requireString(aArguments, "name");
		MemorizedFilters existing = AppConfig.get().getMemorizedFilters();
		// Looking the filter up first lets the reply include the deleted condition and stops a
		// missing name before the library is touched.
		MemorizedFilter target = find(existing, name);
		if (target == null)
		{
			throw new ToolException(unknownNameMessage(name, existing));
		}
		// The deletion takes effect only by storing the library returned from `remove` back
		// through `setMemorizedFilters`.
		AppConfig.get().setMemorizedFilters(existing.remove(name));
		ObjectNode out = newObj();
		ObjectNode del = out.putObject("deleted");
		del.put("name", target.getName());
		del.set("condition", ConditionJsonSerializer.toJson(target.getCondition(), MAPPER));
		return toJson(out);
	}

	/**
	 * The match uses case-sensitive `equals` and returns the first hit, or null when the library
	 * or its filter array is null.
	 */
	private static @Nullable MemorizedFilter find(MemorizedFilters aLib, String aName)
	{
		if (aLib == null || aLib.getFilters() == null)
		{
			return null;
		}
		for (MemorizedFilter f : aLib.getFilters())
		{
			if (f.getName().equals(aName))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * At most ten names are listed. For example, with 13 filters the message names the first ten
	 * and ends with ", … (plus 3 more)".
	 */
	private static String unknownNameMessage(String aName, MemorizedFilters aLib)
	{
		if (aLib == null || aLib.getFilters() == null || aLib.getFilters().length == 0)
		{
			return "No memorized filter named '" + aName + "' exists (library is empty).";
		}
		MemorizedFilter[] fs = aLib.getFilters();
		StringBuilder sb = new StringBuilder("No memorized filter named '").append(aName).append("'. Existing names: ");
		int shown = Math.min(10, fs.length);
		for (int i = 0; i < shown; i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			sb.append(fs[i].getName());
		}
		if (fs.length > shown)
		{
			sb.append(", … (plus ").append(fs.length - shown).append(" more)");
		}
		return sb.toString();
	}
}
