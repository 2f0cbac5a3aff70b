package net.ralsania.dataviewer.ui.stored;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * "Apply stored settings?" question for an {@link ApplyPlan}: one row per
 * planned part, each of which can be declined. The selection is kept apart from
 * Swing ({@link #setSelected(Row, boolean)}, {@link #answer()});
 * {@link #panel()} renders it as a checkbox list.
 */
public final class StoredSettingsQuestion {

	private final ApplyPlan plan;

	/** One question row: a planned part and the level it comes from. */
	public record Row(StoredTableEntry.Level level, ApplyPlan.Part part, String label) {
	}

	private final List<Row> rows = new ArrayList<>();
	/**
	 * Declined parts are stored by (level, part) rather than Row, so the label does not matter
	 * when matching; a part is selected unless it is recorded here.
	 */
	private final Set<Map.Entry<StoredTableEntry.Level, ApplyPlan.Part>> declined = new HashSet<>();

	public StoredSettingsQuestion(ApplyPlan aPlan) {
		plan = aPlan;
		for (Map.Entry<StoredTableEntry.Level, ApplyPlan.Part> p : aPlan.parts()) {
			rows.add(new Row(p.getKey(), p.getValue(), label(aPlan, p.getKey(), p.getValue())));
		}
	}

	private static String label(ApplyPlan aPlan, StoredTableEntry.Level aLevel, ApplyPlan.Part aPart) {
		// The label uses the name of the first source at that level, falling back to the
		// lower-cased enum name when the plan has no such source.
		String source = aPlan.sources().stream()
				.filter(s -> s.level() == aLevel)
				.map(StoredSettingsResolver.Source::sourceName)
				.findFirst()
				.orElse(aLevel.name().toLowerCase(Locale.ROOT));
		return switch (aPart) {
			case FILTER -> "Filter (" + source + ")";
			case SORT -> "Sort order (" + source + ")";
			case COLUMNS -> "Columns (" + source + ")";
		};
	}

	public List<Row> rows() {
		return List.copyOf(rows);
	}

	public boolean isSelected(Row aRow) {
		return !declined.contains(Map.entry(aRow.level(), aRow.part()));
	}

	public void setSelected(Row aRow, boolean aSelected) {
		Map.Entry<StoredTableEntry.Level, ApplyPlan.Part> key = Map.entry(aRow.level(), aRow.part());
		if (aSelected) {
			declined.remove(key);
		} else {
			declined.add(key);
		}
	}

	/**
	 * @return the plan restricted to the selected parts
	 */
	public ApplyPlan answer() {
		// With nothing declined, the original plan is returned unchanged rather than a filtered
		// copy.
		return declined.isEmpty() ? plan : plan.without(declined);
	}

	/**
	 * The panel: question header plus one checkbox per part (all selected by
	 * default).
	 *
	 * @return the question panel
	 */
	public JPanel panel() {
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.add(new JLabel("Apply the stored settings to this table?"),
				BorderLayout.NORTH);
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		for (Row row : rows) {
			// Each check box reflects and writes the shared declined set, so calling panel() again
			// shows the current selection.
			JCheckBox cb = new JCheckBox(row.label(), isSelected(row));
			cb.setName("storedSettings." + row.level() + "." + row.part());
			cb.addItemListener(event -> setSelected(row, cb.isSelected()));
			list.add(cb);
		}
		list.add(Box.createVerticalGlue());
		p.add(list, BorderLayout.CENTER);
		return p;
	}

}
