package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.ralsania.datatable.io.LabeledOption;

import org.jspecify.annotations.Nullable;

/**
 * Modal dialog that lets the user pick zero or more entries from a
 * universe of {@link LabeledOption}s via a checkbox list with a
 * case-insensitive substring filter.
 */
public final class CheckboxOptionPickerDialog {
	
	private CheckboxOptionPickerDialog() {}
	
	/**
	 * Shows the dialog and returns the selected values, or
	 * {@link Optional#empty()} when the user cancelled.
	 *
	 * @param aParent the owner window
	 * @param aTitle the dialog title
	 * @param aUniverse the option universe to render as rows
	 * @param aPreselected the values to pre-check (rows whose
	 *        {@link LabeledOption#value()} is in this set start
	 *        checked)
	 * @param aAllowEmptySelection when {@code true}, the OK button
	 *        stays enabled with nothing checked
	 */
	public static Optional<List<String>> show(
			Window aParent,
			String aTitle,
			List<LabeledOption> aUniverse,
			Set<String> aPreselected,
			boolean aAllowEmptySelection) {
		
		// Null universe or preselection are treated as empty, giving an empty table.
		List<LabeledOption> universe = aUniverse != null ? aUniverse : List.of();
		Set<String> preselected = aPreselected != null ? aPreselected : Set.of();
		
		// Keep the option values in model-row order so the selection
		// can be mapped back to values after the dialog closes.
		List<String> rowValues = new ArrayList<>(universe.size());
		// Build a 2-col model: [selected, displayLabel]; the value is
		// looked up by index when we read results.
		Object[][] rows = new Object[universe.size()][2];
		for (int i = 0; i < universe.size(); i++) {
			LabeledOption opt = universe.get(i);
			String v = opt.value();
			rowValues.add(v);
			// Column 0 holds Boolean so getColumnClass renders it as a checkbox.
			rows[i][0] = preselected.contains(v);
			rows[i][1] = opt.displayLabel();
		}
		
		DefaultTableModel model = new DefaultTableModel(rows, new Object[] { "✓", "Value" }) {
			@Serial
			private static final long serialVersionUID = 1L;
			
			@Override
			public Class<?> getColumnClass(int aColumnIndex) {
				// Boolean class makes JTable render and edit column 0 as a checkbox.
				return aColumnIndex == 0 ? Boolean.class : String.class;
			}
			
			@Override
			public boolean isCellEditable(int aRow, int aCol) {
				// Only the checkbox column is editable; labels are read-only.
				return aCol == 0;
			}
		};
		
		JTable table = new JTable(model) {
			@Serial
			private static final long serialVersionUID = 1L;
			
			@Override
			public @Nullable String getToolTipText(MouseEvent event) {
				int row = rowAtPoint(event.getPoint());
				int col = columnAtPoint(event.getPoint());
				// Shows the full label as tooltip so truncated labels in a narrow column stay
				// readable.
				if (row >= 0 && col == 1) {
					Object v = getValueAt(row, col);
					return v != null ? v.toString() : null;
				}
				return super.getToolTipText(event);
			}
		};
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		int tickWidth = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont()).charWidth('✓');
		// Column sized to roughly two tick glyphs plus padding, e.g. 8 px glyph gives 26 px, fixed
		// by equal min and max.
		int selectWidth = tickWidth * 2 + 10;
		TableColumn selectCol = table.getColumnModel().getColumn(0);
		selectCol.setMinWidth(selectWidth);
		selectCol.setMaxWidth(selectWidth);
		selectCol.setPreferredWidth(selectWidth);
		
