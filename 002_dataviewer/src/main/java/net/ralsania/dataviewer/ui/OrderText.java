package net.ralsania.dataviewer.ui;

import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link DataTableOrder order} as display text, so the display spellings never diverge.
 *
 * <p>Each column is marked {@code asc} or {@code desc}; a trailing "ignoring case" marks
 * case-insensitive ordering.</p>
 */
public final class OrderText {

    private OrderText() {
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * Renders a whole order; group-by columns set off in parentheses, the columns separated by
     * commas.
     *
     * @param aOrder the order, or null for none at all.
     *
     * @return the rendered text, or the empty text for a null or empty order.
     */
    public static String of(final @Nullable DataTableOrder aOrder) {
        if (aOrder == null) return "";
        final int cnt = aOrder.getOrderCount();
        final int byGroups = aOrder.getByGroupCount();
        final StringBuilder sb = new StringBuilder();
        // The opening parenthesis goes in only when group-by columns exist; a zero group count
        // renders a flat list.
        if (cnt > 0 && byGroups > 0) {
            sb.append('(');
        }
        for (int i = 0; i < cnt; i++) {
            if (i > 0) {
                // The group-by columns are the first byGroups entries, so the closing parenthesis
                // lands just before the first non-group column.
                if (byGroups == i) {
                    sb.append(')');
                }
                sb.append(", ");
            }
            sb.append(of(aOrder.getOrder(i)));
        }
        // When every column is a group-by column, no later entry closes the parenthesis, so it is
        // closed here; e.g. two of two gives "(a asc, b desc)".
        if (cnt > 0 && byGroups == cnt) {
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Renders a single column sort rule as <code>column asc</code> or <code>column desc</code>, with a
     * trailing <code> ignoring case</code> when the order is not case sensitive.
     */
    public static String of(final DataTableColumnOrder aOrder) {
        // The direction test is against ASCENDING only, so any other direction reads "desc".
        final String text = aOrder.getColumn()
                + (aOrder.getDirection() == OrderDirection.ASCENDING ? " asc" : " desc");
        return aOrder.isCaseSensitive() ? text : text + " ignoring case";
    }
}
