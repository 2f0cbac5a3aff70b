/*
 * Turns the data table's condition tree and column sort list into text for the bodies of SQL WHERE
 * and ORDER BY clauses. renderWhereBody walks the condition tree recursively through
 * appendCondition, which dispatches on the concrete condition type and hands comparisons to
 * appendSimple, binary and appendLiteral. Column names pass through quoteIdentIfNeeded. Each
 * render call builds its own builder and notice list, so the renderer holds no state between
 * calls. Anything rendered only approximately, or replaced by an always-true predicate, adds a
 * notice, and any notice marks the result as not fully expressible.
 */
package net.ralsania.dataviewer.ui.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionFalse;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionRowIn;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Renders the bodies of WHERE and ORDER BY clauses as portable ANSI SQL: double-quoted
 * identifiers, single-quoted strings with {@code ''} escape, {@code IN (...)} for set tests.
 * Conditions that cannot be expressed are reported as notices in the result.
 */
public class SqlClauseRenderer {

    /**
     * Shared tail for notices; callers put the opening text and the raw, unquoted column name in
     * front, so a notice reads: Case-insensitive sort on "name" cannot be expressed in ANSI SQL.
     */
    private static final String MSG_NOT_EXPRESSIBLE_SUFFIX = "\" cannot be expressed in ANSI SQL.";
    /**
     * Always-true predicate used for empty groups and in place of conditions that cannot be
     * rendered, so the surrounding AND/OR text stays syntactically complete.
     */
    private static final String SQL_TRUE = "1 = 1";

    // -- result model ----------------------------------------------------------------------

    @Getter
    public static final class RenderResult {
        /**
         * Clause body without the WHERE or ORDER BY keyword; null means no clause is needed.
         */
        private final @Nullable String text;
        /**
         * True exactly when no notice was recorded while rendering.
         */
        private final boolean fullyExpressible;
        private final List<String> notices;

        RenderResult(@Nullable String aText, boolean aFull, List<String> aNotices) {
            text = aText;
            fullyExpressible = aFull;
            notices = aNotices;
        }
    }

    // -- public API ------------------------------------------------------------------------

    public RenderResult renderWhereBody(@Nullable ICondition aCondition) {
        // A missing or top-level always-true condition needs no WHERE clause, so the text is null
        // rather than "1 = 1"; a ConditionTrue nested inside a group still renders as SQL_TRUE.
        if (aCondition == null || (aCondition instanceof ConditionTrue)) {
            return new RenderResult(null, true, List.of());
        }
        List<String> notices = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The top-level call does not request parentheses, so a lone comparison or a one-child
        // group is written bare.
        appendCondition(sb, aCondition, notices, false);
        return new RenderResult(sb.toString(), notices.isEmpty(), notices);
    }

    public RenderResult renderOrderByBody(@Nullable DataTableOrder aOrder) {
        // When isRealOrder rejects the order no ORDER BY is needed; past this check aOrder is
        // treated as non-null.
        if (!DataTableOrder.isRealOrder(aOrder)) {
            return new RenderResult(null, true, List.of());
        }
        DataTableOrder order = Objects.requireNonNull(aOrder);
        List<String> notices = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        DataTableColumnOrder[] orders = order.getOrders();
        // Columns are joined with ", " in stored order, e.g. "unit price" descending then "id"
        // ascending gives "unit price" DESC, id ASC.
        for (int i = 0; i < orders.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            DataTableColumnOrder o = orders[i];
            sb.append(quoteIdentIfNeeded(o.getColumn()));
            // Every direction other than DESCENDING is written as an explicit ASC.
            sb.append(o.getDirection() == OrderDirection.DESCENDING ? " DESC" : " ASC");
            // The column is still sorted, but case-insensitivity is lost, so a notice marks the
            // result as approximate.
            if (!o.isCaseSensitive()) {
                notices.add("Case-insensitive sort on \"" + o.getColumn()
                    + MSG_NOT_EXPRESSIBLE_SUFFIX);
            }
        }
        return new RenderResult(sb.toString(), notices.isEmpty(), notices);
    }

    // -- condition rendering ---------------------------------------------------------------

