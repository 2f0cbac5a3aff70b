package net.ralsania.dataviewer.ui.libview;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * Transfer handler with the sole function of providing a {@link Transferable} that contains column
 * names of the currently selected columns in the library tree.
 * 
 * At this moment, no import of column names is supported.
 *
 */

class LibraryTreeTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;
	/**
	 * Copied column names are joined with one per line.
	 */
	private static final String DND_SEPARATOR = "\n";
	
	@Override
	public int getSourceActions(JComponent aC)
	{
		return COPY;
	}

	@Override
	protected @Nullable Transferable createTransferable(JComponent aC)
	{
		if (aC instanceof LibraryTree tree) {
			StringBuilder sb = new StringBuilder();
			// Non-column rows in the selection, such as libraries and members, are skipped.
			for (int row : tree.getSelectedRows()) {
				TreePath path = tree.getPathForRow(row);
				if (path != null && 
					path.getLastPathComponent() instanceof CachingNode node && 
					node.getBean() instanceof DataTableColumnMeta col)
				{
					if (!sb.isEmpty()) {
						sb.append(DND_SEPARATOR);
					}
					sb.append(col.getName());
				}
			}
			// Returning null when no column is selected means there is nothing to drag or copy.
			return sb.isEmpty() ? null : new StringSelection(sb.toString());
		}
		return null;
	}
}
