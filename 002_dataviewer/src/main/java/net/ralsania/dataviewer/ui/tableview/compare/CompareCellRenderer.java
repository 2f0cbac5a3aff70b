/*
 * Renders the data cells of a compare table, tinting and striking through each cell according to
 * the row and column status that MergedCompareTableModel reports. getTableCellRendererComponent
 * stores the state of the current cell in fields: its statuses, whether it changed, whether it is
 * selected, and its previous value. paintComponent and getToolTipText then read those fields, so
 * they only describe the cell configured last. Colors come from UIManager keys, with fallbacks for
 * dark and light themes, and are refreshed in updateUI. Tables with any other model render every
 * cell as an equal row in a common column.
 */
package net.ralsania.dataviewer.ui.tableview.compare;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.tableview.UiTableCellRenderer;

import org.jspecify.annotations.Nullable;

public class CompareCellRenderer extends UiTableCellRenderer
{
	private static final long serialVersionUID = 1L;
	private static final String MSG_EMPTY = "(empty)";

	private Color changedBg;
	private Color changedBgAlt;
	private Color addedBg;
	private Color addedBgAlt;
	private Color removedFg;

	/**
	 * This is per-cell state written by getTableCellRendererComponent. One renderer instance
	 * serves every cell, so these fields describe only the cell most recently configured.
	 */
	private @Nullable RowStatus currentRowStatus;
	private @Nullable ColumnStatus currentColumnStatus;
	private boolean currentIsCellChanged;
	private boolean currentIsNeverExisted;
	private boolean currentIsSelected;
	private transient @Nullable IDataValue preValue;

	@Override
	public void updateUI()
	{
		super.updateUI();
		boolean dark = UIHelper.isDarkTheme();
		Color defaultChangedBg = dark ? new Color(0x5C, 0x4A, 0x1F) : new Color(0xFF, 0xE8, 0xA8);
		Color defaultAddedBg = dark ? new Color(0x2D, 0x4A, 0x2D) : new Color(0xC8, 0xE6, 0xC8);
		Color defaultRemovedFg = dark ? new Color(0xFF, 0x6B, 0x6B) : new Color(0xB0, 0x00, 0x20);

		changedBg = resolveOrDefault("Diff.changedBackground", defaultChangedBg);
		// Each alternate stripe color is derived from its already resolved base color. A UIManager
		// override of the base color therefore also shifts the default alternate color.
		changedBgAlt = resolveOrDefault("Diff.changedBackgroundAlt", UIHelper.getAlternatingColor(changedBg));
		addedBg = resolveOrDefault("Diff.addedBackground", defaultAddedBg);
		addedBgAlt = resolveOrDefault("Diff.addedBackgroundAlt", UIHelper.getAlternatingColor(addedBg));
		removedFg = resolveOrDefault("Diff.removedForeground", defaultRemovedFg);
	}

