/*
 * Paints a row-number strip beside a UiTable, one cell per visible table row, using the default
 * JTable header renderer so each cell looks like a header cell. It listens to the table model, to
 * the table's font property and to the row selection model: model and font changes recompute the
 * preferred width from the widest possible label, and selection changes trigger a repaint. Labels
 * come from getRowNumber, which combines the 1-based view position with the model's real row index
 * according to the table's RowNumberDisplayMode. Left presses select whole rows, popup triggers
 * open a menu of actions looked up on the enclosing ViewerRootPane, and tooltips show both numbers
 * plus, when findings are displayed, the row's validation findings built asynchronously.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

import lombok.CustomLog;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.editor.EditableAsyncUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * This class is used to paint the row header.
 * 
 */
@CustomLog
public class UiTableRowHeader extends JComponent {

	private static final long serialVersionUID = -3925233005314112131L;
	private final UiTable table;
	/**
	 * Taken from a throwaway JTable's header so row cells render like header cells; updateUI
	 * refreshes it when the look and feel changes.
	 */
	private final transient TableCellRenderer renderer;
	/**
	 * Set only by updatePreferredSize, so it stays 0 until the table has at least one row.
	 */
	private int preferredWidth;
	private final transient Stroke byGrpLineStroke = new BasicStroke(1.3f);

	public UiTableRowHeader(UiTable aTable) {
		this.table = aTable;
		this.renderer = new JTable().getTableHeader().getDefaultRenderer();

		table.getModel().addTableModelListener(this::tableChanged);
		table.addPropertyChangeListener("font", this::tableFontChanged);
		table.getSelectionModel().addListSelectionListener(this::handleRowSelectionChanged);
		// Second model listener: tableChanged recomputes the width, and this one lays out and
		// repaints, so both run on every model event.
		table.getModel().addTableModelListener(this::handleTableChanged);

		updatePreferredSize();

		// only here to let the tooltip be displayed
		setToolTipText("");

		MouseAdapterEx ma = new MouseAdapterEx();
		// handleMouseEvent only checks isPopupTrigger, which platforms report on either press or
		// release, so it is attached to all event kinds while row selection uses presses only.
		ma.setAllEvents(this::handleMouseEvent);
		ma.setMousePressed(this::handleMousePressed);
		addMouseListener(ma);
	}

	@Override
	public @Nullable String getToolTipText(final MouseEvent aEv) {
		final Point p = aEv.getPoint();
		// The strip is as tall as the table and its rows share the table's y coordinates, so the
		// table's rowAtPoint resolves the row under the header point.
		final int vrow = table.rowAtPoint(p);
		if (vrow < 0) {
			return null;
		}
		final int mrow = table.convertRowIndexToModel(vrow);
		final long realRow = table.getModel().getRealRowIndex(mrow);

		// Path 1: quick tooltip with the row numbers only
		ToolTipBuilder quickBuilder = new ToolTipBuilder();
		quickBuilder.append("Display", vrow + 1);
		quickBuilder.append("Real", UiTableRowHeader.formatRealRow(realRow));

		String quickTip = quickBuilder.build();

		// Without findings the tip is built synchronously, e.g. view row 4 gives Display 5 plus
		// the formatted real row.
		if (!table.isDisplayFindings()) {
			return quickTip;
		}

		// Path 2: async tooltip including the validation findings
		Object key = List.of("row", vrow);
		// The quick tip and a key made from the view row are passed along; the supplier rebuilds
		// the same numbers and adds the row's findings.
		return AsyncToolTipSupport.scheduleTooltip(key, quickTip, () -> {
			ToolTipBuilder ttb = new ToolTipBuilder();
			ttb.append("Display", vrow + 1);
			ttb.append("Real", UiTableRowHeader.formatRealRow(realRow));

			List<ValidationFinding> findings = table.getFindingsForRow(vrow).toList();

			if (!findings.isEmpty()) {
				ttb.append("Validation Findings", findings.size());
				// The count shows every finding but only the first 10 are listed, e.g. 25 findings
				// give a count of 25 and 10 lines.
				findings.stream().limit(10).forEach(vf -> ttb.appendLine().append(vf));
			}
			return ttb.build();
		});
	}

	private void handleTableChanged(TableModelEvent aE) {
		doLayout();
		revalidate();
		repaint();
	}

	private void handleRowSelectionChanged(ListSelectionEvent aE) {
		repaint();
	}

	private void handleMouseEvent(MouseEvent aE) {
		if (aE.isPopupTrigger()) {
			handlePopupMenu(aE);
		}
	}

