/*
 * Rebuilds a context menu of saved filters every time its popup is shown. It uses a fixed table
 * controller, or else the controller of the currently selected table view. Entries let the user
 * memorize the controller's current filter, apply a stored filter combined with the current one,
 * or delete a stored filter by name. The saved list lives in AppConfig, and each change stores a
 * new list back there.
 */
package net.ralsania.dataviewer.ui.menus;

import javax.swing.JOptionPane;

import net.ralsania.datatable.condition.ConditionActionSupport;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * Dynamically populated context menu showing all memorized filters
 * from application configuration. Also provides "Memorize Current Filter..."
 * to save the currently active filter.
 */
@SuppressWarnings("serial")
public class MemorizedFilterMenu extends RalsaniaMenu {

	private static final long serialVersionUID = 1L;

	private ViewerRootPane appPane;

	/**
	 * Null means the menu follows whichever table view is selected at the moment it is used.
	 */
	private transient @Nullable TableViewController controller;

	public MemorizedFilterMenu(final ViewerRootPane aRootPane, final @Nullable TableViewController aController) {
		super(UIHelper.getUIString("contextMenu", "memorizedFilters", "text"));
        UIHelper.getOptUIString("contextMenu", "memorizedFilters", "icon").map(IconRegistry.getInstance()::getIconForName)
                .ifPresent(this::setIcon);
		appPane = aRootPane;
		controller = aController;
	}

	private @Nullable TableViewController getController() {
		// Without a fixed controller, use the one of the currently selected view.
		if (controller != null) {
			return controller;
		}

		final TableView view = appPane.getSelectedTableView();
		return (view != null) ? view.getController() : null;
	}

	@Override
    public void setPopupMenuVisible(final boolean aB) {
    	// Entries are cleared on every call, hiding included, so each opening reflects the current
    	// configuration.
    	removeAll();

    	final TableViewController ctrl = getController();
    	// With no controller available, the popup is shown with no entries.
    	if (ctrl == null) {
    		super.setPopupMenuVisible(aB);
    		return;
    		}
    	if (aB) {

    		// "Memorize Current Filter..." at the top
    		final ICondition currentCondition = ctrl.getCondition();
    		// The memorize entry appears only when a real filter is active. A null condition or
    		// ConditionTrue.TRUE counts as no filter.
    		if (currentCondition != null && !ConditionTrue.TRUE.equals(currentCondition)) {
    			final SimpleAction memorize = new SimpleAction()
    					.setName("Memorize Current Filter...")
    					.setIconName("filter")
    					.setRunnable(() -> memorizeCurrentFilter(ctrl));
    			this.add(memorize);
    			this.addSeparator();
    		}

    		// Populate with memorized filter items
    		final MemorizedFilters mf = AppConfig.get().getMemorizedFilters();
    		// One apply entry per stored filter, with the condition's text as its tooltip.
    		mf.stream().forEach(filter -> {
    			final SimpleAction apply = new SimpleAction()
    					.setName(filter.getName())
    					.setToolTip(filter.getCondition().toString())
    					.consumeValueOnPerform(filter, this::applyMemorizedFilter);
    			this.add(apply);
    		});

    		// "Delete Memorized Filter" submenu at bottom
    		if (mf.stream().findAny().isPresent()) {
    			this.addSeparator();
    			final RalsaniaMenu deleteMenu = new RalsaniaMenu("Delete Memorized Filter");
    			mf.stream().forEach(filter -> {
    				final SimpleAction del = new SimpleAction()
    						.setName(filter.getName())
    						.consumeValueOnPerform(filter.getName(), this::deleteMemorizedFilter);
    				deleteMenu.add(del);
    			});
    			this.add(deleteMenu);
    		}
    	}

        super.setPopupMenuVisible(aB);
    }

    /**
     * The condition is read again because it may have changed since the menu was built. Without a
     * real filter, nothing is saved.
     */
    private void memorizeCurrentFilter(final TableViewController aCtrl) {
    	final ICondition cond = aCtrl.getCondition();
    	if (cond == null || ConditionTrue.TRUE.equals(cond)) {
    		return;
    	}

    // Existing filters, used to reject duplicate names.
    MemorizedFilters existing = AppConfig.get().getMemorizedFilters();

    String name = null;
    // The loop repeats until a usable name is entered or the dialog is cancelled.
    while (name == null) {
   name = JOptionPane.showInputDialog(
       aCtrl.getView(),
       "Enter a name for this filter:",
       "Memorize Filter",
       JOptionPane.PLAIN_MESSAGE);

   if (name == null) {
  return; // User cancelled
   }

   // Surrounding spaces are trimmed, and an empty name simply prompts again.
   name = name.trim();
   if (name.isEmpty()) {
    	name = null;
    	continue;
   }

   // A duplicate name shows a warning and re-prompts. For example, if "Europe" already exists,
   // entering " Europe " is trimmed and rejected.
   if (existing.containsName(name)) {
    	JOptionPane.showMessageDialog(
    	aCtrl.getView(),
    	"A filter with the name '" + name + "' already exists. Please choose a different name.",
    	"Name Already Exists",
    	JOptionPane.WARNING_MESSAGE);
    	name = null;
    	}
    	}
    	final MemorizedFilter newFilter = MemorizedFilter.builder()
    	.name(name)
    	.condition(cond)
    	.build();

    	// The collection returned by add is what gets stored in the configuration.
    	final MemorizedFilters updated = existing.add(newFilter);
    	AppConfig.get().setMemorizedFilters(updated);
    	}

    private void applyMemorizedFilter(final MemorizedFilter aFilter) {
    	final TableViewController ctrl = getController();
    	if (ctrl == null) {
    		return;
    	}

    	// Compose with the existing filter
    	final ConditionActionSupport cas = new ConditionActionSupport(ctrl.getTableMeta());
    	// The controller receives the result of composeWithExisting, not the bare memorized
    	// condition.
    	final ICondition composed = cas.composeWithExisting(aFilter.getCondition());
    	ctrl.setCondition(composed);
    }

    private void deleteMemorizedFilter(final String aName) {
    	final MemorizedFilters existing = AppConfig.get().getMemorizedFilters();
    	// The collection returned by remove, without the named filter, replaces the stored one.
    	AppConfig.get().setMemorizedFilters(existing.remove(aName));
    }
}
