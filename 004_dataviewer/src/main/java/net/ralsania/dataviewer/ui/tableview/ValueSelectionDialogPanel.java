/*
 * Builds the body of a value-choice dialog from a frequency table whose column 0 holds the values,
 * shown in a filterable, sortable table with a negate checkbox and a label comparing the table's
 * row count with the source row count. The constructor wires the model, sorter, column widths, a
 * cell renderer and the filter text mapper. Callers may then preselect values and negation and
 * install a confirm action, and read the result through getSelectedValues, isNegated and
 * getColumnName. Values are matched, filtered and returned from column 0 of the frequency table.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.order.DataTableRowComparator;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.tables.DataTableRowBeanTableModel;

/**
 * Panel for value selection dialog with filtering and feedback.
 * 
 */
public class ValueSelectionDialogPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	@Getter
	private final FilteredTablePanel<IDataTableRow> filterPanel;
	@Getter
	private final JCheckBox negatedCheckBox;
	private final transient IDataTable frequencyTable;

	/**
	 * Creates the panel.
	 * 
	 * @param aFrequencyTable the frequency table
	 * @param aTotalRowCount  rows in source table
	 */
	public ValueSelectionDialogPanel(IDataTable aFrequencyTable, long aTotalRowCount) {
		super(new BorderLayout());
		this.frequencyTable = aFrequencyTable;

		DataTableMeta freqMeta = this.frequencyTable.getMetaData();
		// Rows start in column 0 order; the sorter below reorders them in the view only.
		List<IDataTableRow> rows = this.frequencyTable.getRows().sorted(new DataTableRowComparator(freqMeta.getColumn(0))).toList();
		DataTableRowBeanTableModel tm = new DataTableRowBeanTableModel(this.frequencyTable, rows);
		tm.setUseFormatted(true);
		this.filterPanel = new FilteredTablePanel<>(tm);
		TableRowSorter<DataTableRowBeanTableModel> trs = new TableRowSorter<>(tm);

		DataValueSupport dvs = new DataValueSupport();
		Comparator<IDataValue> cpr = dvs::compare;

		for (int i = 0; i < freqMeta.getColumnCount(); i++) {
			// Every column compares by DataValueSupport, so sorting assumes each cell value is an
			// IDataValue.
			trs.setComparator(i, cpr);
		}
		this.filterPanel.getTable().setRowSorter(trs);

		String msg = UIHelper.getUIString("tableView.filter-in.infotext");
		String strUnique = ToolTipBuilder.buildRowNumberString(freqMeta.getRowCount());
		String strOrgNum = ToolTipBuilder.buildRowNumberString(aTotalRowCount);
		// Message arguments are, in order, the frequency table's row count and the source row
		// count.
		String info = MessageFormat.format(msg, strUnique, strOrgNum);

		this.negatedCheckBox = new JCheckBox(UIHelper.getUIString("tableView.filter-in.negated.text"));
		JLabel infoLabel = new JLabel(info);
		infoLabel.setHorizontalAlignment(SwingConstants.TRAILING);

		JPanel lowerPanel = new JPanel(new BorderLayout());
		lowerPanel.add(this.negatedCheckBox, BorderLayout.WEST);
		lowerPanel.add(infoLabel, BorderLayout.CENTER);

		// container

		this.add(this.filterPanel, BorderLayout.CENTER);
		this.add(lowerPanel, BorderLayout.SOUTH);

		// init filter panel
		this.filterPanel.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		// A first toggle on DefaultRowSorter sorts column 0 ascending.
		this.filterPanel.getTable().getRowSorter().toggleSortOrder(0);

		Font f = this.filterPanel.getTable().getFont();
		if (f == null) {
			f = UIManager.getFont("Table.font");
		}
		FontMetrics fm = this.filterPanel.getTable().getFontMetrics(f);
		// Column 1 fits as many 8s as aTotalRowCount + 2 has digits, plus 10 px, e.g. 12345 gives
		// "88888"; the table needs at least three columns.
		String baseText = "8".repeat(String.valueOf(aTotalRowCount + 2).length());
		this.filterPanel.getTable().getColumnModel().getColumn(1).setMaxWidth(fm.stringWidth(baseText) + 10);
		this.filterPanel.getTable().getColumnModel().getColumn(2).setMaxWidth(fm.stringWidth("99.99%") + 10);

		this.filterPanel.setRenderer(IDataValue.class, new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow,
				int aColumn) {

				// Column choice uses the model index so the rule survives column reordering.
				int midx = aTable.convertColumnIndexToModel(aColumn);

				if (aValue instanceof IDataValue dv) {
					String nativeStr = dv.getValueAsString();
					String formatted = nativeStr;
					if (dv instanceof DataValueFormatted dvf) {
						formatted = dvf.getFormattedValue();
					}

					// Column 0 shows both forms when they differ, e.g. "DE" formatted as "Germany"
					// shows "DE - Germany"; other columns show the formatted form only.
					if (midx == 0) {
						if (!Objects.equals(nativeStr, formatted)) {
							aValue = nativeStr + " - " + formatted;
						} else {
							aValue = nativeStr;
						}
					} else {
						aValue = formatted;
					}
				}

				int lsi = aTable.getSelectionModel().getLeadSelectionIndex();

				// Every cell in the lead selected row is drawn as focused, marking that row across
				// all columns.
				return super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus || lsi == aRow, aRow, aColumn);
			}
		});

		this.filterPanel.setValueStringMapper(r -> {
			DataValueFormatted val = r.getFormattedDataValue(0);
			// Filter text is matched against both the native and the formatted string of column 0.
			return DefaultListFilter.stream(val.getValueAsString(), val.getFormattedValue());
		});

	}

	/**
	 * Pre-select values in the list.
	 * 
	 * @param aValues values to select
	 */
	public void setPreSelectedValues(List<IDataValue> aValues) {
		// Null or empty input leaves the selection unchanged.
		if (aValues == null || aValues.isEmpty()) {
			return;
		}

		// Rows are matched on column 0 by the values' equals, through List.contains.
		Stream<IDataTableRow> selRows = this.frequencyTable.getRows().filter(r -> aValues.contains(r.getDataValue(0)));

		this.filterPanel.setSelectedElements(selRows);
	}

	/**
	 * Pre-select negated state.
	 * 
	 * @param aNegated negated flag
	 */
	public void setPreSelectedNegated(boolean aNegated) {
		this.negatedCheckBox.setSelected(aNegated);
	}

	/**
	 * Set action on double-click or ENTER.
	 * 
	 * @param aAction action to run
	 */
	public void setConfirmAction(Runnable aAction) {
		JTable t = this.filterPanel.getTable();

		MouseAdapterEx ma = new MouseAdapterEx();
		// Only a left double click confirms; single clicks keep normal selection.
		ma.setMouseClicked(e -> {
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				aAction.run();
			}
		});
		t.addMouseListener(ma);

		Object key = "valueSelection.confirm";
		// Bound while the table or any component inside it has focus, so ENTER confirms there too.
		InputMap im = t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), key);
		t.getActionMap().put(key, new SimpleAction().runOnPerform(aAction));
	}

	public IDataValue[] getSelectedValues() {
		// Values come back in the order the filter panel yields the selected rows.
		return this.filterPanel.getSelectedElements().map(r -> r.getDataValue(0)).toArray(IDataValue[]::new);
	}

	public boolean isNegated() {
		return this.negatedCheckBox.isSelected();
	}

	public String getColumnName() {
		return this.frequencyTable.getMetaData().getColumn(0).getName();
	}

}
