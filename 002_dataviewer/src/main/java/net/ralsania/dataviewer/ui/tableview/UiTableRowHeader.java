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
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaPopupMenu;

import org.jspecify.annotations.Nullable;

/**
 * Row header for a {@link UiTable} showing the row numbers. The row numbers are built according to the table's row number display mode (see
 * {@link #getRowNumber}) and painted with a table header cell renderer.
 *
 * <p>
 * Possible mouse actions:
 * <ul>
 * <li>Pressing mouse button on row header selects same row as if a click on a database cell would have occurred.</li>
 * <li>SHIFT-clicking extends row selection</li>
 * <li>CTRL-clicking keeps row selection and adds the newly selected row</li>
 * <li>Selected rows are shown highlighted.</li>
 * </ul>
 *
 * @see JTableHeader
 * @see TableCellRenderer
 */
public class UiTableRowHeader extends JComponent
{
	private static final System.Logger LOGGER = System.getLogger(UiTableRowHeader.class.getName());
	private static final long serialVersionUID = -3925233005314112131L;

	/**
	 * Table for which this is the row header.
	 */
	private final UiTable table;
	/**
	 * Renderer used to paint the row number cells.
	 */
	private final transient TableCellRenderer renderer;
	/**
	 * Preferred size computed by {@link #updatePreferredSize}.
	 */
	private int preferredWidth;
	private final transient Stroke byGrpLineStroke = new BasicStroke(1.3f);

	/**
	 * Constructs a table row header panel.
	 *
	 * @param aTable	Table for which this panel is the table row header.
	 */
	public UiTableRowHeader(UiTable aTable)
	{
		super();
		table = aTable;

		// A throwaway JTable supplies the look-and-feel default header renderer, so row numbers
		// are painted like column header cells.
		JTableHeader dummyHeader = new JTable().getTableHeader();
		renderer = dummyHeader.getDefaultRenderer();

		// Two model listeners are registered: this one recomputes the width, the one below
		// relayouts and repaints.
		table.getModel().addTableModelListener(this::tableChanged);
		table.addPropertyChangeListener("font", this::tableFontChanged);
		table.getSelectionModel().addListSelectionListener(this::handleRowSelectionChanged);
		table.getModel().addTableModelListener(this::handleTableChanged);
		updatePreferredSize();

		// Setting any non-null tooltip text registers the component with the tooltip manager; the
		// real text comes from getToolTipText(MouseEvent).
		setToolTipText("");

		MouseAdapterEx ma = new MouseAdapterEx();
		ma.setAllEvents(this::handleMouseEvent);
		ma.setMousePressed(this::handleMousePressed);
		addMouseListener(ma);
	}

	@Override
	public @Nullable String getToolTipText(MouseEvent aEvent)
	{
		Point p = aEvent.getPoint();
		int vrow = table.rowAtPoint(p);
		if (vrow < 0)
			return null;

		int mrow = table.convertRowIndexToModel(vrow);
		long realRow = table.getModel().getRealRowIndex(mrow);

		ToolTipBuilder quickBuilder = new ToolTipBuilder();
		long display = table.getModel().toAbsoluteRow(mrow) + 1;
		quickBuilder.append("Display", display);
		quickBuilder.append("Real", formatRealRow(realRow));
		String quickTip = quickBuilder.build();

		if (!table.isDisplayFindings())
			return quickTip;

		// The key identifies the view row, so a pending asynchronous tooltip is tied to the row
		// under the mouse.
		Object key = List.of("row", vrow);
		// The findings lookup is obtained now, on the event thread, while the supplier below may
		// run later.
		Supplier<List<ValidationFinding>> lookup = table.findingsLookupForRow(mrow);
		return AsyncToolTipSupport.scheduleTooltip(this, key, quickTip,
				() -> {
					ToolTipBuilder ttb = new ToolTipBuilder();
					ttb.append("Display", display);
					ttb.append("Real", formatRealRow(realRow));
					List<ValidationFinding> findings = lookup.get();
					if (!findings.isEmpty())
					{
						ttb.append("Validation Findings", findings.size());
						// At most 10 findings are listed, while the headline count still shows the
						// full number.
						findings.stream()
								.limit(10)
								.forEach(vf -> ttb.appendLine().append(vf));
					}
					return ttb.build();
				});
	}

