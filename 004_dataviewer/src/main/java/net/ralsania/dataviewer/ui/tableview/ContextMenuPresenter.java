/*
 * Builds and shows Swing popup menus for a table's cells and column headers, assembling filter,
 * sort, columns, tools and display submenus mostly from named actions looked up on the enclosing
 * ViewerRootPane. The two show methods first adjust the table selection, and the submenu builders
 * then read that selection to decide which items appear, so the selection must be updated before
 * any submenu is built. Items bound to a controller appear only when the table sits inside a
 * TableView whose controller is found by walking ancestors. Builders that look up actions throw
 * IllegalStateException when no ViewerRootPane can be resolved for the table component.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleFilterAction;
import net.ralsania.dataviewer.ui.editor.ColumnMetaEditDialog;
import net.ralsania.dataviewer.ui.editor.DataEditorView;
import net.ralsania.dataviewer.ui.editor.EditableAsyncUiTableModel;
import net.ralsania.dataviewer.ui.menus.MemorizedFilterMenu;
import net.ralsania.dataviewer.ui.menus.RemoveFilterMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

public class ContextMenuPresenter {

	private static final String ERR_NOT_IN_VIEWER_ROOT_PANE =
			"Table component is not hosted inside a ViewerRootPane";

	/**
	 * Optional hook, set through the generated setter, that receives the table and the finished
	 * popup; it is only invoked for cell menus, never for header menus.
	 */
	@SuppressWarnings("nullness")
	@Setter
	@Nullable private BiConsumer<IUiTable, JPopupMenu> tableMenuExtension;

	/**
	 * Negative aViewCol or aViewRow (a click outside any cell) leaves the selection untouched. The
	 * header argument is passed as null to every builder because this menu belongs to a cell.
	 */
	public void showCellContextMenu(IUiTable aTable, Component aAnchor, Point aAt, int aViewCol, int aViewRow, @Nullable DataTableColumnMeta aColumn) {
		JPopupMenu cm = new JPopupMenu() ;
		if((aViewCol >= 0) && (aViewRow >= 0) &&
		   (!aTable.isColumnSelected(aViewCol) || !aTable.isRowSelected(aViewRow))) {
			// this is used when the context menu is applied on a cell that is not part of the selection; only one cell will be selected in this case
			aTable.setColumnSelectionInterval(aViewCol, aViewCol); 
			aTable.setRowSelectionInterval(aViewRow, aViewRow);
		}
		cm.add(createFilterMenu(aTable, null, aViewCol, aColumn));
		cm.add(createSortMenu(aTable, null, aColumn));
		cm.addSeparator();
		cm.add(createColumnsMenu(aTable, null, aColumn));
		cm.addSeparator();
		cm.add(createToolsMenu(aTable, null, aColumn));
		
		// Runs after all built-in submenus, so extension items are appended after the tools menu.
		if(tableMenuExtension != null) tableMenuExtension.accept(aTable, cm);
		cm.show(aAnchor, aAt.x, aAt.y);
	}

	/**
	 * Selects the clicked column if it is not already selected, then every row, so the whole
	 * column acts as the selection for filter and sort items. Also adds a display submenu, a
	 * format action for categorical columns and structural editing items for editable tables.
	 */
	public void showHeaderContextMenu(IUiTable aTable, UITableHeader aHeader, Point aAt, int aViewCol, @Nullable DataTableColumnMeta aColumn) {
		JPopupMenu cm = new JPopupMenu() ;
		if((aViewCol >= 0) && !aTable.isColumnSelected(aViewCol)) {
			// this is used when the context menu is applied on view column that is not part of the selection; only the respective column will be selected in this case
			aTable.setColumnSelectionInterval(aViewCol, aViewCol); 
		}
		// Because every row becomes selected, createFilterMenu sees rows.length equal to the row
		// count. For example, with exactly one row and one selected column the single-cell
		// LT/LE/GE/GT items can appear. With more rows, neither the single-cell nor the two-column
		// comparison branch is taken.
		if(aTable.getRowCount()>0) aTable.setRowSelectionInterval(0, aTable.getRowCount()-1);
		aTable.requestTableFocus();
		cm.add(createDisplayMenu(aTable, aHeader, aColumn));
		cm.add(createFilterMenu(aTable, aHeader, aViewCol, aColumn));
		cm.add(createSortMenu(aTable, aHeader, aColumn));
		cm.addSeparator();
		// The columns and tools submenus get a null header here too; only the display, filter and
		// sort builders receive it.
		cm.add(createColumnsMenu(aTable, null, aColumn));
		cm.addSeparator();
		cm.add(createToolsMenu(aTable, null, aColumn));

		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));

		// Model index of the clicked column, or -1 when no column meta was supplied, which skips
		// the categorical check.
		int mIdx = aColumn != null ? aColumn.getIndex() : -1;
		if((mIdx >= 0) && aTable.getModel().isCategoricalVariable(mIdx)){
			cm.add(vrp.getAction("openAttachedFormat")) ;
		}

		// structural-editing shortcuts when on an editable table
		if(aTable.getModel() instanceof EditableAsyncUiTableModel) {
			DataEditorView dev = findDataEditorView(aTable.asComponent());
			if(dev != null) {
				cm.addSeparator();
				cm.add(vrp.getAction("addColumn"));
				if(aColumn != null) {
					JMenuItem editMeta = new JMenuItem("Edit column…");
					int mcol = aColumn.getIndex();
					// The view and model column index are captured when the menu is built, so the
					// dialog opens for the clicked column even if the selection changes before the
					// item is chosen.
					DataEditorView capturedDev = dev;
					editMeta.addActionListener(event -> ColumnMetaEditDialog.show(capturedDev, mcol));
					cm.add(editMeta);
				}
			}
		}

		cm.show(aHeader, aAt.x, aAt.y);
	}

	/**
	 * Walks up the parent chain starting at aFrom itself and returns the first DataEditorView
	 * found, or null after passing the top-level component.
	 */
	@Nullable
	private static DataEditorView findDataEditorView(Component aFrom) {
		for(Component c = aFrom; c != null; c = c.getParent()) {
			if(c instanceof DataEditorView dev) return dev;
		}
		return null;
	}


	/**
	 * Any column whose type is not DOUBLE, LONG or COMPLEX counts as categorical without
	 * consulting the model. For example, a STRING column returns true at once, while a LONG column
	 * is categorical only if the model says so.
	 */
	protected boolean isCategorical(IUiTable aTable, int aColumnIndex) {
		DataValueType t = aTable.getModel().getColumn(aColumnIndex).getType();
		if((t != DataValueType.DOUBLE) && (t != DataValueType.LONG) && (t != DataValueType.COMPLEX)) return true;
		return aTable.getModel().isCategoricalVariable(aColumnIndex);
	}

	/**
	 * Always offers IN/EQ/NE, edit and custom filters. It adds value comparisons for a single
	 * selected cell, column-to-column comparisons for one row across two columns, and value or
	 * text filters for one selected column. Remove and memorized filter submenus need a
	 * controller.
	 */
	protected JMenu createFilterMenu(IUiTable aTable, @Nullable UITableHeader aHeader, int aViewColumn, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		TableViewController ctrl = controllerFor(aTable);
		JMenu filterMenu = createRalsaniaMenu("filter") ;
		IUiTableModel m = aTable.getModel() ;
		int[] rows = aTable.getSelectedRows() ;
		int[] cols = aTable.getSelectedColumns() ;
		filterMenu.add(vrp.getAction("filterIN"));
		filterMenu.add(vrp.getAction("filterEQ"));
		filterMenu.add(vrp.getAction("filterNE"));
		filterMenu.addSeparator();
		// The formatted value of the single selected cell becomes the comparison operand. Ordered
		// comparisons are only offered when a controller exists and the column is not categorical.
		if((rows.length == 1) && (cols.length == 1)){
			int mcol = aTable.convertColumnIndexToModel(cols[0]);
			DataTableColumnMeta col = m.getColumn(mcol);
			IDataValue dv = m.getFormattedValueAt(rows[0], mcol);
			if(dv != null){
				if((ctrl != null) && !isCategorical(aTable, mcol)){
					filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.LT));
					filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.LE));
					filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.GE));
					filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.GT));
					filterMenu.addSeparator();		
				}
			}
			
		} else
		// see if we just compare two columns
		if((rows.length == 1) && (cols.length == 2) && (aColumn != null)){
			int leadColIdx = aTable.convertColumnIndexToView(aColumn.getIndex());
			int otherColIdx = (cols[0] == leadColIdx)?cols[1]:cols[0]; 
			leadColIdx = aTable.convertColumnIndexToModel(leadColIdx);
			otherColIdx = aTable.convertColumnIndexToModel(otherColIdx);
			DataTableColumnMeta leadCol = aTable.getModel().getColumn(leadColIdx);
			DataTableColumnMeta otherCol = aTable.getModel().getColumn(otherColIdx);
			DataValueVariable val = DataValueVariable.builder().value(otherCol.getName()).build();
			IDataValue dv = m.getDataValueAt(rows[0], leadColIdx);
			// don't create the menu items for not supported comparisons...
			if(dv != null){
				// Only LONG or DOUBLE lead values get the six operators; any other type yields no
				// column comparison items.
				if((ctrl != null) &&
				   ((dv.getType() == DataValueType.LONG) || (dv.getType() == DataValueType.DOUBLE))){
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.LT));
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.LE));
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.EQ));
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.NE));
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.GE));
					filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.GT));
					filterMenu.addSeparator();		
				}
			}
		}
		// With one selected column, the value filter is always offered, while contains and matches
		// are added only for STRING columns.
		if(cols.length == 1){
			filterMenu.add(vrp.getAction("filterValue"));
			int mcol = aTable.convertColumnIndexToModel(cols[0]);
			DataTableColumnMeta col = m.getColumn(mcol);
			if(col.getType() == DataValueType.STRING){
				filterMenu.add(vrp.getAction("filterContains"));
				filterMenu.add(vrp.getAction("filterMatches"));
			}
			filterMenu.addSeparator();
		}
		filterMenu.add(vrp.getAction("filterEdit"));
		filterMenu.add(vrp.getAction("filterCustom"));
		
		if((aColumn != null) && aColumn.hasUnmappedFormatValues()) {
			filterMenu.addSeparator();
			filterMenu.add(vrp.getAction("filterUnmapped"));
		}

		// Appears when at least one selected column name is referenced by the model's active
		// condition.
		if(isSelectedColumnFiltered(aTable)){
			filterMenu.add(vrp.getAction("filterRemoveFromColumn"));
		}
		// The remove filter submenu is only offered while the model has a condition.
		if(ctrl != null && aTable.getModel().getCondition() != null){
			filterMenu.add(new RemoveFilterMenu(vrp, ctrl));
		}
		if(ctrl != null){
			filterMenu.add(new MemorizedFilterMenu(vrp, ctrl));
		}
		return filterMenu ;
	}

	/// Returns the TableViewController that owns the supplied table, or null if not in a TableView.
	@Nullable
	private TableViewController controllerFor(IUiTable aTable) {
		// A null table yields null before asComponent is called.
		if(aTable == null) return null;
		TableView tv = (TableView) javax.swing.SwingUtilities.getAncestorOfClass(TableView.class, aTable.asComponent());
		return (tv != null) ? tv.getController() : null;
	}
	
	/**
	 * Ascending, descending and append items need exactly one selected column. Remove and clear
	 * items need a non-empty effective order from the controller; otherwise only the default sort
	 * item follows.
	 */
	protected JMenu createSortMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		RalsaniaMenu sortMenu = createRalsaniaMenu("sort");
		// create dialog to set sorting
		sortMenu.add(vrp.getAction("changeSortOrder"));
		int[] cols = aTable.getSelectedColumns() ;
		if(cols.length == 1){
			sortMenu.add(vrp.getAction("sortAscending"));
			sortMenu.add(vrp.getAction("sortDescending"));
			sortMenu.addSeparator("SEP_APPEND") ;
			sortMenu.add(vrp.getAction("sortAppendAscending"));
			sortMenu.add(vrp.getAction("sortAppendDescending"));
			sortMenu.add(vrp.getAction("setByGroupEnd"));
		}
		TableViewController ctrl = controllerFor(aTable);
		net.ralsania.datatable.order.DataTableOrder o = (ctrl != null) ? ctrl.getEffectiveOrder() : null;
		// Without a controller, o is null and the else branch adds only sortDefault.
		if((o != null) && (o.getOrderCount() > 0)){
			// The menu gate uses the controller's effective order, but this check reads the
			// model's own order.
			if(isSelectedColumnOrdered(aTable)){
				sortMenu.add(vrp.getAction("sortRemoveFromColumn"));
			}
			sortMenu.add(vrp.getAction("sortDefault"));
			sortMenu.add(vrp.getAction("sortClear"));
		} else {
			sortMenu.add(vrp.getAction("sortDefault"));
		}
		return sortMenu ;
	}

	/**
	 * Returns true when any selected column's name is referenced by the model condition, and false
	 * with no selection or no condition. For example, selected columns A and B with a condition on
	 * B and C retain [B], so the result is true.
	 */
	protected boolean isSelectedColumnFiltered(IUiTable aTable){
		if(aTable.getSelectedColumnCount() == 0) return false;
		IUiTableModel m = aTable.getModel();
		net.ralsania.datatable.condition.ICondition cond = m.getCondition();
		if(cond == null) return false;
		// TODO take into account if the model is a TransposedModel and then invert the method of getting the selected column to ensure that we do the model query for a transposed entry
		List<String> selColNames = java.util.Arrays.stream(aTable.getSelectedColumns())
				.map(aTable::convertColumnIndexToModel)
				.mapToObj(m::getColumn)
				.map(net.ralsania.datatable.DataTableColumnMeta::getName)
				.toList();
		// Stream.toList returns an unmodifiable list, so it is copied before retainAll, which
		// would otherwise throw UnsupportedOperationException.
		selColNames = new ArrayList<>(selColNames);
		selColNames.retainAll(cond.getColumns());
		return !selColNames.isEmpty();
	}

	/**
	 * True when the model order has an entry for at least one selected column name; false with no
	 * selection or with a null or empty order.
	 */
	protected boolean isSelectedColumnOrdered(IUiTable aTable){
		if(aTable.getSelectedColumnCount() == 0) return false;
		IUiTableModel m = aTable.getModel();
		net.ralsania.datatable.order.DataTableOrder o = m.getOrder();
		if((o == null) || (o.getOrderCount() == 0)) return false;
		// TODO take into account if the model is a TransposedModel and then invert the method of getting the selected column to ensure that we do the model query for a transposed entry
		List<String> selColNames = java.util.Arrays.stream(aTable.getSelectedColumns())
				.map(aTable::convertColumnIndexToModel)
				.mapToObj(m::getColumn)
				.map(net.ralsania.datatable.DataTableColumnMeta::getName)
				.filter(n -> o.getOrderForColumn(n) != null)
				.toList();
		return !selColNames.isEmpty();
	}

	/**
	 * Named separators divide the tools menu into three groups: statistics and chart, merge and
	 * transpose, and compare.
	 */
	protected JMenu createToolsMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		RalsaniaMenu toolsMenu = createRalsaniaMenu("tools");
		toolsMenu.add(createStatisticsMenu(aTable, aHeader, aColumn));
		toolsMenu.add(vrp.getAction("createChart"));
		toolsMenu.addSeparator("SEP_MERGE");
		toolsMenu.add(createMergeMenu(aTable, aHeader, aColumn));
		toolsMenu.add(vrp.getAction("transposeCustom"));
		toolsMenu.addSeparator("SEP_COMPARE");
		toolsMenu.add(vrp.getAction("compareCustom"));
		return toolsMenu;
	}

	protected JMenu createMergeMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		RalsaniaMenu mergeMenu = createRalsaniaMenu("merge");
		mergeMenu.add(vrp.getAction("mergeCustom"));
		mergeMenu.add(vrp.getAction("mergeSUPP"));
		mergeMenu.add(vrp.getAction("mergeSUPPDM"));
		mergeMenu.add(vrp.getAction("mergeRELREC"));
		mergeMenu.add(vrp.getAction("mergeADSL"));
		mergeMenu.add(vrp.getAction("mergeDM"));
		return mergeMenu;
	}

	protected JMenu createStatisticsMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		// frequency and descriptive statistics
		RalsaniaMenu statMenu = createRalsaniaMenu("statistics");
		statMenu.add(vrp.getAction("createFrequency"));
		statMenu.add(vrp.getAction("createFrequencyBy"));
		statMenu.addSeparator();
		statMenu.add(vrp.getAction("createDescriptive"));
		statMenu.add(vrp.getAction("createDescriptiveBy"));
		return statMenu ;
	}

	/**
	 * Three independent radio groups cover header labels, row numbering and value display.
	 * Choosing an item deselects only its siblings within the same group. The menu title is fixed
	 * text rather than configured through createRalsaniaMenu.
	 */
	protected JMenu createDisplayMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		JMenu m = new JMenu("Table Display") ;
		// display header info
		ButtonGroup bg1 = new ButtonGroup() ;
		m.add(createRBME(vrp, "headerDisplayNames", bg1));
		m.add(createRBME(vrp, "headerDisplayLabels", bg1));
		m.add(createRBME(vrp, "headerDisplayBoth", bg1));
		m.addSeparator();
		// display row numbers
		ButtonGroup bg3 = new ButtonGroup();
		m.add(createRBME(vrp, "rowNumberDisplayReal", bg3));
		m.add(createRBME(vrp, "rowNumberDisplayNumbers", bg3));
		m.add(createRBME(vrp, "rowNumberDisplayBoth", bg3));
		m.addSeparator();
		// display values
		ButtonGroup bg2 = new ButtonGroup();
		m.add(createRBME(vrp, "valueDisplayNative", bg2));
		m.add(createRBME(vrp, "valueDisplayFormatted", bg2));
		m.add(createRBME(vrp, "valueDisplayBoth", bg2));
		return m ;
	}

	/**
	 * The item is built from the named action, so its text, enabled state and selected state can
	 * follow that action, as Swing does for action-backed buttons. Adding it to the group keeps
	 * the group's items mutually exclusive.
	 */
	private JRadioButtonMenuItem createRBME(ViewerRootPane vrp, String aAction, ButtonGroup aBtnGroup) {
		JRadioButtonMenuItem res = new JRadioButtonMenuItem(vrp.getAction(aAction));
		aBtnGroup.add(res);
		return res;
	}

	/**
	 * Unlike the filter and sort menus, this content does not depend on the selection.
	 */
	protected JMenu createColumnsMenu(IUiTable aTable, @Nullable UITableHeader aHeader, @Nullable DataTableColumnMeta aColumn) {
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
				.orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
		RalsaniaMenu m = createRalsaniaMenu("columns");
		// find column
		m.add(vrp.getAction("findColumn"));
		m.addSeparator();
		// show/hide columns
		m.add(vrp.getAction("showHideColumns"));
		m.add(vrp.getAction("hideSelectedColumns"));
		m.add(vrp.getAction("hideNotSelectedColumns"));
		m.add(vrp.getAction("showAllColumns"));
		m.addSeparator();
		// pin columns
		m.add(vrp.getAction("pinSelectedColumns"));
		m.add(vrp.getAction("unpinSelectedColumns"));
		m.add(vrp.getAction("unpinAllColumns"));
		m.addSeparator();
		// move columns
		m.add(vrp.getAction("moveColumnLeft"));
		m.add(vrp.getAction("moveColumnRight"));
		m.add(vrp.getAction("moveColumnFirst"));
		m.add(vrp.getAction("moveColumnLast"));
		m.addSeparator();
		// reset column positions
		m.add(vrp.getAction("resetColumnOrder"));
		return m ;
	}

	/// Creates a `RalsaniaMenu`.
	///
	/// Text comes from `contextMenu.<key>.text`, icon from `contextMenu.<key>.icon`.
	/// The icon is only set if one is configured.
	protected RalsaniaMenu createRalsaniaMenu(String aItemKey) {
		String text = UIHelper.getUIString("contextMenu", aItemKey, "text");
		RalsaniaMenu res = new RalsaniaMenu(text);
		String iconName = UIHelper.getUIString("contextMenu", aItemKey, "icon");
		if(iconName != null) {
			res.setIcon(IconRegistry.getInstance().getIconForName(iconName));
		}
		return res;
	}
}
