package net.ralsania.dataviewer.ext;

/**
 * Well-known slot names of the application's menus. An extension adds actions to a slot
 * through the {@link ExtensionContext}.
 *
 * @see ExtensionContext#addAction(String,Action,Feature...)
 */
public final class ExtensionSlots {
    /**
     * Holds constants only; not to be instantiated.
     */
    private ExtensionSlots() {}

    /** Extension entries of the File menu's open-library group. */
    public static final String OPEN_LIBRARY = "file.openLibrary.extensions";

    /** Extension entries of the Tools menu. */
    public static final String TOOLS = "tools.extensions";

    /** AI entries of the Tools menu. */
    public static final String TOOLS_AI = "tools.ai";

    /** Extension entries of the Display menu's perspective group. */
    public static final String PERSPECTIVE = "display.perspective.extensions";
}