	/**
	 * Table model listener to handle changes to table.
	 *
	 * @param aE	called e.
	 */
	private void handleTableChanged(TableModelEvent aE)
	{
		doLayout();
		revalidate();
		repaint();
	}

	/**
	 * Listener to be called when row selection has changed.
	 *
	 * @param aE	passed event.
	 */
	private void handleRowSelectionChanged(ListSelectionEvent aE)
	{
		repaint();
	}

	/**
	 * Handle mouse event for context menu.
	 *
	 * @param aE	mouse event (if popup trigger, show menu)
	 */
	private void handleMouseEvent(MouseEvent aE)
	{
		if (aE.isPopupTrigger())
			handlePopupMenu(aE);
	}

	/**
	 * Show the row header context menu at the mouse position.
	 *
	 * @param aE	popup trigger event
	 */
	private void handlePopupMenu(MouseEvent aE)
	{
		// The context menu needs the root pane's actions; a row header outside a ViewerRootPane
		// fails here with an exception.
		ViewerRootPane vrp = ViewerRootPane.getFor(table)
				.orElseThrow(() -> new IllegalStateException("Row header is not hosted inside a ViewerRootPane"));
		RalsaniaPopupMenu pm = ContextMenuPresenter.popupFor(table);

		// row-related actions
		pm.add(vrp.getAction("goToRow"));
		pm.add(vrp.getAction("addRow"));
		pm.add(vrp.getAction("toggleRowDeleted"));
		pm.addSeparator();

		// row-number mode selector
		JMenu rowNumMenu = new RalsaniaMenu("Row Numbers");
		// One group makes the three row number modes mutually exclusive radio items.
		ButtonGroup bg = new ButtonGroup();
		rowNumMenu.add(createRadioItem(vrp, "rowNumberDisplayReal", bg));
		rowNumMenu.add(createRadioItem(vrp, "rowNumberDisplayNumbers", bg));
		rowNumMenu.add(createRadioItem(vrp, "rowNumberDisplayBoth", bg));
		pm.add(rowNumMenu);
		pm.addSeparator();

		// globals that still apply from the row header
		pm.add(vrp.getAction("showAllColumns"));
		pm.add(vrp.getAction("filterRemove"));

		pm.show(this, aE.getX(), aE.getY());
	}

	private JRadioButtonMenuItem createRadioItem(ViewerRootPane aVrp, String aAction, ButtonGroup aBtnGroup)
	{
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(aVrp.getAction(aAction));
		aBtnGroup.add(item);
		return item;
	}

	/**
	 * Handle mouse press for selection.
	 *
	 * @param aE	mouse pressed event X and Y coordinates are used.
	 */
	private void handleMousePressed(MouseEvent aE)
	{
		if (!SwingUtilities.isLeftMouseButton(aE))
			return;

		int vrow = table.rowAtPoint(aE.getPoint());

		// rowAtPoint returns -1 below the last row; both bounds are checked before touching the
		// selection.
		if ((vrow < 0) || (vrow >= table.getRowCount()))
			return;

		// All columns are selected so that a header click selects whole rows, as a click in a data
		// cell would for that row.
		if (table.getColumnCount() > 0)
			table.setColumnSelectionInterval(0, table.getColumnCount() - 1);

		if (aE.isShiftDown())
		{
			ListSelectionModel sm = table.getSelectionModel();
			// SHIFT extends from the lead index; with CTRL as well the range is added to the
			// existing selection instead of replacing it.
			int lsel = sm.getLeadSelectionIndex();
			if (aE.isControlDown())
				sm.addSelectionInterval(vrow, lsel);
			else
				sm.setSelectionInterval(vrow, lsel);
		}
		else if (aE.isControlDown())
			table.addRowSelectionInterval(vrow, vrow);
		else
			table.setRowSelectionInterval(vrow, vrow);
	}

