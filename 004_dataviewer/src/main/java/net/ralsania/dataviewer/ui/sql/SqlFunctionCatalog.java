/*
 * Defines a fixed set of SQL function descriptions, grouped into five category lists, and turns
 * them into auto-complete entries. Each entry is an Entry record that holds a name, the text to
 * insert, a short description and an HTML summary. buildAll walks the lists in a fixed category
 * order and wraps every record in a SqlFunctionCompletion bound to the caller's provider. The
 * lists are immutable, so every call builds a new list of completions from the same data.
 */
package net.ralsania.dataviewer.ui.sql;

import java.util.ArrayList;
import java.util.List;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Hardcoded catalogue of SQL functions surfaced as auto-complete entries
 * (aggregates, string helpers, maths, date, conditional expressions).
 */
final class SqlFunctionCatalog {

    /**
     * One function plus a one-line description shown in the popup.
     * @param   name        canonical spelling the author types / sees.
     * @param   replacement text actually inserted, typically including
     *                      a trailing <code>(</code> so the cursor
     *                      lands ready for arguments.
     * @param   shortDesc   one-liner shown beside the name.
     * @param   summary     HTML popup body advertising arg shapes.
     */
    record Entry(String name, String replacement, String shortDesc, String summary) {
        /**
         * The shorter constructor builds the inserted text by adding an opening parenthesis to the
         * name, so "COUNT" inserts "COUNT(". Only entries that give their replacement explicitly
         * can insert anything else.
         */
        Entry(String aName, String aShortDesc, String aSummary) {
            this(aName, aName + "(", aShortDesc, aSummary);
        }
    }

    /**
     * Every aggregate uses the three-argument constructor, so each one inserts its name followed
     * by "(". COUNT's summary covers both the single-expression form and the COUNT(*) form.
     */
    static final List<Entry> AGGREGATES = List.of(
            new Entry("COUNT", "row count",
                    "<html><b>COUNT(expr)</b> — number of non-null values.<br/>"
                    + "<b>COUNT(*)</b> counts every row.</html>"),
            new Entry("SUM", "total",
                    "<html><b>SUM(expr)</b> — sum of non-null numeric values.</html>"),
            new Entry("AVG", "average",
                    "<html><b>AVG(expr)</b> — arithmetic mean of non-null values.</html>"),
            new Entry("MIN", "minimum",
                    "<html><b>MIN(expr)</b> — smallest non-null value.</html>"),
            new Entry("MAX", "maximum",
                    "<html><b>MAX(expr)</b> — largest non-null value.</html>")
    );

    /**
     * SUBSTRING and POSITION advertise keyword-style arguments (FROM, FOR, IN) in their summaries,
     * but accepting them still inserts only the name and "(".
     */
    @SuppressWarnings("HtmlUnknownTag")
    static final List<Entry> STRING_FUNCS = List.of(
            new Entry("UPPER", "uppercase",
                    "<html><b>UPPER(s)</b> — uppercase the argument.</html>"),
            new Entry("LOWER", "lowercase",
                    "<html><b>LOWER(s)</b> — lowercase the argument.</html>"),
            new Entry("LENGTH", "string length",
                    "<html><b>LENGTH(s)</b> — number of characters.</html>"),
            new Entry("CHAR_LENGTH", "string length (SQL-std)",
                    "<html><b>CHAR_LENGTH(s)</b> — SQL-standard length.</html>"),
            new Entry("SUBSTRING", "substring",
                    "<html><b>SUBSTRING(s FROM start FOR length)</b> — extract substring.</html>"),
            new Entry("TRIM", "trim whitespace",
                    "<html><b>TRIM(s)</b> — remove leading and trailing whitespace.</html>"),
            new Entry("POSITION", "find substring",
                    "<html><b>POSITION(sub IN s)</b> — first index of <code>sub</code> in <code>s</code>.</html>"),
            new Entry("CONCAT", "concatenate",
                    "<html><b>CONCAT(a, b, …)</b> — concatenate arguments.</html>"),
            new Entry("REPLACE", "replace substring",
                    "<html><b>REPLACE(s, from, to)</b> — replace all occurrences.</html>"),
            new Entry("LEFT", "leftmost characters",
                    "<html><b>LEFT(s, n)</b> — leftmost n characters.</html>"),
            new Entry("RIGHT", "rightmost characters",
                    "<html><b>RIGHT(s, n)</b> — rightmost n characters.</html>")
    );

