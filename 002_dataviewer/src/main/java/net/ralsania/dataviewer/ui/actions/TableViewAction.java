/*
 * Wraps a table-specific command so that, when performed, it runs against the controller of the
 * currently selected table view. callOnPerform installs the runnable and returns the action for
 * chaining. Every check runs at perform time, not when the action is built.
 */
package net.ralsania.dataviewer.ui.actions;

import java.util.function.Consumer;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

public class TableViewAction extends GenericControllerAction {

	private static final long serialVersionUID = -3976506574543803003L;
	public static final String MSG_BUSY = "Application is busy!";

	public TableViewAction(ViewerRootPaneController aController, String aActionCommand) {
		super(aController, aActionCommand);
	}

	public TableViewAction callOnPerform(Consumer<TableViewController> aConsumer) {
		setRunnable(() -> {
			ViewerRootPaneController ctrl = getController();
			if (ctrl == null) {
				return;
			}
			ViewerRootPane vrp = ctrl.getRootPane();
			// A busy pane is rejected before the selection is examined, with a warning both as a
			// notification and in the status bar. No selection only sets the status text.
			if (vrp.isBusy()) {
				NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Currently not possible!", MSG_BUSY);
				ctrl.setStatusText(MSG_BUSY);
				return;
			}
			TableView tableView = vrp.getSelectedTableView();
			if (tableView == null) {
				ctrl.setStatusText("Not available: no table is selected. Select a table first.");
				return;
			}
			aConsumer.accept(tableView.getController());
		});
		return this;
	}
}