	/**
	 * Update UI after change.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();

		// The renderer is not in the component tree, so a look-and-feel change would not reach it
		// without this call.
		if (renderer instanceof JComponent cmp)
			cmp.updateUI();

		setFont(table.getFont());
		updatePreferredSize();
	}

	/**
	 * Update the preferred size of the header.
	 * <p>
	 * Updating of the preferred size is based on the string length of the (maximum) row number (e.g. <tt>2.500</tt> or display row
	 * number, depending on view mode). A delta string with 2 times of the '0' character width as a security is added. That is the actual preferred size.
	 */
	final void updatePreferredSize()
	{
		try
		{
			int rowCount = table.getRowCount();

			// With no rows the previous width is kept.
			if (rowCount <= 0)
				return;

			String maxNumber = getMaxRowNumberString(rowCount);

			Font f = table.getFont();
			FontMetrics fm = getFontMetrics(f);
			int rowNumStrWidth = fm.stringWidth(maxNumber);
			// The width of two zeros is added as a margin, e.g. a 50 px number string gives 50 +
			// width("00").
			int padding = fm.stringWidth("00");
			preferredWidth = rowNumStrWidth + padding;
			// The height passed here is ignored, because getPreferredSize always takes the table's
			// height.
			setPreferredSize(new Dimension(preferredWidth, getPreferredSize().height));
		}
		catch (Exception ex)
		{
			// Errors are only logged, leaving the previous width in place.
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
	}

	private String getMaxRowNumberString(int aDisplayRowCount)
	{
		IUiTableModel m = table.getModel();
		// The larger of visible and absolute row count is used, so the width fits rows that are
		// not loaded into the view.
		long displayRows = Math.max(aDisplayRowCount, m.getAbsoluteRowCount());
		long totalRowCount = m.getKnownTotalRowCount();
		// Zero or a negative total means the total is not known yet, and the display count stands
		// in for the real maximum.
		totalRowCount = totalRowCount > 0 ? totalRowCount : displayRows;
		String maxReal = ToolTipBuilder.buildRowNumberString(totalRowCount);
		String maxDisplay = ToolTipBuilder.buildRowNumberString(displayRows);
		TableView.RowNumberDisplayMode mode = table.getRowNumberDisplayMode();

		return switch (mode)
		{
			case REAL -> maxReal;
			case DISPLAY -> maxDisplay;
			case REAL_AND_DISPLAY -> maxDisplay + " (" + maxReal + ")";
		};
	}

	/**
	 * Returns the string being used to display the index of line <tt>aRowIndex</tt>.
	 * <p>
	 * The row number depends on the table's row number display mode: the real row number, the display row number or both.
	 *
	 * @param aRowIndex		the index of the row
	 * @return String, e.g. for <tt>REAL_AND_DISPLAY</tt> "2.500 (12)"
	 */
	protected String getRowNumber(int aRowIndex)
	{
		TableView.RowNumberDisplayMode mode = table.getRowNumberDisplayMode();
		long realRowRaw = table.getModel().getRealRowIndex(table.convertRowIndexToModel(aRowIndex));
		String realStr = formatRealRow(realRowRaw);
		long displayRow = table.getModel().toAbsoluteRow(aRowIndex) + 1;

		return switch (mode)
		{
			case REAL -> realStr;
			case DISPLAY -> ToolTipBuilder.buildRowNumberString(displayRow);
			case REAL_AND_DISPLAY -> ToolTipBuilder.buildRowNumberString(displayRow) + " (" + realStr + ")";
		};
	}

	/**
	 * Format a raw {@code getRealRowIndex} value for the row number readout. Synthetic added-row ids carry {@code Long.MAX_VALUE - i} and are shown as an
	 * appended-row mark {@code "+n"} with {@code n = i + 1}; all other ids are shown one-based with the normal grouped formatting.
	 *
	 * @param aRealRow	raw real row id
	 * @return display string
	 */
	private static String formatRealRow(long aRealRow)
	{
		if (EditLayer.isSyntheticAddedRowId(aRealRow))
		{
			// An id of Long.MAX_VALUE is shown as "+1", Long.MAX_VALUE - 1 as "+2", and so on.
			long n = Long.MAX_VALUE - aRealRow + 1;
			return "+" + n;
		}
		// Real ids are zero-based; the readout is one-based, e.g. id 2499 shows as row 2500.
		return ToolTipBuilder.buildRowNumberString(aRealRow + 1);
	}

	/**
	 * Returns preferred size of row header to set viewport size of scrollpane.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(preferredWidth, table.getPreferredSize().height);
	}

	/**
	 * When table's font is changed check if size of table header must be changed.
	 *
	 * @param aE	property change event
	 */
	private void tableFontChanged(PropertyChangeEvent aE)
	{
		updatePreferredSize();
	}

	/**
	 * When the table model is changed check if size of table header must be changed.
	 *
	 * @param aE	table model event
	 */
	private void tableChanged(TableModelEvent aE)
	{
		updatePreferredSize();
	}

	/**
	 * Paint the row header by painting row after row by painting its cell via the own {@link #renderer}.
	 *
	 * <p>
	 * This method is called by Swing when painting of the graphics is necessary.
	 *
	 * @param g	graphics to paint on
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		int rowCount = table.getRowCount();

		// Get table points which are visible
		Rectangle clip = g.getClipBounds();

		// Get row numbers of first and last visible row. if first is negative it is cut off in upper part -> set to 0
		int firstRow = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
		// last visible row is limited by last row

		int lastRow = Math.min(rowCount - 1, table.rowAtPoint(new Point(0, clip.y + clip.height)));
		// A clip bottom below the last row makes rowAtPoint return -1; in that case painting runs
		// to the last row.
		if (lastRow < 0)
			lastRow = table.getRowCount() - 1;

		Border b = UIManager.getBorder("TableHeader.cellBorder");
		boolean sepByGrps = table.isSeparateByGroups();

		int w = getWidth();

		int icoHeight = UIHelper.getIconHeight() / 2;
		Icon ico = IconRegistry.getInstance().getIconForName("emblem-warning", icoHeight);

		// set same antialiasing settings as OS
		Graphics2D g2d = (Graphics2D) g.create();

		Map<?, ?> desktopHints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

		if (desktopHints != null)
		{
			g2d.addRenderingHints(desktopHints);
		}

		// LCD Text Contrast must also be explicitly set.
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);

		// paint all lines, starting with the first
		for (int row = firstRow; row <= lastRow; row++)
		{
			String rowNumber = getRowNumber(row);

			// get renderer component, mark that row is selected
			boolean selected = table.isRowSelected(row);
			// Column -1 marks a header cell; the renderer component is shared and reconfigured for
			// each row.
			JComponent comp = (JComponent) renderer.getTableCellRendererComponent(table, rowNumber, selected, false, -1, table.getSelectedColumn());

			// set border
			comp.setBorder(b);

			// if selected, use the alternating color
			if (selected)
			{
				// Selected rows get the alternating color, because a header renderer has no
				// selection background of its own.
				Color c = UIHelper.getAlternatingColor(comp.getBackground());
				comp.setBackground(c);
			}

			Rectangle rec = table.getCellRect(row, 0, /* aIncludeSpacing= */true);

			// One pixel is left off the height so the cell border does not overlap the next row.
			comp.setBounds(0, 0, w, rec.height - 1);
			comp.doLayout();

			// create graphics object for actual painting (with a clip to not mess annything up) and paint to it
			Graphics2D rowGraphics = (Graphics2D) g2d.create(0, rec.y, w, rec.height);

			comp.paint(rowGraphics);

			// draw a line at the bottom
			if (sepByGrps && table.isByGroupEnd(row))
			{
				int y = rec.height;

				rowGraphics.setStroke(byGrpLineStroke);
				rowGraphics.setColor(table.getForeground());
				// The group separator is drawn on the last pixel line of the row, inside the row
				// clip.
				rowGraphics.drawLine(0, y - 1, w, y - 1);
			}

			if (table.isDisplayFindings() && table.isFindingAtRow(row))
				ico.paintIcon(comp, rowGraphics, w - ico.getIconWidth() - 2, rec.height - ico.getIconHeight() - 2);

			rowGraphics.dispose();
		}

		g2d.dispose();
	}
}
