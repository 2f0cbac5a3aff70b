package net.ralsania.dataviewer.ui.sql;

import javax.swing.Icon;

import net.ralsania.dataviewer.ui.IconRegistry;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Completion that surfaces a libSQL schema alias (a mounted
 * DataTableLibrary) inside the SQL console auto-complete popup. Lets the
 * author reach any of a library's tables via the qualified
 * {@code ALIAS.TABLE} form.
 *
 * <p>The displayed text is {@code ALIAS  —  RawName} so the author can
 * tell at a glance which library a given alias maps to;
 * {@link #getInputText()} returns just the alias so prefix-typed input
 * still narrows the popup correctly. Picking an entry replaces the
 * token with {@code ALIAS.} (note the trailing period so the next
 * keystrokes can drop into table-completion).</p>
 */
public class SqlSchemaCompletion extends BasicCompletion {

    /** Separator shown between alias and raw library name. */
    private static final String NAME_LABEL_SEP = "  —  ";

    private final String alias;
    private final String rawName;
    private final javax.swing.Icon icon;

    /**
     * Build an alias entry.
     *
     * @param   aProvider   owning provider.
     * @param   aAlias      libSQL-safe schema alias inserted on accept.
     * @param   aRawName    human-readable library name shown next to the
     *                      alias and used in the popup's info panel.
     */
    public SqlSchemaCompletion(CompletionProvider aProvider, String aAlias, String aRawName) {
        // Accepting inserts the alias followed by a period, so typing continues straight into the
        // table name; the summary is escaped because library names are free text.
        super(aProvider, aAlias + ".", "library", "<html><b>"
                + SqlIdentifierCompletion.escapeHtml(aAlias) + "</b>"
                + (aRawName == null || aRawName.isEmpty()
                    ? ""
                    : " — " + SqlIdentifierCompletion.escapeHtml(aRawName))
                + "</html>");
        alias = aAlias;
        // rawName is normalised to empty here so that toString can compare it without a null
        // check.
        rawName = aRawName == null ? "" : aRawName;
        // The icon is looked up once per completion rather than on every repaint.
        icon = IconRegistry.getInstance().getIconForName("library");
    }

    @Override
    public javax.swing.Icon getIcon() {
        return icon;
    }

    /**
     * Only the alias is used for prefix matching; the raw name shown in the label does not filter
     * the popup.
     */
    @Override
    public String getInputText() {
        return alias;
    }

    /**
     * Display form: {@code ALIAS  —  Name}. Falls back to just the alias
     * when the raw name equals it (ignoring case) or is empty so the popup
     * does not show redundant duplicates.
     */
    @Override
    public String toString() {
        // An equal raw name is suppressed, so "sales" next to alias SALES shows just SALES.
        if (rawName.isEmpty() || rawName.equalsIgnoreCase(alias)) {
            return alias;
        }
        return alias + NAME_LABEL_SEP + rawName;
    }
}
