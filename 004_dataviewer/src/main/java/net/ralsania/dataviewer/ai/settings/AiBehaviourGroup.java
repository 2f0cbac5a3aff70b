/*
 * Settings group under the AI assistant group that holds five assistant settings: four integer
 * limits shown as spinners and a verbose-output checkbox. After a save, only writes to the
 * tool-call cap, the token limit or the history window reinitialise the runtime; the stream
 * refresh and the verbose flag are left to take effect without it. The page reads fields by
 * position, so the field order must match createPage.
 */
package net.ralsania.dataviewer.ai.settings;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.settings.pages.PageForm;

/**
 * The "Behaviour" nest of the "ai" group: the numeric knobs of the assistant.
 *
 * @hidden
 */
public final class AiBehaviourGroup extends AbstractSettingsGroup {

	/** The group id. */
	public static final String ID = "ai.behaviour";

	/** The fields whose change rebuilds the assistant. */
	static final Set<String> REBUILD_IDS =
		Set.of("ai.maxToolCalls", "ai.maxTokens", "ai.windowSize");

	private final AiRuntime runtime;

	/**
	 * Creates the group.
	 *
	 * @param aRuntime the runtime the page's effect plays on
	 */
	public AiBehaviourGroup(final AiRuntime aRuntime) {
		// Passing the assistant group's id as parent nests this page under "ai".
		super(ID, AiAssistantGroup.ID, "Behaviour", 2);
		runtime = aRuntime;
	}

	@Override
	public List<SettingsField<?>> fields(final SettingsContext aContext) {
		AiConfig cfg = AiConfig.over(aContext.config());
		Executor edt = aContext.edt();
		return List.of(
			new ValueField<>("ai.maxToolCalls", "Tool calls per message (cap)", FieldKind.PREFERENCE,
				new ConfigElementStore<>(cfg.aiMaxToolCalls), edt),
			new ValueField<>("ai.maxTokens", "Output tokens per turn", FieldKind.PREFERENCE,
				new ConfigElementStore<>(cfg.aiMaxTokens), edt),
			new ValueField<>("ai.windowSize", "History window (messages)", FieldKind.PREFERENCE,
				new ConfigElementStore<>(cfg.aiWindowSize), edt),
			new ValueField<>("ai.streamRefreshMs", "Stream refresh (ms)", FieldKind.PREFERENCE,
				new ConfigElementStore<>(cfg.aiStreamRefreshMs), edt),
			new ValueField<>("ai.tool.verbose", "Verbose tool output (parameters and result)",
				FieldKind.PREFERENCE, new ConfigElementStore<>(cfg.aiToolVerbose), edt)
		);
	}

	/** Whether the assistant must be reconstructed for these writes. */
	static boolean rebuilds(final Set<SettingsField<?>> aWritten) {
		// Example: a save that writes only ai.streamRefreshMs and ai.tool.verbose matches no id
		// and returns false; adding ai.maxTokens makes it true. An empty set gives false.
		return aWritten.stream().anyMatch(f -> REBUILD_IDS.contains(f.id()));
	}

	@Override
	public void afterSave(final Set<SettingsField<?>> aWritten) {
		// Uses the assistant group's rule: the runtime is rebuilt at once when no conversation
		// runs, otherwise on the next conversation.
		if (rebuilds(aWritten)) AiAssistantGroup.reinitialize(runtime);
	}

	@Override
	public SettingsPage createPage(final SettingsContext aContext,
		final List<SettingsField<?>> aFields) {
		// The indexed casts rely on fields returning tool calls, tokens, window, refresh and
		// verbose in that order. Reordering one list without the other binds a widget to the wrong
		// field.
		return new PageForm()
			.note("Tool calls, tokens and the window apply from the next conversation when one is "
				+ "running; the stream refresh and the verbose output apply at once.")
			.spinner((ValueField<Integer>)aFields.get(0), 1, 200, 1)
			.spinner((ValueField<Integer>)aFields.get(1), 1024, 131072, 1024)
			.spinner((ValueField<Integer>)aFields.get(2), 1, 1000, 1)
			.spinner((ValueField<Integer>)aFields.get(3), 50, 5000, 50)
			.check((ValueField<Boolean>)aFields.get(4));
	}
}
