package net.ralsania.dataviewer.ui.menus;

import javax.swing.JOptionPane;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionActionSupport;
import net.ralsania.datatable.condition.ConditionPruner;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.condition.PruneResult;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.tableview.PruneReport;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * Menu that displays a list of memorized filters and allows saving the current filter.
 * <p>
 * On open, the menu dynamically builds its content:
 * <ul>
 * <li>Memorize Current Filter... — shown when the table has a non-trivial filter; asks for a name and stores the
 *     current condition in the config.</li>
 * <li>Saved filters — apply with one click. Leaves referring to columns absent from the active table are pruned at
 *     apply time; if no leaves survive the apply is rejected with a status-bar warning, and a partial apply shows a
 *     notification.</li>
 * <li>Delete Memorized Filter &gt; — submenu with one entry per saved filter.</li>
 * </ul>
 */
public class MemorizedFilterMenu extends RalsaniaMenu {

	private static final long serialVersionUID = 1L;

	private final transient @Nullable TableViewController controller;
	private final ViewerRootPane appPane;

	/**
	 * Creates a memorized filter menu for managing both saving and applying memorized filters. If the provided
	 * controller is {@code null}, it will use the currently selected table view.
	 *
	 * @param aRootPane
	 *            the application root pane
	 * @param aController
	 *            the table view controller, or {@code null} to use the currently selected view
	 */
	public MemorizedFilterMenu(final ViewerRootPane aRootPane, final @Nullable TableViewController aController) {
		super(UIHelper.getUIString("contextMenu", "memorizedFilters", "text"));
		UIHelper.getOptUIString("contextMenu", "memorizedFilters", "icon").map(IconRegistry.getInstance()::getIconForName).ifPresent(this::setIcon);
		appPane = aRootPane;
		controller = aController;
	}

	private @Nullable TableViewController getController() {
		if (controller != null) {
			return controller;
		}
		final TableView view = appPane.getSelectedTableView();
		return view != null ? view.getController() : null;
	}

	@Override
	public void setPopupMenuVisible(final boolean aB) {
		// Dynamically rebuild menu items when showing, so re-opens don't accumulate.
		removeAll();
		TableViewController ctrl = getController();
		if (ctrl == null) {
			super.setPopupMenuVisible(aB);
			return;
		}

		if (aB) {
			// Memorize current filter
			final ICondition currentCondition = ctrl.getCondition();
			// Null or the always-true condition counts as no filter, so there is nothing worth
			// memorizing.
			if (currentCondition != null && !ConditionTrue.TRUE.equals(currentCondition)) {
				final SimpleAction memorize = new SimpleAction().setName("Memorize Current Filter...").setIconName("filter").setRunnable(() -> memorizeCurrentFilter(ctrl));
				add(memorize);
				addSeparator();
			}

			// Apply memorized filters
			final MemorizedFilters mf = AppConfig.get().getMemorizedFilters();
			// Each apply entry captures its filter object now; a filter deleted or renamed later
			// keeps the captured one until the menu is rebuilt on the next opening.
			mf.stream().forEach(m -> {
				final SimpleAction apply = new SimpleAction().setName(m.getName()).setToolTip(m.getCondition().toString()).consumeValueOnPerform(m, this::applyMemorizedFilter);
				add(apply);
			});

			// Delete memorized filters
			if (mf.stream().findAny().isPresent()) {
				addSeparator();
				final RalsaniaMenu deleteMenu = new RalsaniaMenu("Delete Memorized Filter");
				mf.stream().forEach(m -> {
					// Deletion is by name, which relies on names being unique; the save dialog
					// enforces this.
					final SimpleAction del = new SimpleAction().setName(m.getName()).consumeValueOnPerform(m.getName(), this::deleteMemorizedFilter);
					deleteMenu.add(del);
				});
				add(deleteMenu);
			}
		}

		super.setPopupMenuVisible(aB);
	}

