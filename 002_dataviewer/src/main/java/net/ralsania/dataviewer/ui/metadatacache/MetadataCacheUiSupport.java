package net.ralsania.dataviewer.ui.metadatacache;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.support.UpdateUiSupport;

/**
 * UI support for a metadata cache seed run, with user-driven abort.
 */
public class MetadataCacheUiSupport extends UpdateUiSupport {

	/**
	 *
	 * @param aPane the root pane the run's status is shown in
	 */
	public MetadataCacheUiSupport(ViewerRootPane aPane) {
		super(aPane);
	}

	/**
	 * Whether the user has pressed abort.
	 */
	public boolean isAbortRequested() {
		// Any non-zero count means abort; repeated presses only raise the counter further.
		return exportListenerResult.get() != 0;
	}

	@Override
	protected void abortPressed() {
		exportListenerResult.incrementAndGet();
		// Abort is disabled after the first press, so the status text is set only once.
		setAbortable(false);
		setStatusText("Aborting — a download already in progress cannot be stopped; the run ends "
				+ "after it, before any entries are written to the cache.");
	}
}
