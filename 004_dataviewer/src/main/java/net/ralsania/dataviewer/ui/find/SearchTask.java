package net.ralsania.dataviewer.ui.find;

/**
 * Kind of operation a find request asks for; the table processor only handles FIND and
 * FIND_INCREMENTAL and returns null for the replace tasks.
 */
public enum SearchTask {

    /**
     * Finds next appearance of the searched string starting at the current
     * cursor position.
     * <p>
     * May continue at the other end of the document if the "restart" feature
     * has been enabled and the start/end of the document has been reached.
     */
    FIND,

    /**
     * Finds next appearance while the user is typing the text.
     */
    FIND_INCREMENTAL,

    /**
     * Find next appearance and replaces it when a match is found.
     */
    REPLACE,

    /**
     * Find next appearance, replaces it when a match is found, find next if
     * needed.
     */
    REPLACE_FIND,

    /**
     * Replaces all occurrences of the specified search string within the
     * specified search context (selected text, whole document).
     */
    REPLACE_ALL;

}
