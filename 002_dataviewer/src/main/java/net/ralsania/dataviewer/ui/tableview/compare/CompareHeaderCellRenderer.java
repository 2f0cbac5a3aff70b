/*
 * Renders the column headers of a compare table: a tint for added or changed columns, a
 * strike-through for removed ones, a type-changed icon, and tooltips that list the differences and
 * column metadata. getTableCellRendererComponent stores the column status, difference, model
 * column and model in fields. paint and getToolTipText read those fields, so they reflect the
 * header configured last. Colors resolve from UIManager keys with theme fallbacks, and headers
 * have no alternate stripe colors.
 */
package net.ralsania.dataviewer.ui.tableview.compare;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.tableview.UiTableHeaderCellRenderer;

import org.jspecify.annotations.Nullable;

public class CompareHeaderCellRenderer extends UiTableHeaderCellRenderer
{
	private static final long serialVersionUID = 1L;

	private Color changedBg;
	private Color addedBg;
	private Color removedFg;

	private @Nullable ColumnStatus currentColumnStatus;
	private transient @Nullable ColumnDifference currentColumnDifference;
	private boolean currentNeedsStrike;
	private boolean currentIsSelected;
	/**
	 * The value -1 means no header has been configured yet, and getToolTipText then defers to the
	 * superclass.
	 */
	private int currentModelColumn = -1;
	private @Nullable MergedCompareTableModel model;

	@Override
	public void updateUI()
	{
		super.updateUI();
		boolean dark = UIHelper.isDarkTheme();
		Color defaultChangedBg = dark ? new Color(0x5C, 0x4A, 0x1F) : new Color(0xFF, 0xE8, 0xA8);
		Color defaultAddedBg = dark ? new Color(0x2D, 0x4A, 0x2D) : new Color(0xC8, 0xE6, 0xC8);
		Color defaultRemovedFg = dark ? new Color(0xFF, 0x6B, 0x6B) : new Color(0xB0, 0x00, 0x20);

		changedBg = resolveOrDefault("Diff.changedBackground", defaultChangedBg);
		addedBg = resolveOrDefault("Diff.addedBackground", defaultAddedBg);
		removedFg = resolveOrDefault("Diff.removedForeground", defaultRemovedFg);
	}

