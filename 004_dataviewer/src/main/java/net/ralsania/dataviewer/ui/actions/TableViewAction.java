/*
 * Binds an action to the selected table view. The runnable set by callOnPerform resolves the
 * controller each time the action fires and passes the selected table view's controller to the
 * consumer.
 */
package net.ralsania.dataviewer.ui.actions;

import java.io.Serial;
import java.util.function.Consumer;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

public class TableViewAction extends GenericControllerAction {
    @Serial
    private static final long serialVersionUID = -3976506574543803003L;

    public TableViewAction(ViewerRootPaneController aController, String aActionCommand) {
        super(aController, aActionCommand);
    }

    public TableViewAction callOnPerform(Consumer<TableViewController> aConsumer) {
        setRunnable(() -> {
            ViewerRootPaneController ctrl = getController();
            // Without a controller the action ends silently, with no notification.
            if (ctrl == null) {
                return;
            }
            ViewerRootPane vrp = ctrl.getRootPane();
            // A busy root pane is treated like having no selection, so the consumer never runs
            // while the pane is busy. In that case the user gets a warning notification, and the
            // same text appears in the status bar.
            TableView tableView = vrp.isBusy() ? null : vrp.getSelectedTableView();
            if (tableView == null) {
                NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Currently not possible!",
                    "No data set selected or application is busy!");
                ctrl.setStatusText("No data set selected or application is busy!");
                return;
            }
            aConsumer.accept(tableView.getController());
        });
        return this;
    }
}
