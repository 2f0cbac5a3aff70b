/*
 * Builds the agent's tool set by loading the JSON definition overrides once and passing every tool
 * through them before it enters the registry. Built-in tools are created directly and registered
 * in a fixed sequence. The tools of each contributor from AiContributions are inserted between the
 * validation-report loader and the findings and table-creation tools. A contributed tool that
 * declares required features is registered only when the context's connection supports all of
 * them; any other contributed tool is registered as given. The class holds no state, so each
 * registerAll call reloads the override file.
 */
package net.ralsania.dataviewer.ai;

import java.util.Set;

import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ai.spi.AiContributions;
import net.ralsania.dataviewer.ai.spi.AiToolContext;
import net.ralsania.dataviewer.ai.spi.AiToolContributor;
import net.ralsania.dataviewer.ai.spi.ContributedTool;
import net.ralsania.dataviewer.ai.tools.AnalyzeTransposeKeyTool;
import net.ralsania.dataviewer.ai.tools.ApplyMemorizedFilterTool;
import net.ralsania.dataviewer.ai.tools.ChangeChartTool;
import net.ralsania.dataviewer.ai.tools.CloseTableTool;
import net.ralsania.dataviewer.ai.tools.CreateChartTool;
import net.ralsania.dataviewer.ai.tools.CreateCompareTableTool;
import net.ralsania.dataviewer.ai.tools.CreateDescriptiveTableTool;
import net.ralsania.dataviewer.ai.tools.CreateFrequencyTableTool;
import net.ralsania.dataviewer.ai.tools.CreateSqlTableTool;
import net.ralsania.dataviewer.ai.tools.CreateTransposeTableTool;
import net.ralsania.dataviewer.ai.tools.DeleteMemorizedFilterTool;
import net.ralsania.dataviewer.ai.tools.ExecuteSqlTool;
import net.ralsania.dataviewer.ai.tools.FindInTableTool;
import net.ralsania.dataviewer.ai.tools.FocusColumnTool;
import net.ralsania.dataviewer.ai.tools.FocusRowTool;
import net.ralsania.dataviewer.ai.tools.GetByGroupColumnsTool;
import net.ralsania.dataviewer.ai.tools.GetDescriptiveStatsTool;
import net.ralsania.dataviewer.ai.tools.GetFilterStateTool;
import net.ralsania.dataviewer.ai.tools.GetFilteredRowCountTool;
import net.ralsania.dataviewer.ai.tools.GetFrequencyTableTool;
import net.ralsania.dataviewer.ai.tools.GetLibraryMembersTool;
import net.ralsania.dataviewer.ai.tools.GetMemorizedFiltersTool;
import net.ralsania.dataviewer.ai.tools.GetOpenLibrariesTool;
import net.ralsania.dataviewer.ai.tools.GetOpenTablesTool;
import net.ralsania.dataviewer.ai.tools.GetPinnedColumnsTool;
import net.ralsania.dataviewer.ai.tools.GetSampleDataTool;
import net.ralsania.dataviewer.ai.tools.GetSortOrderTool;
import net.ralsania.dataviewer.ai.tools.GetTableDimensionsTool;
import net.ralsania.dataviewer.ai.tools.GetTableSchemaTool;
import net.ralsania.dataviewer.ai.tools.GetValidationFindingsTool;
import net.ralsania.dataviewer.ai.tools.GetVisibleColumnsTool;
import net.ralsania.dataviewer.ai.tools.ListExamplesTool;
import net.ralsania.dataviewer.ai.tools.LoadTableTool;
import net.ralsania.dataviewer.ai.tools.LoadValidationReportTool;
import net.ralsania.dataviewer.ai.tools.MemorizeFilterTool;
import net.ralsania.dataviewer.ai.tools.MergeRelrecTool;
import net.ralsania.dataviewer.ai.tools.MergeSupplementalsDmTool;
import net.ralsania.dataviewer.ai.tools.MergeSupplementalsTool;
import net.ralsania.dataviewer.ai.tools.MergeTableTool;
import net.ralsania.dataviewer.ai.tools.OpenExampleTool;
import net.ralsania.dataviewer.ai.tools.OpenValidationReportTool;
import net.ralsania.dataviewer.ai.tools.SetByGroupEndTool;
import net.ralsania.dataviewer.ai.tools.SetColumnVisibilityTool;
import net.ralsania.dataviewer.ai.tools.SetFilterTool;
import net.ralsania.dataviewer.ai.tools.SetPinnedColumnsTool;
import net.ralsania.dataviewer.ai.tools.SortTableTool;
import net.ralsania.dataviewer.connections.IConnection;

/**
 * Registers every AI agent tool into a {@link ToolRegistry}, applying any
 * definition overrides loaded by {@link AgentToolDefinitions}.
 */
final class AgentToolRegistrar {

	/**
	 * The class only offers static methods and is never instantiated.
	 */
	private AgentToolRegistrar() {
	}

