package net.ralsania.dataviewer.ui.sql;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Completion for an SQL function. Filters on the function name, displays
 * as {@code name  —  description} and inserts the replacement text
 * (typically the name followed by a trailing {@code (}).
 */
public class SqlFunctionCompletion extends BasicCompletion {

    /**
     * This is kept separately from the replacement text because the replacement may carry a
     * trailing parenthesis that must not take part in prefix filtering.
     */
    private final String name;

    /**
     * Build a function entry.
     * @param   aProvider       owning provider.
     * @param   aName           display + filter text.
     * @param   aReplacement    inserted on accept (may include trailing
     *                          paren / operator).
     * @param   aShortDesc      one-line description shown to the right
     *                          of the name.
     * @param   aSummary        long-form HTML body for the popup's info panel.
     */
    public SqlFunctionCompletion(CompletionProvider aProvider, String aName, String aReplacement,
            String aShortDesc, String aSummary) {
        // The replacement becomes BasicCompletion's replacement text, which is what gets inserted
        // on accept.
        super(aProvider, aReplacement, aShortDesc, aSummary);
        name = aName;
    }

    /**
     * Filtering runs against the bare name, so typing "COU" still matches COUNT even though the
     * inserted text is "COUNT(".
     */
    @Override
    public String getInputText() {
        return name;
    }

    /**
     * Display form: {@code NAME  —  short-description}. Suppresses the
     * separator when there's no meaningful description.
     */
    @Override
    public String toString() {
        String shortDesc = getShortDescription();
        // A null or empty description drops the separator, so no dangling dash is shown.
        if (shortDesc != null && !shortDesc.isEmpty()) {
            return name + "  —  " + shortDesc;
        }
        return name;
    }
}