	private void memorizeCurrentFilter(final TableViewController aCtrl) {
		final ICondition cond = aCtrl.getCondition();
		// The condition is read again at run time, since it may have changed after the menu was
		// built.
		if (cond == null || ConditionTrue.TRUE.equals(cond)) {
			return;
		}

		final MemorizedFilters existing = AppConfig.get().getMemorizedFilters();
		String name = null;
		// Cancel returns without saving, while blank or duplicate names ask again, so the loop
		// ends only on a valid name or on cancel. The duplicate check uses the list read before
		// the loop, so a filter saved meanwhile elsewhere is not seen.
		while (name == null) {
			name = JOptionPane.showInputDialog(aCtrl.getView(), "Enter a name for this filter:", "Memorize Filter", JOptionPane.PLAIN_MESSAGE);
			if (name == null) {
				return;
			}
			name = name.trim();
			if (name.isEmpty()) {
				name = null;
				continue;
			}
			if (existing.containsName(name)) {
				JOptionPane.showMessageDialog(aCtrl.getView(), "A filter with the name '" + name + "' already exists. Please choose a different name.", "Name Already Exists", JOptionPane.WARNING_MESSAGE);
				name = null;
			}
		}

		final MemorizedFilter newFilter = MemorizedFilter.builder().name(name).condition(cond).build();
		AppConfig.get().updateMemorizedFilters(current -> current.add(newFilter));
	}

	private void applyMemorizedFilter(final MemorizedFilter aFilter) {
		// The controller is resolved again when the filter is applied, so with no fixed controller
		// it targets whichever view is selected at that moment.
		final TableViewController ctrl = getController();
		if (ctrl == null) {
			return;
		}
		final Composition c = composeForTable(aFilter.getCondition(), ctrl.getTableMeta());
		// When nothing survives pruning, the table's condition is left as it is and only a
		// status-bar warning is shown.
		if (!c.applies()) {
			appPane.setStatusText(NotificationSeverity.WARNING, doesNotApplyMessage(aFilter.getName(), c.pruned()));
			return;
		}
		ctrl.setCondition(c.composed());
		// A partial apply still sets the condition, then warns through a notification which lists
		// what was dropped.
		if (!c.pruned().complete()) {
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Memorized filter " + aFilter.getName() + " applied in part", appliedInPartMessage(aFilter.getName(), c.pruned()));
		}
	}

	/**
	 * Result of folding a memorized filter against a target table.
	 * <p>
	 * Pure: produced by {@link #composeForTable(ICondition, DataTableMeta)} so the apply-time decision is testable without
	 * a live {@link TableViewController}.
	 *
	 * @param composed
	 *            the composed condition; when no clause of the memorized filter survives on the target, the table's
	 *            existing condition.
	 * @param pruned
	 *            the {@link PruneResult} that drove the composition. {@link PruneResult#complete()} tells whether the
	 *            filter applied in full; {@link #applies()} on the record gates whether the apply proceeds.
	 * @see #composeForTable(ICondition, DataTableMeta)
	 */
	public record Composition(@Nullable ICondition composed, PruneResult pruned) {
		/**
		 * @return {@code true} when the memorized filter had at least one clause surviving on the target table.
		 */
		public boolean applies() {
			return pruned.kept() != null;
		}
	}

	/**
	 * Pure fold: prune the memorized condition against the target table and compose the survivors over the table's
	 * existing condition via {@link ConditionActionSupport#composeWithExisting}.
	 * <p>
	 * If every leaf is rejected (the memorized filter doesn't apply), the composed value is the table's existing
	 * condition — no change to the table's filter — and {@link Composition#applies()} returns {@code false} so callers
	 * can skip the apply path entirely.
	 *
	 * @param aMemorized
	 *            the memorized filter's condition.
	 * @param aTarget
	 *            the table to evaluate the memorized condition against.
	 *
	 * @return the composition; non-null.
	 */
	public static Composition composeForTable(final ICondition aMemorized, final DataTableMeta aTarget) {
		final PruneResult pruned = ConditionPruner.forTable(aTarget).prune(aMemorized);
		// With no leaf kept, the existing condition is passed through unchanged so the composed
		// value never loses the current filter.
		if (pruned.kept() == null) {
			return new Composition(aTarget.getCondition(), pruned);
		}
		final ConditionActionSupport cas = new ConditionActionSupport(aTarget);
		// The survivors are combined with the table's current condition, not put in its place.
		return new Composition(cas.composeWithExisting(pruned.kept()), pruned);
	}

	static String doesNotApplyMessage(final String aName, final PruneResult aPruned) {
		return "Memorized filter " + aName + " does not apply to this table: " + PruneReport.describe(aPruned);
	}

	static String appliedInPartMessage(final String aName, final PruneResult aPruned) {
		return "Dropped from " + aName + ": " + PruneReport.describe(aPruned);
	}

	private void deleteMemorizedFilter(final String aName) {
		AppConfig.get().updateMemorizedFilters(current -> current.remove(aName));
	}
}
