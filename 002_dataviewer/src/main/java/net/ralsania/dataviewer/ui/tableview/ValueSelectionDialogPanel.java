package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.io.Serial;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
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
 * Panel with filtered and sortable list of values for selection. It contains a {@link FilteredTablePanel} with possibility to filter and select values.
 *
 */
public final class ValueSelectionDialogPanel extends JPanel
{
	@Serial
	private static final long serialVersionUID = 1L;

	/** table panel with filter-able values */
	@Getter
	private final FilteredTablePanel<IDataTableRow> filterPanel;

	/** "negated" check box */
	@Getter
	private final JCheckBox negatedCheckBox;

	/** Frequency table given on creation of panel. */
	private final transient IDataTable frequencyTable;

	/**
	 * Given frequency table holds the values in its first column, followed by their count and percentage.
	 *
	 * @param aFrequencyTable frequency table of the values
	 * @param aTotalRowCount  total row count (for info at bottom of panel)
	 */
	public ValueSelectionDialogPanel(IDataTable aFrequencyTable, long aTotalRowCount)
	{
		super(new BorderLayout());
		frequencyTable = aFrequencyTable;

		DataTableMeta freqMeta = frequencyTable.getMetaData();

		// sort on first column
		List<IDataTableRow> rows = frequencyTable.getRows()
				.sorted(new DataTableRowComparator(freqMeta.getColumn(0)))
				.toList();

		DataTableRowBeanTableModel tm = new DataTableRowBeanTableModel(frequencyTable, rows);
		tm.setUseFormatted(true);
		filterPanel = new FilteredTablePanel<>(tm);

		// set sorter comparing the data values of all columns
		TableRowSorter<DataTableRowBeanTableModel> trs = new TableRowSorter<>(tm);
		DataValueSupport dvs = new DataValueSupport();
		// All columns compare through DataValueSupport on the IDataValue objects rather than on
		// formatted strings.
		Comparator<IDataValue> cpr = dvs::compare;

		for (int i = 0; i < freqMeta.getColumnCount(); i++)
			trs.setComparator(i, cpr);

		filterPanel.getTable().setRowSorter(trs);

		String msg = UIHelper.getUIString("tableView.filter-in.infotext");
		String strUnique = ToolTipBuilder.buildRowNumberString(freqMeta.getRowCount());
		String strOrgNum = ToolTipBuilder.buildRowNumberString(aTotalRowCount);
		String info = MessageFormat.format(msg, strUnique, strOrgNum);

		negatedCheckBox = new JCheckBox(UIHelper.getUIString("tableView.filter-in.negated.text"));
		JLabel infoLabel = new JLabel(info);
		infoLabel.setHorizontalAlignment(SwingConstants.TRAILING);

		JPanel lowerPanel = new JPanel(new BorderLayout());
		lowerPanel.add(negatedCheckBox, BorderLayout.WEST);
		lowerPanel.add(infoLabel, BorderLayout.CENTER);

		add(filterPanel, BorderLayout.CENTER);
		add(lowerPanel, BorderLayout.SOUTH);

		//set initial auto-resize mode
		filterPanel.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		// start with sorting on values
		filterPanel.getTable().getRowSorter().toggleSortOrder(0);

		Font f = filterPanel.getTable().getFont();

		if (f == null)
			f = UIManager.getFont("Table.font");

		FontMetrics fm = filterPanel.getTable().getFontMetrics(f);
		// The count column is sized to as many '8' digits as the total row count plus 2 has, e.g.
		// 12345 gives "88888"; 10 px are added as a margin.
		String baseText = "8".repeat(String.valueOf(aTotalRowCount + 2).length());
		filterPanel.getTable().getColumnModel().getColumn(1).setMaxWidth(fm.stringWidth(baseText) + 10);

		// Column 2 holds the percentage and is sized to its widest expected text.
		baseText = "99.99%";
		filterPanel.getTable().getColumnModel().getColumn(2).setMaxWidth(fm.stringWidth(baseText) + 10);

		filterPanel.setRenderer(IDataValue.class, new DecodedValueCellRenderer());

		// Filtering matches both the raw string and the formatted value of the first column.
		filterPanel.setValueStringMapper(r ->
		{
			DataValueFormatted val = r.getFormattedDataValue(0);
			return DefaultListFilter.stream(val.getValueAsString(), val.getFormattedValue());
		});
	}

	/**
	 * Pre-select set of values.
	 *
	 * @param aValues pre-selected values
	 */
	public void setPreSelectedValues(List<IDataValue> aValues)
	{
		if ((aValues == null) || aValues.isEmpty())
			return;

		// find rows with passed values
		Stream<IDataTableRow> selRows = frequencyTable.getRows().filter(r -> aValues.contains(r.getDataValue(0)));

		filterPanel.setSelectedElements(selRows);
	}

	/**
	 * Pre-select value of negation check box.
	 *
	 * @param aNegated start value of "negated" check box
	 */
	public void setPreSelectedNegated(boolean aNegated)
	{
		negatedCheckBox.setSelected(aNegated);
	}

	/**
	 * Define a confirmation action that is done always when Enter is pressed or when doubleclick on a value happens.
	 *
	 * <p>
	 * {@link InputMap} and {@link KeyStroke key strokes} for Enter key are needed, too.
	 *
	 * @param aAction confirmation action (e.g. click on OK button
	 */
	public void setConfirmAction(Runnable aAction)
	{
		//pressing enter could lead to selection new rows which is not desires
		//since we never want to change number of selected elements
		JTable t = filterPanel.getTable();

		// mouse click action
		MouseAdapterEx ma = new MouseAdapterEx();
		ma.setMouseClicked(e ->
		{
			if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2))
			{
				aAction.run();
			}
		});
		t.addMouseListener(ma);

		// keyboard action
		Object key = "valueSelection.confirm";
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter confirm while focus is in the filter field
		// as well as in the table.
		InputMap im = t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), key);

		// Binding Enter here replaces the table's default Enter action, which would move the
		// selection to the next row.
		t.getActionMap().put(key, new SimpleAction().runOnPerform(aAction));
	}

	/**
	 * Get values that are selected on call of method.
	 *
	 * @return selected values
	 */
	public IDataValue[] getSelectedValues()
	{
		return filterPanel.getSelectedElements().map(r -> r.getDataValue(0)).toArray(IDataValue[]::new);
	}

	/**
	 * Query whether Items should be negated, i.e. all other items are selected and items in column are not.
	 *
	 * @return if true values are negated
	 */
	public boolean isNegated()
	{
		return negatedCheckBox.isSelected();
	}

	/**
	 * Get name of column selected.
	 *
	 * @return column name
	 */
	public String getColumnName()
	{
		return frequencyTable.getMetaData().getColumn(0).getName();
	}

}