	/**
	 * Throws IllegalStateException when the table has no ViewerRootPane; the addRow and
	 * toggleRowDeleted entries appear only for an editable model.
	 */
	private void handlePopupMenu(MouseEvent aE) {
		JPopupMenu pm = new JPopupMenu();

		ViewerRootPane vrp = ViewerRootPane.getFor(table)
				.orElseThrow(() -> new IllegalStateException("Row header is not hosted inside a ViewerRootPane"));
		pm.add(vrp.getAction("goToRow"));

		if (table.getModel() instanceof EditableAsyncUiTableModel) {
			pm.add(vrp.getAction("addRow"));
			pm.add(vrp.getAction("toggleRowDeleted"));
		}

		pm.addSeparator();

		JMenu rowNumMenu = new JMenu("Row Numbers");
		// All three radio items share one group, so at most one display mode shows as selected.
		ButtonGroup bg = new ButtonGroup();
		rowNumMenu.add(this.createRadioItem(vrp, "rowNumberDisplayReal", bg));
		rowNumMenu.add(this.createRadioItem(vrp, "rowNumberDisplayNumbers", bg));
		rowNumMenu.add(this.createRadioItem(vrp, "rowNumberDisplayBoth", bg));

		pm.add(rowNumMenu);

		pm.addSeparator();

		pm.add(vrp.getAction("showAllColumns"));
		pm.add(vrp.getAction("filterRemove"));

		pm.show(this, aE.getX(), aE.getY());
	}

