/*
 * Binds an action to the library view of the resolved root-pane controller. The runnable set by
 * callOnPerform resolves the controller each time the action fires, returns silently when there is
 * none, and otherwise passes the library view's controller to the consumer.
 */
package net.ralsania.dataviewer.ui.actions;

import java.io.Serial;
import java.util.function.Consumer;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;

public class LibraryViewAction extends GenericControllerAction {
    @Serial
    private static final long serialVersionUID = -3976506574543803003L;

    public LibraryViewAction(ViewerRootPaneController aController, String aActionCommand) {
        super(aController, aActionCommand);
    }

    public LibraryViewAction callOnPerform(Consumer<LibraryViewController> aConsumer) {
        setRunnable(() -> {
            ViewerRootPaneController ctrl = getController();
            if (ctrl == null) {
                return;
            }
            LibraryView view = ctrl.getRootPane().getLibView();
            aConsumer.accept(view.getController());
        });
        return this;
    }
}