    private void appendCondition(
        StringBuilder aOut,
        ICondition aCond,
        List<String> aNotices,
        boolean aWrapWithParens
    ) {
        // Dispatch is by instanceof in a fixed order; a type matched by no branch falls through to
        // the unknown-type notice at the end.
        if (aCond instanceof ConditionTrue) {
            aOut.append(SQL_TRUE);
            return;
        }
        if (aCond instanceof ConditionFalse) {
            aOut.append("1 = 0");
            return;
        }
        if (aCond instanceof ConditionStacked stacked) {
            ICondition[] children = stacked.getConditions();
            // An empty group renders as always true, whatever its operator or negation.
            if (children.length == 0) {
                aOut.append(SQL_TRUE);
                return;
            }
            if (stacked.isNegated()) {
                aOut.append("NOT ");
            }
            // Parentheses are needed when the caller asks, when NOT applies to the group, or when
            // several children are joined. Example: a negated AND of a = 1 and b = 2 gives NOT (a
            // = 1 AND b = 2).
            boolean parens = aWrapWithParens || stacked.isNegated() || children.length > 1;
            if (parens) {
                aOut.append("(");
            }
            // Any operator other than OR joins children with AND.
            String sep = stacked.getOperator() == ConcatOperator.OR ? " OR " : " AND ";
            for (int i = 0; i < children.length; i++) {
                if (i > 0) {
                    aOut.append(sep);
                }
                // Children always request parentheses, so a nested group keeps its own precedence
                // when AND and OR groups are mixed.
                appendCondition(aOut, children[i], aNotices, true);
            }
            if (parens) {
                aOut.append(")");
            }
            return;
        }
        if (aCond instanceof ConditionNegated neg) {
            // The inner condition does not request parentheses because NOT ( ... ) already
            // encloses it.
            aOut.append("NOT (");
            appendCondition(aOut, neg.getCondition(), aNotices, false);
            aOut.append(")");
            return;
        }
        if (aCond instanceof ConditionMissing miss) {
            aOut.append(quoteIdentIfNeeded(miss.getColumn()));
            // Missing-value tests map directly to SQL null checks.
            aOut.append(miss.isNegated() ? " IS NOT NULL" : " IS NULL");
            return;
        }
        if (aCond instanceof ConditionIn in) {
            aOut.append(quoteIdentIfNeeded(in.getColumn()));
            // Each value goes through appendLiteral, so missing values become NULL and column
            // references become identifiers inside the list.
            aOut.append(in.isNegated() ? " NOT IN (" : " IN (");
            IDataValue[] vals = in.getValues();
            for (int i = 0; i < vals.length; i++) {
                if (i > 0) {
                    aOut.append(", ");
                }
                appendLiteral(aOut, vals[i], aNotices);
            }
            aOut.append(")");
            return;
        }
        if (aCond instanceof ConditionSimple simple) {
            appendSimple(aOut, simple, aNotices);
            return;
        }
        // Row-index filters test no column, so the placeholder leaves rows unfiltered in SQL, and
        // the notice records the loss.
        if (aCond instanceof ConditionRowIn) {
            aNotices.add("Row-index filter (ConditionRowIn) cannot be expressed in SQL.");
            aOut.append(SQL_TRUE);
            return;
        }
        // Unknown types also become always true, with a notice naming the class.
        aNotices.add("Unknown condition type: " + aCond.getClass().getSimpleName());
        aOut.append(SQL_TRUE);
    }

    private void appendSimple(
        StringBuilder aOut,
        ConditionSimple aSimple,
        List<String> aNotices
    ) {
        // The quoted column is built once and reused; the notices below use the raw name instead.
        String col = quoteIdentIfNeeded(aSimple.getColumn());
        ConditionOperator op = aSimple.getOperator();
        IDataValue val = aSimple.getValue();

        switch (op) {
            // The six comparison operators share binary and differ only in the SQL operator text.
            case EQ -> binary(aOut, col, "=", val, aNotices);
            case NE -> binary(aOut, col, "<>", val, aNotices);
            case LT -> binary(aOut, col, "<", val, aNotices);
            case LE -> binary(aOut, col, "<=", val, aNotices);
            case GT -> binary(aOut, col, ">", val, aNotices);
            case GE -> binary(aOut, col, ">=", val, aNotices);
            case IN -> {
                // A single-value IN renders as col IN (value) with exactly one literal.
                aOut.append(col).append(" IN (");
                appendLiteral(aOut, val, aNotices);
                aOut.append(")");
            }
            case NOT_IN -> {
                aOut.append(col).append(" NOT IN (");
                appendLiteral(aOut, val, aNotices);
                aOut.append(")");
            }
            case CONTAINS -> {
                // Containment maps to LIKE with the value wrapped in percent signs, e.g. ab'c
                // gives LIKE '%ab''c%'. The notice records that the mapping does not convert back
                // cleanly.
                aNotices.add("CONTAINS on \"" + aSimple.getColumn()
                    + "\" is not bidirectionally expressible in ANSI SQL.");
                aOut.append(col).append(" LIKE ");
                appendLikePattern(aOut, val);
            }
            case NOT_CONTAINS -> {
                aNotices.add("NOT CONTAINS on \"" + aSimple.getColumn()
                    + "\" is not bidirectionally expressible in ANSI SQL.");
                aOut.append(col).append(" NOT LIKE ");
                appendLikePattern(aOut, val);
            }
            case CONTAINS_IC -> {
                aNotices.add("Case-insensitive CONTAINS on \"" + aSimple.getColumn()
                    + MSG_NOT_EXPRESSIBLE_SUFFIX);
                // Both sides are lowered, e.g. LOWER(col) LIKE LOWER('%abc%').
                aOut.append("LOWER(").append(col).append(") LIKE LOWER(");
                appendLikePattern(aOut, val);
                aOut.append(")");
            }
            case NOT_CONTAINS_IC -> {
                aNotices.add("Case-insensitive NOT CONTAINS on \"" + aSimple.getColumn()
                    + MSG_NOT_EXPRESSIBLE_SUFFIX);
                aOut.append("LOWER(").append(col).append(") NOT LIKE LOWER(");
                appendLikePattern(aOut, val);
                aOut.append(")");
            }
            case MATCHES, NOT_MATCHES -> {
                // Regex operators have no ANSI form, so they render as always true; the notice
                // names the operator constant.
                aNotices.add("Regex " + op + " on \"" + aSimple.getColumn()
                    + MSG_NOT_EXPRESSIBLE_SUFFIX);
                aOut.append(SQL_TRUE);
            }
        }
    }

