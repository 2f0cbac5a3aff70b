package net.ralsania.dataviewer.ui.settings.pages;

/**
 * The ids of the "General" index heading and of related groups; the
 * class itself builds no page.
 */
public final class GeneralGroup {

    /** The id of the "General" index heading. */
    public static final String ID = "general"; //$NON-NLS-1$

    /** The id of the "Filters" group. */
    public static final String FILTERS_ID = "filters"; //$NON-NLS-1$

    /** The id of the "Validation" group. */
    public static final String VALIDATION_ID = "validation"; //$NON-NLS-1$

    /** The id of the "Connections" group. */
    public static final String CONNECTIONS_ID = "connections"; //$NON-NLS-1$

    /**
     * Constants only; the constructor is private so the class is never instantiated.
     */
    private GeneralGroup() {
    }
}