		// Filter row.
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		table.setRowSorter(sorter);
		JTextField filterField = new JTextField();
		filterField.setToolTipText("Filter (case-insensitive substring match)");
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent aE) {
				apply();
			}
			
			@Override
			public void removeUpdate(DocumentEvent aE) {
				apply();
			}
			
			@Override
			public void changedUpdate(DocumentEvent aE) {
				apply();
			}
			
			private void apply() {
				String text = filterField.getText();
				if (text == null || text.isEmpty()) {
					sorter.setRowFilter(null);
				} else {
					// The text is quoted so regex characters match literally; "(?i)" makes it
					// case-insensitive. Column 1 is the label, not the value.
					sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), 1));
				}
			}
		});
		
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(380, 260));
		
		// OK button is enabled manually so we can enforce the
		// "at least one" rule.
		JButton okBtn = new JButton("OK");
		JButton cancelBtn = new JButton("Cancel");
		
		// Counts checked rows over the whole model, so a hidden checked row still enables OK.
		Runnable refreshOk = () -> {
			if (aAllowEmptySelection) {
				okBtn.setEnabled(true);
				return;
			}
			int checked = 0;
			for (int i = 0; i < model.getRowCount(); i++) {
				if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
					checked++;
				}
			}
			okBtn.setEnabled(checked > 0);
		};
		refreshOk.run();
		// Any model change, including Select All or None, re-checks the OK state.
		model.addTableModelListener(event -> refreshOk.run());
		
		// Select-All / Select-None act on the *visible* rows so they
		// work naturally with the active filter: "all" means "all the
		// rows the user is currently looking at".
		JButton selectAllBtn = new JButton("Select All");
		JButton selectNoneBtn = new JButton("Select None");
		selectAllBtn.addActionListener(event -> {
			int viewRows = table.getRowCount();
			for (int i = 0; i < viewRows; i++) {
				// View indices differ from model indices under filtering or sorting and must be
				// converted before writing.
				int modelRow = table.convertRowIndexToModel(i);
				model.setValueAt(true, modelRow, 0);
			}
		});
		selectNoneBtn.addActionListener(event -> {
			int viewRows = table.getRowCount();
			for (int i = 0; i < viewRows; i++) {
				int modelRow = table.convertRowIndexToModel(i);
				model.setValueAt(false, modelRow, 0);
			}
		});
		JPanel topButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		topButtons.add(selectAllBtn);
		topButtons.add(selectNoneBtn);
		
		JPanel filterPanel = new JPanel(new BorderLayout(6, 0));
		filterPanel.add(new JLabel("Filter:"), BorderLayout.WEST);
		filterPanel.add(filterField, BorderLayout.CENTER);
		
		JPanel header = new JPanel(new BorderLayout(0, 6));
		header.add(filterPanel, BorderLayout.NORTH);
		header.add(topButtons, BorderLayout.SOUTH);
		
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(header, BorderLayout.NORTH);
		content.add(sp, BorderLayout.CENTER);
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
		
		JDialog dialog = new JDialog(aParent, aTitle, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setLayout(new BorderLayout());
		dialog.add(content, BorderLayout.CENTER);
		
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
		footer.add(okBtn);
		footer.add(cancelBtn);
		dialog.add(footer, BorderLayout.SOUTH);
		
		boolean[] confirmed = { false };
		okBtn.addActionListener(event -> {
			// Stop any in-cell editor before reading values out —
			// otherwise a pending checkbox edit might not commit.
			if (table.isEditing()) {
				// Without this, a toggle still inside the cell editor is not in the model when it
				// is read after the dialog closes.
				table.getCellEditor().stopCellEditing();
			}
			confirmed[0] = true;
			dialog.dispose();
		});
		cancelBtn.addActionListener(event -> dialog.dispose());
		// Enter triggers OK, which is skipped while OK is disabled.
		dialog.getRootPane().setDefaultButton(okBtn);
		
		dialog.pack();
		dialog.setLocationRelativeTo(aParent);
		// Blocks here until dispose because the dialog is application-modal; closing the window
		// leaves confirmed false.
		dialog.setVisible(true);
		
		if (!confirmed[0]) {
			return Optional.empty();
		}
		
		List<String> selected = new ArrayList<>();
		// Iterates model rows, not view rows, so the filter does not drop hidden checked entries.
		for (int i = 0; i < model.getRowCount(); i++) {
			if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
				selected.add(rowValues.get(i));
			}
		}
		// Selected values come back in universe order.
		return Optional.of(selected);
	}
}
