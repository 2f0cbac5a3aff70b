/*
 * Lets the user rename and delete memorized filters as pending operations rather than editing the
 * list as a value. The group's only field is a ListField backed by Store. Store reads a copy of
 * the config cache and later applies the queued Remove and Rename operations in one cache update.
 * Page shows the field's current list in a three-column table and queues rename, delete or undo on
 * the selected row. The table and button states refresh whenever the field notifies, and a table
 * row index is the entry's position in the field's current list.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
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
 * The "Memorized Filters" group. It is edited by operation, not as a value: one list page over the
 * cache; the rename is an in-place row edit and the delete a pending toggle.
 */
public final class MemorizedFiltersGroup extends AbstractSettingsGroup {
	public static final String ID = "filters.memorized";

	public MemorizedFiltersGroup() {
		super(ID, "filters", "Memorized Filters", 1);
	}

	@Override
	public List<SettingsField<?>> fields(SettingsContext aContext) {
		return List.of(new ListField<>("filter.memorized", "Memorized filters", FieldKind.USER_DATA, "memorized filter",
				new Store(aContext.config()), aContext.edt()));
	}

	@Override
	public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
		// The cast relies on fields() returning the ListField as the only element; the name prompt
		// is passed in as a function, so Page itself never opens a dialog.
		return new Page((ListField<MemorizedFilter>) aFields.get(0), Page::askName);
	}

	/** The cache store: read, apply and change notification. */
	static final class Store implements OperationListStore<MemorizedFilter> {
		private final AppConfig cfg;

		Store(AppConfig aCfg) {
			cfg = aCfg;
		}

		@Override
		public List<MemorizedFilter> read() {
			// The stream's toList gives an unmodifiable list apart from the cache's own container,
			// so the field cannot alter the cache through it.
			return cfg.getMemorizedFilters().stream().toList(); // a fresh copy first
		}

		@Override
		public String keyOf(MemorizedFilter aEntry) {
			return aEntry.getName();
		}

		/**
		 * Each operation is matched by name against the entries as already changed by earlier
		 * operations in the same batch, so order matters: Rename "a" to "b" followed by Remove "b"
		 * removes the renamed entry.
		 */
		@Override
		public List<OperationListStore.Refusal> apply(List<ListOperation> aOperations) throws FieldWriteException {
			List<OperationListStore.Refusal> refused = new ArrayList<>();
			// one cache update: all accepted operations take effect together
			cfg.updateMemorizedFilters(current -> {
				List<MemorizedFilter> entries = new ArrayList<>(current.stream().toList());
				for (var op : aOperations) {
					// A key that no longer matches, for example an entry removed since read(), is
					// skipped without a refusal.
					int idx = indexOf(entries, op.key());
					if (idx < 0)
						continue; // the entry is gone; skip it
					switch (op) {
					case ListOperation.Remove _ -> {
						entries.remove(idx);
					}
					case ListOperation.Rename r -> {
						// The check also finds the entry itself, so renaming "a" to "a" is
						// refused; with entries "a" and "b", Rename "a" to "b" is refused and "a"
						// keeps its name.
						if (indexOf(entries, r.newName()) >= 0) {
							// a duplicate name is refused: this row fails, the rest applies
							refused.add(new OperationListStore.Refusal(op,
									"a memorized filter named \"" + r.newName() + "\" exists already"));
							continue;
						}
						// The builder copy keeps the condition and every other property, and set
						// keeps the entry at its position.
						entries.set(idx, entries.get(idx).toBuilder().name(r.newName()).build());
					}
					case ListOperation.SetProperty _ -> {
						/* the memorized filter has no properties */ }
					}
				}
				// An emptied list is stored as a null filter array, not an empty one.
				return MemorizedFilters.builder().filters(entries.isEmpty() ? null : entries.toArray(MemorizedFilter[]::new)).build();
			});
			return refused;
		}

		/**
		 * Exact, case-sensitive comparison; the first match wins.
		 */
		private static int indexOf(List<MemorizedFilter> aEntries, String aName) {
			for (int i = 0; i < aEntries.size(); i++)
				if (aEntries.get(i).getName().equals(aName))
					return i;
			return -1;
		}

		@Override
		public void addChangeListener(Runnable aListener) {
			// Any change event of the property runs the listener; the event's content is ignored.
			cfg.memorizedFilters.addListener(event -> aListener.run());
		}
	}

	/** The page: an entity list over the pending list field. */
	static final class Page implements SettingsPage {
		private final JPanel panel = new JPanel(new BorderLayout(0, 6));
		private final ListField<MemorizedFilter> list;
		private final Model model;
		private final JTable table;
		private final Function<String, @Nullable String> renamer;

		Page(ListField<MemorizedFilter> aList, Function<String, @Nullable String> aRenamer) {
			list = aList;
			renamer = aRenamer;
			model = new Model();
			table = new JTable(model);
			table.setName("memorizedFilters.table");
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getColumnModel().getColumn(0).setPreferredWidth(200);
			table.getColumnModel().getColumn(1).setPreferredWidth(500);
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(700, 240));
			panel.add(WrappedText.label("The filters memorized from a table's Filter menu (or by a tool acting for you). "
					+ "A rename or deletion is pending until you Save."), BorderLayout.NORTH);
			panel.add(scroll, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton rename = new JButton("Rename\u2026");
			rename.setName("memorizedFilters.rename");
			rename.addActionListener(event -> rename());
			JButton delete = new JButton("Delete");
			delete.setName("memorizedFilters.delete");
			delete.addActionListener(event -> delete());
			JButton undo = new JButton("Undo");
			undo.setName("memorizedFilters.undo");
			undo.addActionListener(event -> undo());
			buttons.add(rename);
			buttons.add(delete);
			buttons.add(undo);
			panel.add(buttons, BorderLayout.SOUTH);

			// Rename and Delete need a selected row that is not pending removal. Undo needs a
			// selected row with a pending removal or rename.
			Runnable enable = () -> {
				MemorizedFilter sel = selected();
				boolean rowAlive = sel != null && !list.isRemoved(sel);
				rename.setEnabled(rowAlive);
				delete.setEnabled(rowAlive);
				undo.setEnabled(sel != null && (list.isRemoved(sel) || list.pendingName(sel) != null));
			};
			table.getSelectionModel().addListSelectionListener(event -> enable.run());
			// Any field change can reorder or resize the list, so the whole table is refreshed
			// before the buttons are re-evaluated.
			aList.addListener(field -> {
				model.fireTableDataChanged();
				enable.run();
			});
			enable.run();
		}

		private @Nullable MemorizedFilter selected() {
			int row = table.getSelectedRow();
			// The bounds check returns null for a selection that lies past the end of the current
			// list.
			return row >= 0 && row < list.current().size() ? list.current().get(row) : null;
		}

		private void rename() {
			MemorizedFilter sel = selected();
			if (sel == null)
				return;
			String pendingName = list.pendingName(sel);
			// The dialog is prefilled with the pending name when there is one, so a second rename
			// starts from what the table shows.
			String current = pendingName != null ? pendingName : sel.getName();
			String name = renamer.apply(current); // null means cancelled
			if (name == null || name.isBlank())
				return;
			// A blank reply has already returned, so trimming here turns " x " into "x" and cannot
			// yield an empty name.
			name = name.trim();
			// With saved name "a" and pending "b", entering "a" undoes the rename instead of
			// queuing a rename to the entry's own name, which Store would refuse.
			if (name.equals(sel.getName()))
				list.undo(sel); // back to the saved name cancels a pending rename
			else
				list.rename(sel, name);
		}

		private void delete() {
			MemorizedFilter sel = selected();
			if (sel != null)
				list.remove(sel);
		}

		private void undo() {
			MemorizedFilter sel = selected();
			if (sel != null)
				list.undo(sel);
		}

		static @Nullable String askName(String aCurrent) {
			Object res = JOptionPane.showInputDialog(null, "New name:", "Rename Memorized Filter",
					JOptionPane.PLAIN_MESSAGE, null, null, aCurrent);
			// showInputDialog returns null when the user cancels the dialog.
			return res == null ? null : res.toString(); // null means cancelled
		}

		@Override
		public JComponent component() {
			return panel;
		}

		@Override
		public boolean fillsHeight() {
			return true;
		}

		JTable table() {
			return table;
		}

		/** Columns: name, condition and the pending change. */
		private final class Model extends AbstractTableModel {
			@Serial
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
				case 0 -> "Name";
				case 1 -> "Condition";
				default -> "Pending";
				};
			}

			@Override
			public Object getValueAt(int aRow, int aColumn) {
				// Rows are read straight from the field's current list, so the row count and the
				// rows stay in step.
				MemorizedFilter f = list.current().get(aRow);
				String pendingName = list.pendingName(f);
				return switch (aColumn) {
				case 0 -> pendingName != null ? pendingName : f.getName();
				case 1 -> f.getCondition().toString();
				// A pending deletion is shown even when a rename is also pending, while the Name
				// column still shows the pending name.
				default -> list.isRemoved(f) ? "deleted on Save" : pendingName != null ? "renamed from " + f.getName() : "";
				};
			}
		}
	}
}
