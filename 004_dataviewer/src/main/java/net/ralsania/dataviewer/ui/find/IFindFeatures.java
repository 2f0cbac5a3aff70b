package net.ralsania.dataviewer.ui.find;

/**
 * Interface describing the feature identifiers used throughout the find and
 * replace capabilities of the Swing Dataviewer.
 */
public interface IFindFeatures {

    /**
     * Identifies the feature matching the current text to search.
     */
    String FEATURE_SEARCH_TEXT = "searchText";

    /**
     * Identifies the feature matching the current text to replace with.
     */
    String FEATURE_REPLACE_TEXT = "replaceText";

    /**
     * Identifies the feature matching the current flag indicating if we have
     * to match "whole words" only.
     */
    String FEATURE_WHOLE_WORDS = "wholeWords";

    /**
     * Identifies the feature matching the current flag indicating if the search
     * should restart at the beginning when the end of the searched field is
     * reached.
     */
    String FEATURE_RESTART = "restart";

    /**
     * Identifies the feature matching the current flag indicating if the search
     * should be performed incremental, for example: "while typing".
     */
    String FEATURE_INCREMENTAL = "incremental";

    /**
     * Identifies the feature matching the current flag indicating if the search
     * should highlight all findings.
     */
    String FEATURE_HIGHLIGHT = "highlight";

    /**
     * Identifies the feature matching the current direction of the search.
     */
    String FEATURE_DIRECTION = "direction";

    /**
     * Identifies the feature matching the current search scope.
     */
    String FEATURE_SCOPE = "scope";

    /**
     * Identifies the feature matching the current setting of the
     * case-sensitive flag.
     */
    String FEATURE_CASE_SENSITIVE = "caseSensitive";

    /**
     * Identifies the feature matching the current setting of the
     * regular-expression formatted search.
     */
    String FEATURE_REG_EXP = "regExp";

}
