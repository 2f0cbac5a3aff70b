package net.ralsania.dataviewer.ui.databricks;

import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * The Databricks {@link AbortableUiSupport}: identical, except that its progress card stays pinned
 * ({@link #isPinned()}).
 */
class SignInUiSupport extends AbortableUiSupport {

	/**
	 * The Databricks UI support over the live pane.
	 *
	 * @param aPane the host viewer's pane
	 */
	SignInUiSupport(ViewerRootPane aPane) {
		super(aPane);
	}

	/**
	 * Whether the attempt's progress card stays pinned.
	 *
	 * @return {@code true}
	 */
	protected boolean isPinned() {
		// Pinning is the only difference from the parent support; everything else is inherited
		// unchanged.
		return true;
	}

}
