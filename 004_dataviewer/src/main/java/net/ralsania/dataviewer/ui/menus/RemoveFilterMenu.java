/*
 * Rebuilds the filter-removal submenu on every visibility change from the condition of a table
 * view controller. That controller is either the one given at construction or, when that is null,
 * the controller of the currently selected table view. For a stacked condition, each sub-condition
 * becomes an item that removes just that part, followed by a separator, and the root pane's
 * generic remove-filter action closes the list. Without a controller or a condition the menu stays
 * empty.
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
 * Special menu for removing individual filters.
 * <p>
 * When opened, the menu analyzes the conditions set on the attached document view. If this
 * condition is a stacked condition, it allows the removal of individual (sub-)conditions, other
 * than that the menu only offers a generic action for removing all conditions.
 */
public class RemoveFilterMenu extends RalsaniaMenu
{

    private static final long serialVersionUID = -4927154910168926913L;

    private static final String MENU_BAR = "menuBar";
    private static final String KEY_FILTER_REMOVE = "filter.remove";

    /**
     * Null means the menu follows whichever table view is selected in the root pane at the moment
     * it is opened or clicked.
     */
    private transient @Nullable TableViewController controller;
    private ViewerRootPane appPane;

    public RemoveFilterMenu(ViewerRootPane aRootPane, @Nullable TableViewController aController)
    {
        super(UIHelper.getUIString(MENU_BAR, KEY_FILTER_REMOVE, "text"));

        UIHelper.getOptUIString(MENU_BAR, KEY_FILTER_REMOVE, "icon") //
                .map(IconRegistry.getInstance()::getIconForName) //
                .ifPresent(this::setIcon);

        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILTER_REMOVE, "mnemonic") //
                .ifPresent(this::setMnemonic);

        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILTER_REMOVE, "mnindex") //
                .ifPresent(this::setDisplayedMnemonicIndex);

        this.appPane = aRootPane;
        this.controller = aController;
    }

    /**
     * Prefers the fixed controller; otherwise asks the root pane for the selected table view and
     * returns null when none is selected.
     */
    public @Nullable TableViewController getController()
    {
        if (this.controller != null)
        {
            return this.controller;
        }

        TableView view = this.appPane.getSelectedTableView();

        return (view != null) ? view.getController() : null;
    }

    @Override
    public void setPopupMenuVisible(boolean aB)
    {
        // remove all menu items
        removeAll();

        // Items are cleared even when the popup is being hidden, so an old list never carries over
        // to the next opening.
        TableViewController ctrl = getController();

        if (ctrl == null)
        {
            // delegate
            super.setPopupMenuVisible(aB);

            return;
        }

        if (aB)
        {
            ICondition condition = ctrl.getCondition();

            if (condition == null)
            {
                // delegate now
                super.setPopupMenuVisible(aB);

                return;
            }

            if (condition instanceof ConditionStacked)
            {
                ConditionStacked cs = (ConditionStacked) condition;

                for (ICondition subc : cs.getConditions())
                {
                    String name = subc.toString();
                    String toolTip = subc.toString();

                    // Labels longer than 20 characters are cut to 17 plus "...", keeping them at
                    // 20; the full text stays in the tooltip.
                    if (name.length() > 20)
                    {
                        name = name.substring(0, 17) + "...";
                    }

                    SimpleAction a = new SimpleAction() //
                            .setName(name) //
                            .setToolTip(toolTip) //
                            .consumeValueOnPerform(subc, this::removeSubCondition);

                    add(a);
                }

                // The separator is added only when at least one sub-condition item was listed.
                if (cs.getConditionCount() > 0)
                {
                    addSeparator();
                }
            }

            add(this.appPane.getAction("filterRemove"));
        }

        // delegate
        super.setPopupMenuVisible(aB);
    }

    /**
     * Reads the controller's condition at click time, not the one the menu was built from. It
     * rebuilds that condition without the chosen sub-condition and sets the result. If the
     * condition is no longer stacked, nothing changes.
     */
    private void removeSubCondition(ICondition aSubCondition)
    {
        TableViewController ctrl = getController();

        if (ctrl == null)
        {
            return;
        }

        ICondition cond = ctrl.getCondition();

        if (cond instanceof ConditionStacked)
        {
            ConditionStacked cs = (ConditionStacked) cond;

            cond = new ConditionBuilder(cs) //
                    .removeConditions(aSubCondition) //
                    .build();

            ctrl.setCondition(cond);
        }
    }
}