	private JRadioButtonMenuItem createRadioItem(ViewerRootPane aVrp, String aAction, ButtonGroup aBtnGroup) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(aVrp.getAction(aAction));
		aBtnGroup.add(item);
		return item;
	}

	private void handleMousePressed(MouseEvent aE) {
		if (!SwingUtilities.isLeftMouseButton(aE)) {
			return;
		}
		int vrow = table.rowAtPoint(aE.getPoint());

		// rowAtPoint returns -1 below the last row, so presses there change nothing.
		if (vrow < 0 || vrow >= table.getRowCount()) {
			return;
		}

		// select all columns
		if (table.getColumnCount() > 0) {
			// A header press always selects every column, making the whole row selected.
			table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
		}

		// row
		if (aE.isShiftDown()) {
			ListSelectionModel sm = table.getSelectionModel();
			// Shift spans from the current lead to the clicked row; passing the old lead as the
			// lead argument keeps it as the lead, so repeated shift-clicks extend from the same
			// row, and Ctrl adds the span instead of replacing the selection.
			int lsel = sm.getLeadSelectionIndex();
			if (aE.isControlDown()) {
				sm.addSelectionInterval(vrow, lsel);
			} else {
				sm.setSelectionInterval(vrow, lsel);
			}
		} else if (aE.isControlDown()) {
			table.addRowSelectionInterval(vrow, vrow);
		} else {
			table.setRowSelectionInterval(vrow, vrow);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();

		if (renderer instanceof JComponent cmp) {
			cmp.updateUI();
		}
		setFont(table.getFont());
		// A look-and-feel change can change fonts, so the width is recomputed.
		updatePreferredSize();
	}

	/**
	 * updates the preferred size
	 */
	/* default */ void updatePreferredSize() {
		try {
			final int rowCount = table.getRowCount();
			if (rowCount <= 0) {
				return;
			}

			final String maxNumber = getMaxRowNumberString(rowCount);

			final Font f = table.getFont();
			final FontMetrics fm = this.getFontMetrics(f);
			final int rowNumStrWidth = fm.stringWidth(maxNumber);
			final int padding = fm.stringWidth("00");
			this.preferredWidth = rowNumStrWidth + padding;

			// getPreferredSize is overridden, so the height used here is the table's preferred
			// height.
			this.setPreferredSize(new Dimension(this.preferredWidth, this.getPreferredSize().height));
		} catch (Exception ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Labels are 1-based, so the largest real label equals the total row count and the largest
	 * display label equals the view row count; a total of zero or less falls back to the view
	 * count. In REAL_AND_DISPLAY mode with 120 view rows of 5000 the string is the 120 string
	 * followed by the 5000 string in parentheses.
	 */
	private String getMaxRowNumberString(int aDisplayRowCount) {
		long totalRowCount = table.getModel().getMetaData().getTotalRowCount();
		if (totalRowCount <= 0) {
			totalRowCount = aDisplayRowCount;
		}
		String maxReal = ToolTipBuilder.buildRowNumberString(totalRowCount);
		String maxDisplay = ToolTipBuilder.buildRowNumberString(aDisplayRowCount);

		TableView.RowNumberDisplayMode mode = table.getRowNumberDisplayMode();
		return switch (mode) {
			case REAL -> maxReal;
			case DISPLAY -> maxDisplay;
			case REAL_AND_DISPLAY -> maxDisplay + " (" + maxReal + ")";
		};
	}

	protected String getRowNumber(int aRowIndex) {
		TableView.RowNumberDisplayMode mode = table.getRowNumberDisplayMode();
		// View index goes through the sorter to the model index, then through the model to the
		// real row. E.g. view row 0 mapped to real index 41 in REAL_AND_DISPLAY gives the string
		// for 1 followed by the string for 42 in parentheses.
		final long realRowRaw = table.getModel().getRealRowIndex(table.convertRowIndexToModel(aRowIndex));
		String realStr = formatRealRow(realRowRaw);
		final long displayRow = aRowIndex + 1L;

		return switch (mode) {
			case REAL -> realStr;
			case DISPLAY -> ToolTipBuilder.buildRowNumberString(displayRow);
			case REAL_AND_DISPLAY -> ToolTipBuilder.buildRowNumberString(displayRow) + " (" + realStr + ")";
		};
	}

	/**
	 * Formats the real row index for display. Synthetic added-row markers ({@link EditLayer#isSyntheticAddedRowId(long)}) are shown as a
	 * leading "+n" instead of the raw marker value.
	 */
	private static String formatRealRow(long aRealRow) {
		if (EditLayer.isSyntheticAddedRowId(aRealRow)) {
			// Synthetic ids count down from Long.MAX_VALUE, so Long.MAX_VALUE gives "+1" and
			// Long.MAX_VALUE - 1 gives "+2".
			long n = Long.MAX_VALUE - aRealRow + 1;
			return "+" + n;
		}
		return ToolTipBuilder.buildRowNumberString(aRealRow + 1);
	}

	@Override
	public Dimension getPreferredSize() {
		// Height tracks the table so each painted row lines up with the table's rows.
		return new Dimension(this.preferredWidth, table.getPreferredSize().height);
	}

	private void tableFontChanged(PropertyChangeEvent aE) {
		updatePreferredSize();
	}

	private void tableChanged(TableModelEvent aE) {
		updatePreferredSize();
	}

	@Override
	protected void paintComponent(Graphics aG) {
		super.paintComponent(aG);

		final int rowCount = table.getRowCount();
		final Rectangle clip = aG.getClipBounds();

		// Only rows crossing the clip are painted. x is 0 because only y matters to rowAtPoint; a
		// clip bottom below the last row yields -1, which the fallback turns into the last row.
		int firstRow = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
		int lastRow = Math.min(rowCount - 1, table.rowAtPoint(new Point(0, clip.y + clip.height)));
		if (lastRow < 0) {
			lastRow = table.getRowCount() - 1;
		}
		final Border b = UIManager.getBorder("TableHeader.cellBorder");

		final boolean sepByGrps = table.isSeparateByGroups();
		final int w = getWidth();
		final int icoHeight = UIHelper.getIconHeight() / 2;
		final Icon ico = IconRegistry.getInstance().getIconForName("emblem-warning", icoHeight);

		Graphics2D g2d = (Graphics2D) aG.create();

		@SuppressWarnings("unchecked")
		Map<?, ?> desktopHints = (Map<RenderingHints.Key, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null) {
			g2d.addRenderingHints(desktopHints);
		}
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);

		for (int row = firstRow; row <= lastRow; row++) {
			String rowNumber = getRowNumber(row);

			boolean selected = table.isRowSelected(row);
			// The renderer's component is reused for every row, so border, background and bounds
			// are reset on each pass.
			JComponent comp = (JComponent) renderer.getTableCellRendererComponent(table, rowNumber, selected, false, -1,
					table.getSelectedColumn());
			comp.setBorder(b);

			if (selected) {
				// Selected rows are marked by the alternating variant of the renderer's
				// background.
				Color c = UIHelper.getAlternatingColor(comp.getBackground());
				comp.setBackground(c);
			}

			Rectangle rec = table.getCellRect(row, 0, true);
			comp.setBounds(0, 0, w, rec.height - 1);
			comp.doLayout();

			// do the real painting
			Graphics2D rowGraphics = (Graphics2D) g2d.create(0, rec.y, w, rec.height);
			// rowGraphics is translated to the row's top, so the cell, group line and icon all
			// draw in row-local coordinates.
			comp.paint(rowGraphics);

			if (sepByGrps && table.isByGroupEnd(row)) {
				int y = rec.height;
				rowGraphics.setStroke(byGrpLineStroke);
				rowGraphics.setColor(table.getForeground());
				// Group ends get a line on the row's bottom pixel.
				rowGraphics.drawLine(0, y - 1, w, y - 1);
			}

			if (table.isDisplayFindings() && table.isFindingAtRow(row)) {
				// Warning icon at half the standard icon height, inset 2 px from the bottom-right
				// corner.
				ico.paintIcon(comp, rowGraphics, w - ico.getIconWidth() - 2, rec.height - ico.getIconHeight() - 2);
			}

			rowGraphics.dispose();
		}

		g2d.dispose();
	}

}
