/*
 * Settings group under the assistant group that controls what the AI may see: a data access level,
 * a minimum cell count for statistics, and one switch per feature except voice. Every store is
 * wrapped so the field blocks while a conversation runs. Any saved write reinitialises the
 * runtime. The page reads level at index 0, count at 1 and features from 2 on.
 */
package net.ralsania.dataviewer.ai.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataAccessLevel;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.BlockableStore;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldStore;
import net.ralsania.dataviewer.ui.settings.MappedStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;

/**
 * The "Data access" nest of the "ai" group: what the assistant may see and do. The fields block
 * while a conversation runs.
 *
 * @hidden
 */
public final class AiDataAccessGroup extends AbstractSettingsGroup {

	/** The group id. */
	public static final String ID = "ai.permissions";

	private final AiRuntime runtime;

	/**
	 * Creates the group.
	 *
	 * @param aRuntime the runtime the page's effect plays on
	 */
	public AiDataAccessGroup(final AiRuntime aRuntime) {
		super(ID, AiAssistantGroup.ID, "Data access", 0);
		runtime = aRuntime;
	}

	/** {@code aStore}, blocked while a conversation runs. */
	private <T> FieldStore<T> blockable(final FieldStore<T> aStore) {
		// A lambda is passed instead of a computed state, so the block is not fixed at the moment
		// the field is built.
		return new BlockableStore<>(aStore, () -> AiAssistantGroup.conversationBlock(runtime));
	}

	/** The features of the page, in enum order, without voice. */
	static List<AiFeature> pageFeatures() {
		List<AiFeature> res = new ArrayList<>();
		// Voice is left out, and the rest keep enum order so that feature fields from index 2 line
		// up with their checkboxes.
		for (AiFeature f : AiFeature.values()) if (f != AiFeature.VOICE) res.add(f);
		return res;
	}

	@Override
	public List<SettingsField<?>> fields(final SettingsContext aContext) {
		AiConfig cfg = AiConfig.over(aContext.config());
		Executor edt = aContext.edt();
		List<SettingsField<?>> res = new ArrayList<>();
		// When the config reports this path as locked, the stored text is ignored and the config's
		// resolved level is shown; otherwise the raw value is parsed. The default raw value is the
		// name of ALL.
		res.add(new ValueField<>(cfg.aiDataAccess.getPath(), "Data access level",
			FieldKind.PREFERENCE,
			blockable(new MappedStore<>(
				new ConfigElementStore<>(cfg.aiDataAccess, DataAccessLevel.ALL.name()),
				raw -> cfg.isLocked(cfg.aiDataAccess.getPath()) ? cfg.dataAccessLevel()
					: DataAccessLevel.parse(raw),
				Enum::name)),
			edt));
		res.add(new ValueField<>(cfg.aiStatisticsMinCellCount.getPath(),
			"Minimum cell count of a frequency row (STATISTICS; 0 = off)", FieldKind.PREFERENCE,
			blockable(new ConfigElementStore<>(cfg.aiStatisticsMinCellCount)), edt));
		for (AiFeature f : pageFeatures()) res.add(new ValueField<>(f.path(), f.label(),
			FieldKind.PREFERENCE, blockable(new ConfigElementStore<>(cfg.feature(f))), edt));
		return res;
	}

	@Override
	public void afterSave(final Set<SettingsField<?>> aWritten) {
		// Unlike the behaviour group, every non-empty save rebuilds the runtime, deferred while a
		// conversation runs.
		if (!aWritten.isEmpty()) AiAssistantGroup.reinitialize(runtime);
	}

	@Override
	public SettingsPage createPage(final SettingsContext aContext,
		final List<SettingsField<?>> aFields) {
		ConversationPage form = new ConversationPage(runtime);
		ValueField<Integer> count = (ValueField<Integer>)aFields.get(1);
		form.note("What the AI assistant may see and do. ALL: everything; STATISTICS: metadata "
			+ "and the statistics of one variable of an unfiltered data set; NONE: metadata only. "
			+ "Blocked while a conversation runs.")
			.combo((ValueField<DataAccessLevel>)aFields.get(0), List.of(DataAccessLevel.values()),
				l -> l.label() + " (" + l.name() + ")")
			.spinner(count, 0, 1_000_000, 1);
		AiConfig cfg = AiConfig.over(aContext.config());
		int effective = cfg.minCellCount();
		// Adds a note when the resolved count differs from the spinner value. Integer.MAX_VALUE is
		// shown as an invalid locked value that withholds every statistic.
		if (effective != count.value()) {
			form.note(effective == Integer.MAX_VALUE
				? "The locked value is not a whole number ≥ 0: every statistic is withheld "
					+ "(the administrator corrects the file)."
				: "The stored value is " + effective + "; the page shows it within its range.");
		}
		form.heading("Features");
		// Starts at 2 because the level and count fields come first; each remaining field is a
		// feature switch.
		for (int i = 2; i < aFields.size(); i++) form.check((ValueField<Boolean>)aFields.get(i));
		return form;
	}
}