	/**
	 * Fills registry with every built-in tool and the feature-filtered contributed tools;
	 * toolContext is handed to each contributor and supplies the connection checked for feature
	 * support. Each tool goes through defs.decorate, so a tool whose name has an override
	 * advertises that definition while still running its own execute, and it still requires
	 * confirmation if its hard-coded definition did.
	 */
	static void registerAll(ToolRegistry<ViewerAgentContext> registry, AiToolContext toolContext) {
		// Loaded once per call and shared by every decorate below; when neither the
		// application-directory file nor the classpath resource can be read, the result is empty
		// and every tool keeps its own definition.
		AgentToolDefinitions defs = AgentToolDefinitions.load();

		registry.register(defs.decorate(new GetOpenLibrariesTool()));
		registry.register(defs.decorate(new GetOpenTablesTool()));
		registry.register(defs.decorate(new GetLibraryMembersTool()));
		registry.register(defs.decorate(new GetTableSchemaTool()));
		registry.register(defs.decorate(new GetSampleDataTool()));
		registry.register(defs.decorate(new GetFrequencyTableTool()));
		registry.register(defs.decorate(new GetDescriptiveStatsTool()));
		registry.register(defs.decorate(new AnalyzeTransposeKeyTool()));
		registry.register(defs.decorate(new ExecuteSqlTool()));

		registry.register(defs.decorate(new GetTableDimensionsTool()));
		registry.register(defs.decorate(new GetFilterStateTool()));
		registry.register(defs.decorate(new GetFilteredRowCountTool()));
		registry.register(defs.decorate(new GetSortOrderTool()));
		registry.register(defs.decorate(new GetVisibleColumnsTool()));
		registry.register(defs.decorate(new GetPinnedColumnsTool()));
		registry.register(defs.decorate(new GetByGroupColumnsTool()));
		registry.register(defs.decorate(new FocusColumnTool()));
		registry.register(defs.decorate(new FocusRowTool()));
		registry.register(defs.decorate(new FindInTableTool()));
		registry.register(defs.decorate(new LoadTableTool()));
		registry.register(defs.decorate(new SetFilterTool()));
		registry.register(defs.decorate(new SortTableTool()));
		registry.register(defs.decorate(new SetColumnVisibilityTool()));
		registry.register(defs.decorate(new SetPinnedColumnsTool()));

		registry.register(defs.decorate(new MergeTableTool()));
		registry.register(defs.decorate(new MergeSupplementalsTool()));
		registry.register(defs.decorate(new MergeSupplementalsDmTool()));
		registry.register(defs.decorate(new MergeRelrecTool()));

		registry.register(defs.decorate(new SetByGroupEndTool()));
		registry.register(defs.decorate(new CloseTableTool()));

		registry.register(defs.decorate(new ListExamplesTool()));
		registry.register(defs.decorate(new OpenExampleTool()));
		registry.register(defs.decorate(new GetMemorizedFiltersTool()));
		registry.register(defs.decorate(new MemorizeFilterTool()));
		registry.register(defs.decorate(new ApplyMemorizedFilterTool()));
		registry.register(defs.decorate(new DeleteMemorizedFilterTool()));

		registry.register(defs.decorate(new LoadValidationReportTool()));
		// Tools of the registered contributors (CORE validation among them), each when the
		// connection offers the features it requires.
		for (AiToolContributor contributor : AiContributions.contributors()) {
			// Each contributor is asked for its tools with the same context whose connection is
			// later checked in supported.
			for (Tool<ViewerAgentContext> tool : contributor.tools(toolContext)) {
				// A tool that is not a ContributedTool skips the feature check and is always
				// registered; a ContributedTool is registered only when supported returns true for
				// its requiredFeatures. The decorated wrapper, not the raw contributed tool, is
				// what reaches the registry.
				if (!(tool instanceof ContributedTool ct) || supported(toolContext, ct.requiredFeatures())) {
					registry.register(defs.decorate(tool));
				}
			}
		}
		// The remaining built-in tools are registered only after all contributor tools.
		registry.register(defs.decorate(new GetValidationFindingsTool()));
		registry.register(defs.decorate(new CreateFrequencyTableTool()));
		registry.register(defs.decorate(new CreateDescriptiveTableTool()));
		registry.register(defs.decorate(new CreateTransposeTableTool()));
		registry.register(defs.decorate(new CreateCompareTableTool()));
		registry.register(defs.decorate(new CreateSqlTableTool()));
		registry.register(defs.decorate(new OpenValidationReportTool()));

		registry.register(defs.decorate(new CreateChartTool()));
		registry.register(defs.decorate(new ChangeChartTool()));
	}

	/**
	 * Returns true when every feature in the set is supported by the connection's manager.
	 * allMatch on an empty set returns true without running the lambda, so a tool with no required
	 * features is registered even when connection is null. With one or more features and a null
	 * connection, the result is false.
	 */
	private static boolean supported(AiToolContext toolContext, Set<Feature> features) {
		IConnection connection = toolContext.connection();
		// The null check sits inside the lambda, so getManager is only reached for a non-null
		// connection. For example, with features {A, B} where A is unsupported, allMatch stops at
		// A and returns false without checking B.
		return features.stream().allMatch(f -> connection != null && connection.getManager().isSupported(f));
	}
}
