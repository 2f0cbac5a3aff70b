/*
 * Controller action that switches the viewer to the chat-right preset layout. Each run looks up
 * the controller's region manager and warns instead of applying anything when the manager is
 * missing.
 */
package net.ralsania.dataviewer.ai.layout;

import static java.lang.System.Logger.Level.WARNING;

import java.io.Serial;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.actions.RegionActionSupport;

/**
 * Applies the {@link PresetLayout#CHAT_RIGHT} preset.
 */
@CustomLog
public final class ChatRightLayoutAction extends GenericControllerAction {
	@Serial
	private static final long serialVersionUID = 1L;
	public static final String ACTION_CHAT_RIGHT_LAYOUT = "chatRightLayout";

	public ChatRightLayoutAction(final ViewerRootPaneController aController) {
		super(aController, ACTION_CHAT_RIGHT_LAYOUT);
		// The run target is bound in the constructor, so every firing repeats the lookup and
		// preset call.
		setRunnable(this::doApply);
	}

	private void doApply() {
		RegionManager mgr = RegionActionSupport.managerOf(getController());
		// A missing manager ends the run quietly after the warning, with no exception raised.
		if (mgr == null) {
			LOGGER.log(WARNING, "ChatRightLayoutAction: no RegionManager available");
			return;
		}
		mgr.applyPreset(PresetLayout.CHAT_RIGHT);
	}

	@Override
	protected String getResourceBundleName() {
		// Texts come from the same AI actions bundle as the other layout actions.
		return "net.ralsania.dataviewer.ai.Actions";
	}
}
