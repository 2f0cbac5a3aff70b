/*
 * Binds an action to the active view container: the runnable set by callOnPerform asks
 * WindowRegistry for the active container each time the action fires and calls the consumer only
 * when one is present.
 */
package net.ralsania.dataviewer.ui.actions;

import java.io.Serial;
import java.util.function.Consumer;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.region.WindowRegistry;

public class ContainerAction extends GenericControllerAction {
    @Serial
    private static final long serialVersionUID = -3976506574543803003L;

    public ContainerAction(ViewerRootPaneController aController, String aActionCommand) {
        super(aController, aActionCommand);
    }

    public ContainerAction callOnPerform(Consumer<UiViewContainer> aConsumer) {
        setRunnable(() -> WindowRegistry.get().getActiveContainer().ifPresent(aConsumer));
        return this;
    }
}
