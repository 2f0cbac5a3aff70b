package net.ralsania.dataviewer.ui.filechooser;

import java.util.List;

import javax.swing.JComponent;

/**
 * Abstraction of UI component designed for displaying file lists.
 */
public interface FileDisplayView {

	/**
	 * Replaces any previous entries; getEntryAt, getEntryCount and the index methods all refer to
	 * positions in this list.
	 */
	void setEntries(List<FileEntry> aEntries);

	FileEntry getEntryAt(final int aModelIndex);

	int getEntryCount();

	/***
	 * @return the index of the selected list item in single selection mode
	 */
	int getSelectedIndex();

	/***
	 * @return the indices of the selected list items in multi selection mode
	 */
	int[] getSelectedIndices();

	/**
	 * An index outside the entry range clears the selection instead of failing, at least in the
	 * list view.
	 */
	void setSelectedIndex(final int aModelIndex);

	JComponent getComponent();

	void setViewEnabled(final boolean aEnabled);

	void setMultiSelectionEnabled(final boolean aEnabled);

	void setInteractionListener(final FileDisplayInteractionListener aListener);
}
