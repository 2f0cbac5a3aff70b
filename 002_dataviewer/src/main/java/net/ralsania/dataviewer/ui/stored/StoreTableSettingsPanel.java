/*
 * Builds the Swing form over a StoreTableSettingsModel: one radio button per level, one checkbox
 * per part, the ask checkbox and, when filter conditions were dropped, a "Not stored" note. Every
 * control writes its change straight into the model. Choosing a level then calls refreshParts,
 * which reads back which parts the model allows and which are selected, because sort order and
 * columns exist only at the data set level. The caller reads the result through getModel.
 */
package net.ralsania.dataviewer.ui.stored;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The "Store Table Settings" dialog panel: scope, parts and ask-before-applying,
 * plus a note of what is not stored at the bottom. Renders and commits through
 * the {@link StoreTableSettingsModel}.
 */
public final class StoreTableSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient StoreTableSettingsModel model;
	/**
	 * EnumMap keeps the buttons in enum order. refreshParts walks the parts map in this order.
	 */
	private final transient Map<StoredTableEntry.Level, JRadioButton> levels = new EnumMap<>(StoredTableEntry.Level.class);
	private final transient Map<ApplyPlan.Part, JCheckBox> parts = new EnumMap<>(ApplyPlan.Part.class);
	private final JCheckBox ask = new JCheckBox("Ask before applying");

	/**
	 * Renders the dialog state.
	 *
	 * @param aModel the backing model
	 */
	public StoreTableSettingsPanel(StoreTableSettingsModel aModel) {
		model = aModel;
		setLayout(new BorderLayout(0, 8));

		JPanel levelPanel = new JPanel(new GridLayout(0, 1));
		levelPanel.setBorder(BorderFactory.createTitledBorder("Store for"));
		ButtonGroup group = new ButtonGroup();
		for (StoredTableEntry.Level level : StoredTableEntry.Level.values()) {
			JRadioButton rb = new JRadioButton(levelLabel(level));
			rb.setName("storeSettings.level." + level);
			String reason = aModel.levelDisabledReason(level);
			// An unavailable level is disabled with the model's reason as its tooltip, because
			// setLevel would throw IllegalArgumentException for it.
			rb.setEnabled(reason == null);
			if (reason != null) {
				rb.setToolTipText(reason);
			}
			// The initial selection is set before the listener is added, so building the panel
			// does not call setLevel.
			rb.setSelected(aModel.getLevel() == level);
			rb.addItemListener(event -> {
				// The item listener fires for both the deselected and the selected button. Only
				// the selected one updates the model.
				if (rb.isSelected()) {
					aModel.setLevel(level);
					refreshParts();
				}
			});
			group.add(rb);
			levels.put(level, rb);
			levelPanel.add(rb);
		}
		add(levelPanel, BorderLayout.NORTH);

		JPanel partPanel = new JPanel();
		partPanel.setLayout(new BoxLayout(partPanel, BoxLayout.Y_AXIS));
		partPanel.setBorder(BorderFactory.createTitledBorder("Parts"));
		for (ApplyPlan.Part part : ApplyPlan.Part.values()) {
			JCheckBox cb = new JCheckBox(partLabel(part));
			cb.setName("storeSettings.part." + part);
			// refreshParts also fires this listener through setSelected, so the state it shows is
			// written back to the model. An unavailable part is unchecked, which clears its flag.
			cb.addItemListener(event -> {
				switch (part) {
					case FILTER -> aModel.setStoreFilter(cb.isSelected());
					case SORT -> aModel.setStoreOrder(cb.isSelected());
					case COLUMNS -> aModel.setStoreColumns(cb.isSelected());
				}
			});
			parts.put(part, cb);
			partPanel.add(cb);
		}
		ask.setName("storeSettings.ask");
		ask.setSelected(aModel.isAskBeforeApplying());
		ask.addItemListener(event -> aModel.setAskBeforeApplying(ask.isSelected()));
		partPanel.add(Box.createVerticalStrut(6));
		partPanel.add(ask);
		add(partPanel, BorderLayout.CENTER);

		if (!aModel.leftOut().isEmpty()) {
			JLabel left = new JLabel("<html>Not stored: " + String.join("; ", aModel.leftOut()) + "</html>");
			left.setName("storeSettings.leftOut");
			add(left, BorderLayout.SOUTH);
		}

		// Runs after the part listeners are attached, so the checkboxes and the model start in
		// agreement.
		refreshParts();
	}

	private void refreshParts() {
		for (var e : parts.entrySet()) {
			boolean available = model.isPartAvailable(e.getKey());
			JCheckBox cb = e.getValue();
			cb.setEnabled(available);
			// The model getters already require availability. Checking it here as well keeps a
			// disabled box unchecked.
			cb.setSelected(available && switch (e.getKey()) {
				case FILTER -> model.isStoreFilter();
				case SORT -> model.isStoreOrder();
				case COLUMNS -> model.isStoreColumns();
			});
			cb.setToolTipText(available ? null : partUnavailableReason(e.getKey()));
		}
	}

	private String partUnavailableReason(ApplyPlan.Part aPart) {
		return switch (aPart) {
			case FILTER -> "The table has no filter.";
			// The same part gets a different reason by scope. At LIBRARY scope, SORT reads "stored
			// for a data set only". At DATASET scope it is unavailable only when the table has no
			// sort order.
			case SORT -> model.getLevel() == StoredTableEntry.Level.DATASET
					? "The table has no sort order." : "A sort order is stored for a data set only.";
			case COLUMNS -> model.getLevel() == StoredTableEntry.Level.DATASET
					? "The table has no column layout." : "A column layout is stored for a data set only.";
		};
	}

	private static String levelLabel(StoredTableEntry.Level aLevel) {
		return switch (aLevel) {
			case DATASET -> "This data set";
			case LIBRARY -> "Every data set of this library";
			case GLOBAL -> "Every data set (global)";
		};
	}

	private static String partLabel(ApplyPlan.Part aPart) {
		return switch (aPart) {
			case FILTER -> "Filter";
			case SORT -> "Sort order";
			case COLUMNS -> "Columns (order, hidden, pinned)";
		};
	}

	/**
	 * @return the backing model with the dialog's current state
	 */
	public StoreTableSettingsModel getModel() {
		return model;
	}

}
