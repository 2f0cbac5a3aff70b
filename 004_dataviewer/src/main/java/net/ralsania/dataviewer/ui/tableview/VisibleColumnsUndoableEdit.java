/*
 * Records one change of a table view's visible columns as an undoable edit: undo passes the old
 * pinned and main column lists to the view's setVisibleColumnsImpl, and redo passes the new ones.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class VisibleColumnsUndoableEdit extends AbstractUndoableEdit
{

	private static final long serialVersionUID = 81261925706136340L;

	private final TableView view;
	private final transient List<TableColumn> oldPinned;
	private final transient List<TableColumn> oldMain;
	private final transient List<TableColumn> newPinned;
	private final transient List<TableColumn> newMain;

	/**
	 * The lists are stored as the given references, so callers must not change them afterwards.
	 */
	public VisibleColumnsUndoableEdit(final TableView aView, final List<TableColumn> aOldPinned,
			final List<TableColumn> aOldMain, final List<TableColumn> aNewPinned, final List<TableColumn> aNewMain)
	{
		this.view = aView;
		this.oldPinned = aOldPinned;
		this.oldMain = aOldMain;
		this.newPinned = aNewPinned;
		this.newMain = aNewMain;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		// super.undo checks and updates the edit's state first, throwing before the view is
		// touched if undo is not allowed.
		super.undo();
		this.view.setVisibleColumnsImpl(this.oldPinned, this.oldMain);
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		this.view.setVisibleColumnsImpl(this.newPinned, this.newMain);
	}

}
