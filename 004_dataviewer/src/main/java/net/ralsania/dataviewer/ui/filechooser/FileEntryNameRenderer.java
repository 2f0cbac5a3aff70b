/*
 * Draws the name column of a file table: the superclass renders the cell value as text, and then
 * the icon for the FileEntry behind that row is looked up and added.
 */
package net.ralsania.dataviewer.ui.filechooser;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FileEntryNameRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private final FileEntryTableModel model;
	private final transient FileIconProvider iconProvider;

	public FileEntryNameRenderer(FileEntryTableModel aModel, FileIconProvider aIconProvider) {
		model = aModel;
		iconProvider = aIconProvider;
	}

	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
		super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);

		// The view row differs from the model row once the table is sorted or filtered, so
		// converting first keeps the icon matched to the entry whose name is shown.
		int modelRow = aTable.convertRowIndexToModel(aRow);
		FileEntry entry = model.getEntryAt(modelRow);

		setIcon(iconProvider.getIcon(entry.path(), entry.directory()));

		return this;
	}
}
