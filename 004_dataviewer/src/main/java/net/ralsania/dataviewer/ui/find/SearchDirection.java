package net.ralsania.dataviewer.ui.find;

/**
 * Direction in which the find walks the searched component.
 */
public enum SearchDirection {

    /**
     * Indicates that the search should be performed downward.
     */
    FORWARD,

    /**
     * Indicates that the search should be performed upwards.
     */
    BACKWARD;

}
