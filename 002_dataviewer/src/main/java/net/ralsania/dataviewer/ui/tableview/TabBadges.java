package net.ralsania.dataviewer.ui.tableview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.StackedIcon;

import org.jspecify.annotations.Nullable;

/**
 * The filter / sort marks a tab wears: a small filter badge bottom-right and a sort badge
 * bottom-left of the tab icon - inside the icon, so anything showing the icon shows them as well.
 * The badges are composed on demand.
 */
public final class TabBadges {

	public static final String FILTERED = "filtered";
	public static final String SORTED_ASC = "sorted-asc";
	public static final String SORTED_DESC = "sorted-desc";

	private TabBadges() {
		// utility class
	}

	/**
	 * The badge icon names a tab with the given filter and sort carries.
	 *
	 * @param aCondition the filter, may be null
	 * @param aOrder     the sort, may be null
	 * @return the badges, filter first
	 */
	public static List<String> badgeNames(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		final List<String> names = new ArrayList<>();
		// A filter counts only when it is a real condition, so the "all rows" marker gets no
		// badge.
		if (ConditionSupport.isRealCondition(aCondition)) {
			names.add(FILTERED);
		}
		if (aOrder != null && aOrder.getOrderCount() > 0) {
			// Only the first sort key decides the direction, so the badge shows only the main
			// sort.
			names.add(aOrder.getOrder(0).getDirection() == OrderDirection.DESCENDING ? SORTED_DESC : SORTED_ASC);
		}
		return names;
	}

	/**
	 * The given base icon with the right badges stacked on.
	 *
	 * @param aBase the unfiltered, unsorted tab icon
	 */
	public static Icon badged(Icon aBase, @Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		Icon ico = aBase;
		// The badge is half the icon height, with a floor of 6 pixels so it stays visible on small
		// icons.
		final int size = Math.max(6, UIHelper.getIconHeight() / 2);
		for (String name : badgeNames(aCondition, aOrder)) {
			final Icon badge = IconRegistry.getInstance().getIconForName(name, size);
			// Each badge wraps the previous icon. The filter badge is stacked first, so it ends up
			// innermost.
			ico = new Badge(ico, badge, name);
		}
		return ico;
	}

	/**
	 * One badge of a badged icon, tagged with its name for {@link TabBadges#badgesOf}.
	 */
	public static final class Badge extends StackedIcon {

		private final String name;

		Badge(Icon aBase, Icon aBadge, String aName) {
			// Filter badges sit bottom-right and both sort badges bottom-left, so a filter badge
			// and a sort badge never overlap.
			super(aBase, aBadge, FILTERED.equals(aName) ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT,
					VerticalAlignment.BOTTOM);
			name = aName;
		}

		/**
		 * @return the badge's name, e.g. "filtered"
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * The badges an icon carries.
	 *
	 * @param aIcon an icon, may be a stacked or arbitrary one
	 * @return the names of the stacked badges, in the order they were stacked on
	 */
	public static List<String> badgesOf(@Nullable Icon aIcon) {
		final List<String> names = new ArrayList<>();
		Icon ico = aIcon;
		// This walks down through every stacked layer, including stacks that are not badges, and
		// collects only the Badge layers.
		while (ico instanceof StackedIcon si) {
			if (si instanceof Badge b) {
				// Each name is inserted at the front because the walk runs outermost first, so the
				// list comes back in stacking order, matching badgeNames.
				names.add(0, b.getName());
			}
			ico = si.getBaseIcon();
		}
		return names;
	}

	/**
	 * The badged tab icon of the given tab.
	 *
	 * @param aView the tab
	 */
	public static Icon iconFor(TableView aView) {
		return badged(aView.getViewIcon(), aView.getController().getCondition(), aView.getEffectiveOrder());
	}
}
