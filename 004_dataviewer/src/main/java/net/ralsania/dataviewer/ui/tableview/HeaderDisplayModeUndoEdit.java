/*
 * Records one switch of a TableView's header display mode, so that undo reapplies the old mode and
 * redo reapplies the new one.
 */
package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undo/redo record for a global {@link TableView.HeaderDisplayMode} change.
 */
public class HeaderDisplayModeUndoEdit extends AbstractUndoableEdit {

  private static final long serialVersionUID = -6730331359441586043L;

  private final TableView view;
  private final TableView.HeaderDisplayMode oldMode;
  private final TableView.HeaderDisplayMode newMode;

  public HeaderDisplayModeUndoEdit(TableView aView, TableView.HeaderDisplayMode aOldMode,
      TableView.HeaderDisplayMode aNewMode) {

    view = aView;
    oldMode = aOldMode;
    newMode = aNewMode;
  }

  @Override
  public void undo() throws CannotUndoException {

    // super.undo() throws CannotUndoException when the edit is not in an undoable state, so the
    // view is only changed after that check passes.
    super.undo();
    view.setHeaderDisplayModeImpl(oldMode);
  }

  @Override
  public void redo() throws CannotRedoException {

    super.redo();
    // Same guard for redo: super.redo() validates the state before the new mode is applied.
    view.setHeaderDisplayModeImpl(newMode);
  }
}
