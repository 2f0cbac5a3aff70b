/*
 * Shows each compare-table row's status in the row header's tooltip. The constructor casts the
 * table's model to MergedCompareTableModel, so the header works only with such tables. It also
 * counts the COMMON columns once, at construction. That count is the "of m" total in the
 * modified-row text.
 */
package net.ralsania.dataviewer.ui.tableview.compare;

import java.awt.Point;
import java.awt.event.MouseEvent;

import lombok.NonNull;

import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.tableview.UiTable;
import net.ralsania.dataviewer.ui.tableview.UiTableRowHeader;

import org.jspecify.annotations.Nullable;

public class CompareRowHeader extends UiTableRowHeader
{
	private static final long serialVersionUID = 1L;
	private final UiTable table;
	private final MergedCompareTableModel model;
	private final int commonColumnCount;

	public CompareRowHeader(@NonNull UiTable aTable)
	{
		super(aTable);
		table = aTable;
		model = (MergedCompareTableModel) aTable.getModel();
		commonColumnCount = countCommonColumns(model);
	}

	private static int countCommonColumns(MergedCompareTableModel aModel)
	{
		int n = aModel.getColumnCount();
		int common = 0;
		for (int i = 0; i < n; i++)
		{
			if (aModel.getColumnStatus(i) == ColumnStatus.COMMON) common++;
		}
		return common;
	}

	@Override
	public @Nullable String getToolTipText(MouseEvent aEvent)
	{
		Point p = aEvent.getPoint();
		// The mouse point maps to a view row and then to a model row, because statuses are indexed
		// by model row. A point below the last row gives -1, and the superclass tooltip is used.
		int vrow = table.rowAtPoint(p);
		if (vrow < 0) return super.getToolTipText(aEvent);
		int mrow = table.convertRowIndexToModel(vrow);
		RowStatus status = model.getRowStatus(mrow);
		if (status == null) return super.getToolTipText(aEvent);
		return switch (status)
		{
			case MODIFIED ->
			{
				// For example, 2 modified cells with 5 common columns reads "Row modified: 2 of 5
				// cells differ".
				int n = model.getModifiedCellCount(mrow);
				ToolTipBuilder ttb = new ToolTipBuilder();
				ttb.appendText("Row modified: " + n + " of " + commonColumnCount + " cells differ");
				yield ttb.build();
			}
			case ONLY_IN_A ->
			{
				ToolTipBuilder ttb = new ToolTipBuilder();
				ttb.appendText("Row added in current version");
				yield ttb.build();
			}
			case ONLY_IN_B ->
			{
				ToolTipBuilder ttb = new ToolTipBuilder();
				ttb.appendText("Row deleted in current version");
				yield ttb.build();
			}
			// Equal rows have no tooltip.
			case EQUAL -> null;
		};
	}
}
