/*
 * Lists the example datasets described by the examples file as JSON groups. Each group holds a
 * name and its examples, with name, description, type and url for each. ExamplesSupport.loadOrNull
 * reads the data. A null result or missing groups is reported as available false with an empty
 * group list rather than as an error.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.beans.Example;
import net.ralsania.dataviewer.ui.beans.Examples;
import net.ralsania.dataviewer.ui.beans.ExamplesGroup;

/**
 * Subclass of {@link AbstractTool}. List the bundled example datasets the viewer can open.
 */
public final class ListExamplesTool extends AbstractTool
	{

	@Override
	public ToolDefinition getDefinition()
		{
		// The schema is an empty object, so the tool takes no arguments and ignores any that
		// arrive.
		return new ToolDefinition("listExamples",
				"List the bundled example datasets the viewer can open, grouped by "
						+ "category. Returns {available:false, groups:[]} when the "
						+ "examples.json file is not present. The agent can offer any of "
						+ "these to a user who is asking exploratory questions without "
						+ "their own data loaded.",
				JsonSchemas.object(), false);
		}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext)
			throws ToolException
		{
		ObjectNode out = newObj();
		Examples examples;
		try
			{
			examples = ExamplesSupport.loadOrNull();
			}
		catch (IOException ex)
			{
			// Only an IOException while reading becomes an error. An absent file is expected to
			// come back as null instead.
			throw new ToolException("Failed to read examples.json: " + ex.getMessage(), ex);
			}
		// A loaded file without groups is treated the same as no file.
		if (examples == null || examples.getGroups() == null)
			{
			out.put("available", false);
			out.set("groups", newArr());
			return toJson(out);
			}
		out.put("available", true);
		ArrayNode groups = out.putArray("groups");
		for (ExamplesGroup grp : examples.getGroups())
			{
			ObjectNode g = groups.addObject();
			g.put("name", grp.getName());
			ArrayNode exs = g.putArray("examples");
			Example[] items = grp.getExamples();
			// A group with no example array still appears, with an empty examples list.
			if (items != null)
				for (Example ex : items)
					{
					ObjectNode n = exs.addObject();
					n.put("name", ex.getName());
					// A missing description or type is written as an empty string, so these keys
					// always carry text.
					n.put("description", ex.getDescription() != null ? ex.getDescription() : "");
					n.put("type", ex.getType() != null ? ex.getType().name() : "");
					// The url is written as is, with no fallback value.
					n.put("url", ex.getUrl());
					}
			}
		return toJson(out);
		}
	}