	private static Color resolveOrDefault(String aKey, Color aFallback)
	{
		Color c = UIManager.getColor(aKey);
		return c != null ? c : aFallback;
	}

	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus,
		int aRowIndex, int aViewColumnIndex)
	{
		// The superclass runs first, so the setBackground below overrides the default header
		// background.
		Component c = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRowIndex, aViewColumnIndex);
		currentIsSelected = aIsSelected;

		int modelCol = aTable.convertColumnIndexToModel(aViewColumnIndex);
		currentModelColumn = modelCol;
		ColumnStatus cs;
		ColumnDifference cd;
		TableModel m = aTable.getModel();
		if (m instanceof MergedCompareTableModel mm)
		{
			model = mm;
			cs = model.getColumnStatus(modelCol);
			cd = model.getColumnDifference(modelCol);
		}
		else
		{
			cs = ColumnStatus.COMMON;
			cd = null;
		}

		// For a model column out of range, the state is cleared: paint draws no line and the
		// tooltip comes from the superclass.
		if (modelCol < 0 || modelCol >= m.getColumnCount())
		{
			this.currentColumnStatus = null;
			this.currentColumnDifference = null;
			this.currentNeedsStrike = false;
			return c;
		}

		this.currentColumnStatus = cs;
		this.currentColumnDifference = cd;
		// Only a column present only in B, that is a removed one, gets the strike line.
		this.currentNeedsStrike = cs == ColumnStatus.ONLY_IN_B;

		Color tint = pickBackgroundTint(cs, cd);
		if (tint != null)
		{
			setBackground(tint);
		}
		return c;
	}

	/**
	 * Returns the name passed to {@link net.ralsania.dataviewer.ui.IconRegistry#getIconForName(String, int)}
	 * for the type-changed marker, or {@code null} if no marker should be drawn.
	 */
	static @Nullable String typeChangeIconName(@Nullable ColumnStatus aStatus, @Nullable ColumnDifference aDifference)
	{
		// Only a common column whose type changed gets the marker. Added and removed columns never
		// do.
		return (aStatus == ColumnStatus.COMMON && aDifference != null && aDifference.typeChanged())
			? "data-type-changed" : null;
	}

	/**
	 * Returns the "Type changed: &lt;oldType&gt; → &lt;newType&gt;" tooltip line ({@code aTypeA} is
	 * the current/new version, {@code aTypeB} is the previous version).
	 */
	static String typeChangedText(@Nullable Object aTypeB, @Nullable Object aTypeA)
	{
		// The previous type comes first. For example, typeChangedText("NUM", "CHAR") gives "Type
		// changed: NUM → CHAR". A null argument prints as "null" through string concatenation.
		return "Type changed: " + aTypeB + " \u2192 " + aTypeA;
	}

	@Override
	protected @Nullable Icon getAdditionalRightIcon(JTable aTable, int aModelColumn, int aIconHeight)
	{
		// Models other than the compare model, and model columns out of range, get no extra icon.
		if (!(aTable.getModel() instanceof MergedCompareTableModel mm)) return null;
		if (aModelColumn < 0 || aModelColumn >= mm.getColumnCount()) return null;
		String name = typeChangeIconName(mm.getColumnStatus(aModelColumn), mm.getColumnDifference(aModelColumn));
		return name == null ? null : IconRegistry.getInstance().getIconForName(name, aIconHeight);
	}

	@Nullable Color pickBackgroundTint(@Nullable ColumnStatus aStatus, @Nullable ColumnDifference aDifference)
	{
		// An added column gets the added tint. A common column with any type, label or length
		// difference gets the changed tint. A removed column stays untinted and is struck through
		// in paint instead.
		if (aStatus == ColumnStatus.ONLY_IN_A) return addedBg;
		if (aStatus == ColumnStatus.COMMON && aDifference != null
			&& (aDifference.typeChanged() || aDifference.labelChanged() || aDifference.lengthChanged()))
		{
			return changedBg;
		}
		return null;
	}

	@Override
	public void paint(Graphics aG)
	{
		// The line is drawn after super.paint, so it sits on top of everything the superclass
		// painted, including the border.
		super.paint(aG);
		if (!currentNeedsStrike) return;
		Graphics2D g2 = (Graphics2D) aG.create();
		try
		{
			Color line = currentIsSelected ? UIManager.getColor("Table.selectionForeground") : removedFg;
			if (line == null) line = removedFg;
			g2.setColor(line);
			g2.setStroke(new BasicStroke(1.5f));
			int w = getWidth();
			int h = getHeight();
			// This is the integer midpoint of the height. For example, a height of 21 gives y =
			// 10.
			int y = h / 2;
			g2.drawLine(4, y, w - 4, y);
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public @Nullable String getToolTipText(MouseEvent aEvent)
	{
		if (currentColumnStatus == null || currentModelColumn < 0)
		{
			return super.getToolTipText(aEvent);
		}
		if (currentColumnStatus == ColumnStatus.ONLY_IN_A)
		{
			return buildStackedTooltip("Column added in current version");
		}
		if (currentColumnStatus == ColumnStatus.ONLY_IN_B)
		{
			return buildStackedTooltip("Column removed in current version");
		}
		MergedCompareTableModel mm = model;
		// Each changed attribute adds one line in the form previous → current, with B as previous
		// and A as current. An attribute is skipped when either side's metadata is null. If no
		// line was added, the superclass tooltip is used.
		if (mm != null && currentColumnStatus == ColumnStatus.COMMON && currentColumnDifference != null
			&& (currentColumnDifference.typeChanged() || currentColumnDifference.labelChanged()
				|| currentColumnDifference.lengthChanged()))
		{
			DataTableColumnMeta a = mm.getInnerColumnMetaA(currentModelColumn);
			DataTableColumnMeta b = mm.getInnerColumnMetaB(currentModelColumn);
			ToolTipBuilder ttb = new ToolTipBuilder();
			boolean any = false;
			if (currentColumnDifference.typeChanged() && a != null && b != null)
			{
				ttb.appendText(typeChangedText(b.getType(), a.getType()));
				ttb.appendLine();
				any = true;
			}
			if (currentColumnDifference.lengthChanged() && a != null && b != null)
			{
				ttb.appendText("Length: ").appendText(String.valueOf(b.getLength())).appendText(" \u2192 ")
					.appendText(String.valueOf(a.getLength()));
				ttb.appendLine();
				any = true;
			}
			if (currentColumnDifference.labelChanged() && a != null && b != null)
			{
				// A null label prints as an empty pair of quotes.
				ttb.appendText("Label: \"").appendText(b.getLabel() == null ? "" : b.getLabel()).appendText("\" \u2192 \"")
					.appendText(a.getLabel() == null ? "" : a.getLabel()).appendText("\"");
				ttb.appendLine();
				any = true;
			}
			if (any)
			{
				appendColumnMetaSection(ttb, currentModelColumn);
				return ttb.build();
			}
		}
		return super.getToolTipText(aEvent);
	}

	private String buildStackedTooltip(String aLeadLine)
	{
		ToolTipBuilder ttb = new ToolTipBuilder().appendText(aLeadLine);
		appendColumnMetaSection(ttb, currentModelColumn);
		return ttb.build();
	}

	private void appendColumnMetaSection(ToolTipBuilder aTtb, int aModelCol)
	{
		MergedCompareTableModel mm = model;
		if (mm == null) return;
		DataTableColumnMeta meta;
		// Added columns exist only in A, so their metadata comes from A. All other columns prefer
		// B's metadata and fall back to A when B has none.
		if (currentColumnStatus == ColumnStatus.ONLY_IN_A)
		{
			meta = mm.getInnerColumnMetaA(aModelCol);
		}
		else
		{
			meta = mm.getInnerColumnMetaB(aModelCol);
			if (meta == null) meta = mm.getInnerColumnMetaA(aModelCol);
		}
		if (meta != null)
		{
			// The metadata goes on a new line below the status or difference lines. Nothing is
			// appended when neither side has metadata.
			aTtb.appendLine();
			aTtb.append(meta);
		}
	}
}