	private static Color resolveOrDefault(String aKey, Color aFallback)
	{
		Color c = UIManager.getColor(aKey);
		return c != null ? c : aFallback;
	}

	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus,
		int aRow, int aColumn)
	{
		currentIsSelected = aIsSelected;
		int modelRow = aTable.convertRowIndexToModel(aRow);
		int modelCol = aTable.convertColumnIndexToModel(aColumn);
		// The flag is reset for every cell so a previous cell's value cannot carry over. Only a
		// MODIFIED row in a COMMON column can set it to true.
		currentIsCellChanged = false;
		RowStatus rs;
		ColumnStatus cs;
		TableModel m = aTable.getModel();
		if (m instanceof MergedCompareTableModel mm)
		{
			rs = mm.getRowStatus(modelRow);
			cs = mm.getColumnStatus(modelCol);
			if (rs == RowStatus.MODIFIED && cs == ColumnStatus.COMMON)
			{
				currentIsCellChanged = mm.isCellChanged(modelRow, modelCol);
			}
			preValue = mm.getPreviousValue(modelRow, modelCol);
		}
		else
		{
			rs = RowStatus.EQUAL;
			cs = ColumnStatus.COMMON;
			preValue = null;
		}

		currentRowStatus = rs;
		currentColumnStatus = cs;
		currentIsNeverExisted = isNeverExisted(rs, cs);
		if (currentIsNeverExisted)
		{
			// Cells that exist in neither version get no tint.
			return super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
		}

		Component c = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
		// Selected cells keep the selection background the superclass set. The diff tint applies
		// only to unselected cells.
		if (!aIsSelected)
		{
			Color tint = pickBackgroundTint(rs, cs, currentIsCellChanged, aRow);
			if (tint != null)
			{
				setBackground(tint);
			}
		}
		return c;
	}

	/**
	 * A row present only in one version, crossed with a column present only in the other, gives a
	 * cell that exists in neither version. For example, an ONLY_IN_A row in an ONLY_IN_B column
	 * returns true. A null status never counts as such a cell.
	 */
	private static boolean isNeverExisted(@Nullable RowStatus aRow, @Nullable ColumnStatus aCol)
	{
		if (aRow == null || aCol == null) return false;
		return (aRow == RowStatus.ONLY_IN_A && aCol == ColumnStatus.ONLY_IN_B)
			|| (aRow == RowStatus.ONLY_IN_B && aCol == ColumnStatus.ONLY_IN_A);
	}

	private @Nullable Color pickBackgroundTint(@Nullable RowStatus aRow, @Nullable ColumnStatus aCol, boolean aIsChanged,
		int aViewRow)
	{
		// Parity uses the view row, so stripes follow the displayed order after sorting. For
		// example, view row 3 is odd and gets the Alt color.
		boolean alt = aViewRow % 2 != 0;
		if (aRow == RowStatus.MODIFIED && aCol == ColumnStatus.COMMON && aIsChanged) return alt ? changedBgAlt : changedBg;
		// A row only in A gets the added tint in every column. A column only in A gets it only in
		// EQUAL or MODIFIED rows. Rows only in B get no tint here, because paintComponent strikes
		// them through instead.
		if (aRow == RowStatus.ONLY_IN_A) return alt ? addedBgAlt : addedBg;
		if (aCol == ColumnStatus.ONLY_IN_A && (aRow == RowStatus.EQUAL || aRow == RowStatus.MODIFIED))
		{
			return alt ? addedBgAlt : addedBg;
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics aG)
	{
		super.paintComponent(aG);
		if (currentIsNeverExisted) return;

		// Whole rows only in B are struck through. Columns only in B are struck in every row
		// except ONLY_IN_A rows, and those cells already returned above as never existing.
		boolean strikeRow = currentRowStatus == RowStatus.ONLY_IN_B;
		boolean strikeCol = currentColumnStatus == ColumnStatus.ONLY_IN_B
			&& (currentRowStatus == RowStatus.EQUAL || currentRowStatus == RowStatus.MODIFIED
				|| currentRowStatus == RowStatus.ONLY_IN_B);

		if (!strikeRow && !strikeCol) return;

		// Drawing happens on a copy of the Graphics, so the stroke and color changes do not leak
		// to the caller. The copy is disposed in the finally block.
		Graphics2D g2 = (Graphics2D) aG.create();
		try
		{
			Color line = currentIsSelected ? UIManager.getColor("Table.selectionForeground") : removedFg;
			// When the look and feel defines no Table.selectionForeground, a selected cell falls
			// back to the removed color.
			if (line == null) line = removedFg;
			g2.setColor(line);
			g2.setStroke(new BasicStroke(1.5f));
			int w = getWidth();
			double y = strikeThroughY();
			g2.draw(new Line2D.Double(4, y, w - 4, y));
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public @Nullable String getToolTipText(MouseEvent aEvent)
	{
		if (currentIsNeverExisted)
		{
			return null;
		}
		if (currentRowStatus == RowStatus.ONLY_IN_B)
		{
			return new ToolTipBuilder().appendText("Row deleted in current version").build();
		}
		if (currentRowStatus == RowStatus.ONLY_IN_A)
		{
			return new ToolTipBuilder().appendText("Row added in current version").build();
		}
		// For a changed cell, the previous value is placed above the tooltip the superclass
		// builds.
		if (currentIsCellChanged && currentRowStatus == RowStatus.MODIFIED && currentColumnStatus == ColumnStatus.COMMON)
		{
			String previous = formatValue(preValue);
			String base = super.getToolTipText(aEvent);
			return prependPreviousLine(base, previous);
		}
		return super.getToolTipText(aEvent);
	}

	/**
	 * A null value and a missing or invalid value both show "(empty)". For a formatted value, an
	 * empty or null formatted text falls back to the native value's string.
	 */
	private static String formatValue(@Nullable IDataValue aValue)
	{
		if (aValue == null) return MSG_EMPTY;
		if (aValue.isMissingOrInvalid()) return MSG_EMPTY;
		if (aValue instanceof DataValueFormatted dvf)
		{
			String f = dvf.getFormattedValue();
			if (f != null && !f.isEmpty()) return f;
			return dvf.getNativeValue().getValueAsString();
		}
		return aValue.getValueAsString();
	}

	private static String prependPreviousLine(@Nullable String aBase, String aPrevious)
	{
		String previous = aPrevious != null ? aPrevious : MSG_EMPTY;
		ToolTipBuilder ttb = new ToolTipBuilder().append("Previous value", previous);
		if (aBase == null || aBase.isEmpty())
		{
			return ttb.build();
		}
		ttb.appendLine();
		String inner = aBase;
		// The outer html tags of the base tooltip are removed, matched case-insensitively, so its
		// body can be embedded in the builder's output. For example, "<HTML>x</HTML>" becomes "x".
		// Without an opening tag followed by a closing tag, the whole string is appended
		// unchanged.
		String lower = inner.toLowerCase(Locale.ROOT);
		int openIdx = lower.indexOf("<html>");
		int closeIdx = lower.lastIndexOf("</html>");
		if (openIdx >= 0 && closeIdx > openIdx)
		{
			inner = inner.substring(openIdx + "<html>".length(), closeIdx);
		}
		ttb.appendHtmlText(inner);
		return ttb.build();
	}
}
