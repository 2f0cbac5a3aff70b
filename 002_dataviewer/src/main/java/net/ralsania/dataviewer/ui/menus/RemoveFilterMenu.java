/*
 * Builds the "remove filter" submenu from the current filter condition each time the popup opens.
 * It uses either a fixed controller or, when none was given, the controller of the selected table
 * view. A stacked condition gives one entry per sub-condition. Choosing an entry rebuilds the
 * condition without that part and sets it on the controller. The root pane's "filterRemove" action
 * is always added at the end to clear the whole filter.
 */
package net.ralsania.dataviewer.ui.menus;

import net.ralsania.datatable.condition.ConditionBuilder;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * The menu for removing the current filter or single parts of it.
 */
public class RemoveFilterMenu extends RalsaniaMenu {

    private static final long serialVersionUID = -4927154910168926913L;
    private static final String MENU_BAR = "menuBar";
    private static final String KEY_FILTER_REMOVE = "filter.remove";
    /**
     * May be null, in which case every lookup goes through the selected table view, so the menu
     * follows tab changes.
     */
    private final transient @Nullable TableViewController controller;
    private final ViewerRootPane appPane;

    public RemoveFilterMenu(
        ViewerRootPane aRootPane,
        @Nullable TableViewController aController) {
        super(UIHelper.getUIString(MENU_BAR, KEY_FILTER_REMOVE, "text"));
        UIHelper.getOptUIString(MENU_BAR, KEY_FILTER_REMOVE, "icon")
        .map(IconRegistry.getInstance()::getIconForName).ifPresent(this::setIcon);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILTER_REMOVE, "mnemonic").ifPresent(this::setMnemonic);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILTER_REMOVE, "mnindex").ifPresent(this::setDisplayedMnemonicIndex);
        this.appPane = aRootPane;
        this.controller = aController;
    }

    /**
     * The fixed controller, if one was given, otherwise the one of the
     * currently selected table view.
     */
    public @Nullable TableViewController getController() {
        if (controller != null) {
            return controller;
        }
        TableView view = appPane.getSelectedTableView();
        return view != null ? view.getController() : null;
    }

    @Override
    public void setPopupMenuVisible(boolean aB) {
        // Items are cleared on every call, on hide as well as show, so the menu is empty while
        // closed.
        removeAll();
        TableViewController ctrl = getController();
        // With no controller or no condition, the popup still opens, but it is empty.
        if (ctrl == null) {
            super.setPopupMenuVisible(aB);
            return;
        }
        if (aB) {
            ICondition condition = ctrl.getCondition();
            if (condition == null) {
                super.setPopupMenuVisible(aB);
                return;
            }
            if (condition instanceof ConditionStacked cs) {
                for (ICondition subc : cs.getConditions()) {
                    String name = subc.toString();
                    String toolTip = subc.toString();
                    // Long labels are cut to 20 characters: for example, a 25-character condition
                    // becomes its first 17 characters plus "...". The full text stays in the
                    // tooltip.
                    if (name.length()>20) {
                        name = name.substring(0, 17) + "...";
                    }
                    SimpleAction a = new SimpleAction()
                        .setName(name)
                        .setToolTip(toolTip)
                        .consumeValueOnPerform(subc, this::removeSubCondition);
                    add(a);
                }
                // The separator is added only when there are sub-condition entries above the
                // remove-all action.
                if (cs.getConditionCount()>0) {
                    addSeparator();
                }
            }
            add(appPane.getAction("filterRemove"));
        }
        super.setPopupMenuVisible(aB);
    }

    private void removeSubCondition(ICondition aSubCondition) {
        // The controller and condition are looked up again at click time rather than captured, so
        // the removal applies to whatever filter is current then. If that is no longer a stacked
        // condition, nothing changes.
        TableViewController ctrl = getController();
        if (ctrl == null) {
            return;
        }
        ICondition cond = ctrl.getCondition();
        if (cond instanceof ConditionStacked cs) {
            cond = new ConditionBuilder(cs)
                .removeConditions(aSubCondition)
                .build();
            ctrl.setCondition(cond);
        }
    }
}
