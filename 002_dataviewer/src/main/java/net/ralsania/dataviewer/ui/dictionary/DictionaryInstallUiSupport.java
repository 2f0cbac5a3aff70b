package net.ralsania.dataviewer.ui.dictionary;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.support.UpdateUiSupport;

/**
 * The progress half of installing dictionaries, on {@link UpdateUiSupport}. Only the abort is its own: it asks the
 * installation to stop and tells the operator that the dictionary being installed will be finished first.
 */
public class DictionaryInstallUiSupport extends UpdateUiSupport {
	public DictionaryInstallUiSupport(ViewerRootPane aPane) {
		super(aPane);
	}

	/** Whether the run was asked to stop. */
	public boolean isAbortRequested() {
		// Any count above zero counts as a request, so pressing abort more than once changes
		// nothing here.
		return exportListenerResult.get() != 0;
	}

	@Override
	protected void abortPressed() {
		// Counts rather than sets, so the flag only ever grows from zero and is never cleared
		// during a run.
		exportListenerResult.incrementAndGet();
		// Disabled at once, so the button cannot queue further requests while the current
		// dictionary finishes.
		setAbortable(false);
		setStatusText("Aborting — the dictionary being installed will finish first.");
	}
}
