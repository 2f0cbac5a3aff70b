package net.ralsania.dataviewer.ui.filechooser;

/**
 * Callback interface invoked by {@link FileDisplayView} implementations
 * when the user interacts with entries. Listeners are set via
 * {@link FileDisplayView#setInteractionListener(FileDisplayInteractionListener)}.
 */
public interface FileDisplayInteractionListener {

	/**
	 * Called when the selection changes (user selected one or more entries).
	 */
	void onSelectionChanged();

	/**
	 * Called when the user activates the current entry (double-click, Enter).
	 */
	void onEntryActivated();

	/**
	 * Called when the user types a character for type-ahead navigation.
	 *
	 * @param aChar the typed character.
	 */
	void onTypeAheadChar(char aChar);

	/**
	 * Called when the user requests navigation to the parent directory
	 * (Backspace).
	 */
	void onNavigateUp();

	/**
	 * Called when the user requests deletion of the selected entries
	 * (Delete key).
	 */
	void onDeleteRequested();
}