    private void binary(
        StringBuilder aOut,
        String aLeftCol,
        String aSqlOp,
        IDataValue aVal,
        List<String> aNotices
    ) {
        // The operator is surrounded by single spaces, e.g. qty >= 10.
        aOut.append(aLeftCol).append(' ').append(aSqlOp).append(' ');
        appendLiteral(aOut, aVal, aNotices);
    }

    private void appendLikePattern(StringBuilder aOut, IDataValue aVal) {
        // Strings use their raw value and other types use getValueAsString; the result is escaped
        // and wrapped as '%text%'.
        String s = aVal instanceof DataValueString dvs ? dvs.getValue()
            : aVal.getValueAsString();
        aOut.append('\'').append("%").append(escapeSqlString(s)).append("%").append('\'');
    }

    /**
     * Render an {@link IDataValue} as a portable SQL literal.
     */
    private void appendLiteral(
        StringBuilder aOut,
        IDataValue aVal,
        List<String> aNotices
    ) {
        // A variable names another column, so it is written as an identifier rather than a quoted
        // string; the comparison is emitted but flagged.
        if (aVal instanceof DataValueVariable dvv) {
            aNotices.add("Column-to-column comparison with \"" + dvv.getValue()
                + "\" is not bidirectionally expressible.");
            aOut.append(quoteIdentIfNeeded(dvv.getValue()));
            return;
        }
        if (aVal instanceof DataValueMissing) {
            aOut.append("NULL");
            return;
        }
        if (aVal instanceof DataValueLong dvl) {
            // Appended as plain decimal digits with an optional minus sign.
            aOut.append(dvl.getLong());
            return;
        }
        if (aVal instanceof DataValueDouble dvd) {
            double d = dvd.getValue();
            // NaN has no SQL literal, so it becomes NULL.
            if (Double.isNaN(d)) {
                aOut.append("NULL");
                return;
            }
            // Uses Java's double formatting, e.g. 1.5 or 1.0E10.
            aOut.append(d);
            return;
        }
        if (aVal instanceof DataValueBoolean dvb) {
            aOut.append(dvb.getBoolean() ? "TRUE" : "FALSE");
            return;
        }
        if (aVal instanceof DataValueString dvs) {
            aOut.append('\'').append(escapeSqlString(dvs.getValue())).append('\'');
            return;
        }
        // Fallback: string form
        aOut.append('\'').append(escapeSqlString(aVal.getValueAsString())).append('\'');
    }

    private static String escapeSqlString(String aValue) {
        // Doubling single quotes is the only escaping, e.g. O'Brien becomes O''Brien; callers add
        // the surrounding quotes.
        return aValue.replace("'", "''");
    }

    /**
     * Quote a column identifier with ANSI double quotes if it isn't a simple identifier.
     */
    static String quoteIdentIfNeeded(@Nullable String aIdent) {
        // A null or empty name renders as the empty quoted identifier "" so the clause still has
        // an operand.
        if (aIdent == null || aIdent.isEmpty()) {
            return "\"\"";
        }
        // Simple names stay bare, e.g. order_id, while others are quoted, e.g. unit price becomes
        // "unit price".
        boolean simple = isSimpleIdentifier(aIdent);
        if (simple) {
            return aIdent;
        }
        // The capacity covers the two surrounding quotes when no quote inside the name needs
        // doubling.
        StringBuilder sb = new StringBuilder(aIdent.length() + 2);
        sb.append('"');
        for (int i = 0; i < aIdent.length(); i++) {
            char c = aIdent.charAt(i);
            // Embedded double quotes are doubled, so a"b becomes "a""b".
            if (c == '"') {
                sb.append('"').append('"');
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private static boolean isSimpleIdentifier(String aIdent) {
        // The name is non-empty here because quoteIdentIfNeeded checks first. Only an ASCII letter
        // or underscore may start it, so 2nd or a name starting with a non-ASCII letter is quoted.
        char first = aIdent.charAt(0);
        if (!((first >= 'A' && first <= 'Z')
            || (first >= 'a' && first <= 'z') || first == '_')) {
            return false;
        }
        // Later characters may also be ASCII digits; any other character forces quoting.
        for (int i = 1; i < aIdent.length(); i++) {
            char c = aIdent.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
