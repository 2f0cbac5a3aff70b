package net.ralsania.dataviewer.ui.databricks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;
import net.ralsania.dataviewer.ui.settings.ListField;
import net.ralsania.dataviewer.ui.settings.ListOperation;
import net.ralsania.dataviewer.ui.settings.OperationListStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The <em>Databricks Workspaces</em> sub-group under the {@code connections} section. Its page carries the
 * remembered-workspaces register as a single list field.
 *
 * <p>Its page declares {@link Page#fillsHeight()}, so the table takes the pane's spare height.
 */
public final class DatabricksWorkspacesGroup extends AbstractSettingsGroup {
	/** The sub-group's id. */
	public static final String ID = "connections.databricks";

	/** The {@code databricks} sub-group, one divider under the {@code connections} section. */
	public DatabricksWorkspacesGroup() {
		// The trailing 2 is the divider position under the connections section.
		super(ID, "connections", "Databricks Workspaces", 2);
	}

	@Override
	public List<SettingsField<?>> fields(SettingsContext aContext) {
		return List.of(new ListField<>("databricks.workspaces", "Remembered workspaces", FieldKind.USER_DATA, "workspace", new Store(aContext.config()), aContext.edt()));
	}

	@Override
	public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
		// The cast holds because fields returns exactly one list field of workspace settings, so
		// index 0 is always it.
		return new Page((ListField<DatabricksConnectSettings>)aFields.get(0));
	}

	/** The workspaces register: one entry per {@code authority}; only removals are written back. */
	static final class Store implements OperationListStore<DatabricksConnectSettings> {
		/** The configuration the workspaces list lives in. */
		private final AppConfig cfg;

		/**
		 * The workspaces register over the configuration.
		 *
		 * @param aCfg the configuration
		 */
		Store(AppConfig aCfg) {
			cfg = aCfg;
		}

		@Override
		public List<DatabricksConnectSettings> read() {
			List<DatabricksConnectSettings> res = new ArrayList<>();
			// Entries whose values do not yield settings are skipped, so the register can show
			// fewer rows than the configuration holds.
			for (Map<String, String> values : cfg.getDatabricksWorkspaces()) {
				DatabricksConnectSettings.fromConfigValues(values).ifPresent(res::add);
			}
			return res;
		}

		@Override
		public String keyOf(DatabricksConnectSettings aEntry) {
			// The authority is the register key, so two entries with the same authority count as
			// one entry for removal and undo.
			return aEntry.authority();
		}

		@Override
		public List<Refusal> apply(List<ListOperation> aOperations) throws FieldWriteException {
			// Only removals are written; any other operation is ignored and nothing is ever
			// refused, hence the empty list returned.
			for (ListOperation op : aOperations) {
				if (op instanceof ListOperation.Remove r) {
					cfg.removeDatabricksWorkspace(r.key());
				}
			}
			return List.of();
		}

		@Override
		public void addChangeListener(Runnable aListener) {
			// Every change to the stored workspaces list re-runs the listener, whatever the event.
			cfg.databricksWorkspaces.addListener(event -> aListener.run());
		}
	}

	/** The Databricks-Workspaces page: the remembered-workspaces table with Remove and Undo. */
	static final class Page implements SettingsPage {
		/** The register panel. */
		private final JPanel panel;
		/** The register being edited. */
		private final ListField<DatabricksConnectSettings> list;
		/** The workspaces / sign-in rows. */
		private final JTable table;

		/**
		 * The Databricks-Workspaces page over its register field.
		 *
		 * @param aList the workspaces-list field
		 */
		Page(ListField<DatabricksConnectSettings> aList) {
			panel = new JPanel(new BorderLayout(0, 6));
			list = aList;
			Model model = new Model();
			table = new JTable(model);
			table.setName("databricks.workspaces.table");
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(640, 200));
			panel.add(WrappedText.label("The workspaces you signed in to, offered by the connect dialog. No token is stored. A removal is pending until you Save."), BorderLayout.NORTH);
			panel.add(scroll, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton remove = new JButton("Remove");
			remove.setName("databricks.workspaces.remove");
			remove.addActionListener(event -> {
				DatabricksConnectSettings sel = selected();
				if (sel != null) {
					// Marks the entry as pending removal; the configuration changes only when the
					// store applies the operations.
					list.remove(sel);
				}
			});
			JButton undo = new JButton("Undo");
			undo.setName("databricks.workspaces.undo");
			undo.addActionListener(event -> {
				DatabricksConnectSettings sel = selected();
				if (sel != null) {
					list.undo(sel);
				}
			});
			buttons.add(remove);
			buttons.add(undo);
			panel.add(buttons, BorderLayout.SOUTH);
			Runnable enable = () -> {
				DatabricksConnectSettings sel = selected();
				// Remove and Undo are mutually exclusive for a selected row, and both are disabled
				// without a selection.
				remove.setEnabled(sel != null && !list.isRemoved(sel));
				undo.setEnabled(sel != null && list.isRemoved(sel));
			};
			table.getSelectionModel().addListSelectionListener(event -> enable.run());
			// A change to the field can shift or shorten the rows, so the table is refreshed
			// before the button states are recomputed.
			aList.addListener(field -> {
				model.fireTableDataChanged();
				enable.run();
			});
			// Sets the initial button states, both disabled, since nothing is selected yet.
			enable.run();
		}

		/**
		 * The selected register entry.
		 *
		 * @return the selected register entry, or {@code null} if none
		 */
		private @Nullable DatabricksConnectSettings selected() {
			int row = table.getSelectedRow();
			// Table rows map directly onto list.current() indices; the bounds check covers a
			// selection left over after the list shrank.
			return row >= 0 && row < list.current().size() ? list.current().get(row) : null;
		}

		@Override
		public JComponent component() {
			return panel;
		}

		@Override
		public boolean fillsHeight() {
			return true;
		}

		/**
		 * The register table.
		 *
		 * @return the table
		 */
		JTable table() {
			return table;
		}

		/** The three visible columns: workspace, sign-in method and pending state. */
		private final class Model extends AbstractTableModel {
			/** {@link AbstractTableModel} is serializable. */
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return list.current().size();
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public String getColumnName(int aColumn) {
				return switch (aColumn) {
					case 0 -> "Workspace";
					case 1 -> "Sign-in";
					// Any column past 1 is the pending column; getColumnCount keeps this to index
					// 2.
					default -> "Pending";
				};
			}

			@Override
			public Object getValueAt(int aRow, int aColumn) {
				DatabricksConnectSettings entry = list.current().get(aRow);
				return switch (aColumn) {
					case 0 -> entry.workspaceUrl().toString();
					case 1 -> entry.method().name();
					// Removed entries stay in the table, flagged, until Save writes the removal.
					default -> list.isRemoved(entry) ? "removed on Save" : "";
				};
			}
		}
	}
}
