package net.ralsania.dataviewer.ui.sql;

import javax.swing.Icon;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.jspecify.annotations.Nullable;

/**
 * Completion for a table or column name: filters on and inserts the name, and displays as
 * {@code name  —  label} when the label adds something.
 */
public class SqlIdentifierCompletion extends BasicCompletion {

    private final String label;

    /**
     * @param aProvider  owning provider
     * @param aName      inserted and filtered text
     * @param aLabel     human-readable label shown next to the name (may be empty)
     * @param aShortDesc one-line description
     * @param aSummary   HTML body of the info panel
     * @param aIcon      icon, or {@code null}
     */
    public SqlIdentifierCompletion(CompletionProvider aProvider, String aName, @Nullable String aLabel,
            String aShortDesc, String aSummary, @Nullable Icon aIcon) {
        super(aProvider, aName, aShortDesc, aSummary);
        // A null label is stored as empty, so toString never sees null.
        label = aLabel == null ? "" : aLabel;
        setIcon(aIcon);
    }

    @Override
    public String toString() {
        String name = getReplacementText();
        // The label appears only when it differs from the name ignoring case. ("orders", "Orders")
        // shows orders, and ("cust", "Customer") shows cust  —  Customer.
        return label.isEmpty() || label.equalsIgnoreCase(name) ? name : name + "  —  " + label;
    }

    /** Escapes {@code &}, {@code <}, {@code >} and {@code "} for HTML text. */
    public static String escapeHtml(@Nullable String aText) {
        if (aText == null) {
            return "";
        }
        // & is replaced first so the ampersands of the later entities are not escaped again.
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
