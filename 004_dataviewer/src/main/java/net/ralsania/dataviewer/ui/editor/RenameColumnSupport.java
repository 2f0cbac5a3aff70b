package net.ralsania.dataviewer.ui.editor;

import java.util.Arrays;
import java.util.Objects;

import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for renaming a column inside filter conditions and sort orders so that entries that
 * referenced the old name keep targeting the same logical column.
 */
public final class RenameColumnSupport {

	private RenameColumnSupport() {
	}

	/**
	 * Replaces every column reference for {@code aOldName} with {@code aNewName} inside the given
	 * condition tree. Recurses into {@link ConditionStacked} children and unwraps
	 * {@link ConditionNegated}.
	 *
	 * @return the rewritten condition, or the original (same identity) if no references were
	 *         touched
	 */
	public static @Nullable ICondition renameColumn(@Nullable ICondition aCondition, String aOldName,
			String aNewName) {
		// Returning the argument itself when nothing changes lets callers detect a rename with a
		// reference comparison. Equal names are a no-op for the same reason.
		if (aCondition == null || aOldName == null || aNewName == null || aOldName.equals(aNewName)) {
			return aCondition;
		}
		if (aCondition instanceof ConditionSimple cs) {
			if (aOldName.equals(cs.getColumn())) {
				return cs.toBuilder().column(aNewName).build();
			}
			return cs;
		}
		if (aCondition instanceof ConditionIn ci) {
			if (aOldName.equals(ci.getColumn())) {
				return ci.toBuilder().column(aNewName).build();
			}
			return ci;
		}
		if (aCondition instanceof ConditionMissing cm) {
			if (aOldName.equals(cm.getColumn())) {
				return cm.toBuilder().column(aNewName).build();
			}
			return cm;
		}
		if (aCondition instanceof ConditionStacked cst) {
			ICondition[] src = cst.getConditions();
			ICondition[] dst = new ICondition[src.length];
			boolean changed = false;
			for (int i = 0; i < src.length; i++) {
				// A null child fails here, because renameColumn returns null only for null input.
				dst[i] = Objects.requireNonNull(renameColumn(src[i], aOldName, aNewName));
				// A child counts as changed only when a different instance came back.
				if (dst[i] != src[i]) {
					changed = true;
				}
			}
			// The stacked node is rebuilt only when at least one child changed, so an untouched
			// subtree keeps its identity.
			return changed ? cst.toBuilder().conditions(dst).build() : cst;
		}
		if (aCondition instanceof ConditionNegated cn) {
			ICondition inner = renameColumn(cn.getCondition(), aOldName, aNewName);
			// Null here only when the negated node has no inner condition. The node is then kept
			// as is.
			if (inner == null || inner == cn.getCondition()) {
				return cn;
			}
			return ConditionNegated.builder().condition(inner).build();
		}
		// Condition types without a column of their own pass through unchanged.
		return aCondition;
	}

	/**
	 * Replaces every occurrence of {@code aOldName} inside a sort spec's column refs with
	 * {@code aNewName}.
	 */
	public static @Nullable DataTableOrder renameColumn(@Nullable DataTableOrder aOrder, String aOldName,
			String aNewName) {
		if (aOrder == null || aOrder.getOrderCount() == 0 || aOldName == null
				|| aNewName == null || aOldName.equals(aNewName)) {
			return aOrder;
		}
		DataTableColumnOrder[] src = aOrder.getOrders();
		// Copy so the array from getOrders() is never written to. Unchanged entries are shared
		// with the original order.
		DataTableColumnOrder[] dst = Arrays.copyOf(src, src.length);
		boolean changed = false;
		for (int i = 0; i < dst.length; i++) {
			if (aOldName.equals(dst[i].getColumn())) {
				dst[i] = dst[i].toBuilder().column(aNewName).build();
				changed = true;
			}
		}
		return changed ? aOrder.toBuilder().orders(dst).build() : aOrder;
	}
}