    @SuppressWarnings("HtmlUnknownTag")
    static final List<Entry> NUMERIC_FUNCS = List.of(
            new Entry("ABS", "absolute value",
                    "<html><b>ABS(x)</b> — absolute value of <code>x</code>.</html>"),
            new Entry("CEIL", "round up",
                    "<html><b>CEIL(x)</b> — smallest integer ≥ <code>x</code>.</html>"),
            new Entry("FLOOR", "round down",
                    "<html><b>FLOOR(x)</b> — largest integer ≤ <code>x</code>.</html>"),
            new Entry("ROUND", "round",
                    "<html><b>ROUND(x, d)</b> — round <code>x</code> to <code>d</code> decimal places.</html>"),
            new Entry("MOD", "modulo",
                    "<html><b>MOD(a, b)</b> — remainder of <code>a / b</code>.</html>"),
            new Entry("POWER", "exponentiation",
                    "<html><b>POWER(b, e)</b> — <code>b</code> raised to the <code>e</code> power.</html>"),
            new Entry("SQRT", "square root",
                    "<html><b>SQRT(x)</b> — square root of <code>x</code>.</html>")
    );

    // The CURRENT_* entries take no parentheses, so they insert the bare name.
    static final List<Entry> DATE_FUNCS = List.of(
            new Entry("CURRENT_DATE", "CURRENT_DATE", "today",
                    "<html><b>CURRENT_DATE</b> — current date (no argument).</html>"),
            new Entry("CURRENT_TIME", "CURRENT_TIME", "now (time)",
                    "<html><b>CURRENT_TIME</b> — current time of day.</html>"),
            new Entry("CURRENT_TIMESTAMP", "CURRENT_TIMESTAMP", "now",
                    "<html><b>CURRENT_TIMESTAMP</b> — current date+time.</html>"),
            new Entry("EXTRACT", "extract field",
                    "<html><b>EXTRACT(field FROM date)</b> — pull YEAR / MONTH / DAY / etc.</html>")
    );

    /**
     * CASE is the only conditional with an explicit replacement, "CASE WHEN " with a trailing
     * space and no parenthesis. COALESCE, NULLIF and CAST insert "NAME(".
     */
    @SuppressWarnings("HtmlUnknownTag")
    static final List<Entry> CONDITIONAL_FUNCS = List.of(
            new Entry("CASE", "CASE WHEN ", "conditional",
                    "<html><b>CASE WHEN cond THEN x [WHEN …] [ELSE y] END</b> — "
                    + "conditional expression.</html>"),
            new Entry("COALESCE", "first non-null",
                    "<html><b>COALESCE(a, b, …)</b> — first non-null argument.</html>"),
            new Entry("NULLIF", "null-if-equal",
                    "<html><b>NULLIF(a, b)</b> — null when <code>a = b</code>, else <code>a</code>.</html>"),
            new Entry("CAST", "type cast",
                    "<html><b>CAST(expr AS type)</b> — convert <code>expr</code> to <code>type</code>.</html>")
    );

    /**
     * The private constructor blocks instantiation, so the catalogue is used only through its
     * static lists and buildAll.
     */
    private SqlFunctionCatalog() {}

    /**
     * Materialise every function entry as a
     * {@link SqlFunctionCompletion} bound to the given provider.
     */
    static List<Completion> buildAll(CompletionProvider aProvider) {
        // The list is sized up front from the five list sizes, currently 5 + 11 + 7 + 4 + 4 = 31
        // entries, so adding all of them never grows the backing array.
        List<Completion> out = new ArrayList<>(
                AGGREGATES.size() + STRING_FUNCS.size() + NUMERIC_FUNCS.size()
                        + DATE_FUNCS.size() + CONDITIONAL_FUNCS.size());
        // The order of these calls sets the order of the returned list, with aggregates first and
        // conditional expressions last. Reordering the calls reorders the completions handed to
        // the provider.
        addAll(out, aProvider, AGGREGATES);
        addAll(out, aProvider, STRING_FUNCS);
        addAll(out, aProvider, NUMERIC_FUNCS);
        addAll(out, aProvider, DATE_FUNCS);
        addAll(out, aProvider, CONDITIONAL_FUNCS);
        return out;
    }

    /**
     * Appends one completion per entry, in the list's own order, to the shared output list.
     */
    private static void addAll(List<Completion> aOut, CompletionProvider aProvider,
            List<Entry> aEntries) {
        for (Entry e : aEntries) {
            // The name becomes the completion's input text, which it matches typed prefixes
            // against. The replacement is what gets inserted on accept, so typing "cou" can match
            // COUNT and then insert "COUNT(".
            aOut.add(new SqlFunctionCompletion(aProvider, e.name(), e.replacement(),
                    e.shortDesc(), e.summary()));
        }
    }
}
