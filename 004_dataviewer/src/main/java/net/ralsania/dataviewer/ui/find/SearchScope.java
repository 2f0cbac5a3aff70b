package net.ralsania.dataviewer.ui.find;

/**
 * Which part of the table a find is limited to.
 */
public enum SearchScope {

    /**
     * Perform the search within the currently selected cells only.
     */
    SELECTION,

    /**
     * Perform the search within the entire table.
     */
    ALL;

}
