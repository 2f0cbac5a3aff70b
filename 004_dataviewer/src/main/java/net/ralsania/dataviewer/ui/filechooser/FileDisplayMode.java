package net.ralsania.dataviewer.ui.filechooser;

/**
 * File display mode.
 */
public enum FileDisplayMode {

	/**
	 * A file chooser showing a detailed list of files and directories.
	 */
	DETAILS,
	/**
	 * A simplified file chooser showing a flat list of files and directories.
	 */
	LIST
}
