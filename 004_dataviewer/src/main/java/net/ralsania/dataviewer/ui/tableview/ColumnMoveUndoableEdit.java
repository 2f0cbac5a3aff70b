/*
 * Records one column move as a from/to index pair and replays it on an IUiTable, undo moving the
 * column back from toIndex to fromIndex and redo moving it forward again. Each replay sits between
 * the table's start and end calls, with the end call in a finally block so it runs even if
 * moveColumn throws.
 */
package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for a single column move. Undo and redo replay the move
 * between {@link IUiTable#startColumnMoveUndoRedo()} and
 * {@link IUiTable#endColumnMoveUndoRedo()}.
 */
public class ColumnMoveUndoableEdit extends AbstractUndoableEdit
{
  private static final long serialVersionUID = 7517797656521710164L;

  /**
   * Being transient, the table reference is skipped when the edit is serialized.
   */
  private final transient IUiTable table;
  private final int fromIndex;
  private final int toIndex;

  public ColumnMoveUndoableEdit(IUiTable aTable, int aFromIndex, int aToIndex)
  {
    this.table = aTable;
    this.fromIndex = aFromIndex;
    this.toIndex = aToIndex;
  }

  @Override
  public void undo() throws CannotUndoException
  {
    // The superclass call throws CannotUndoException when the edit cannot be undone, before the
    // table is touched.
    super.undo();
    this.table.startColumnMoveUndoRedo();
    try
    {
      this.table.moveColumn(this.toIndex, this.fromIndex);
    }
    finally
    {
      this.table.endColumnMoveUndoRedo();
    }
  }

  @Override
  public void redo() throws CannotRedoException
  {
    // Likewise throws CannotRedoException when the edit cannot be redone, so no move is replayed.
    super.redo();
    this.table.startColumnMoveUndoRedo();
    try
    {
      this.table.moveColumn(this.fromIndex, this.toIndex);
    }
    finally
    {
      this.table.endColumnMoveUndoRedo();
    }
  }
}
