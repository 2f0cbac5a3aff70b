/*
 * Wrapper for one page of a list response: self, prev and next are read as strings, and
 * study_version is read as a StudyVersionSimple view.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface OsbPaginatedResponse extends ApiResource {
    default Optional<String> self() {
        return getString("self");
    }

    default Optional<String> prev() {
        return getString("prev");
    }

    default Optional<String> next() {
        return getString("next");
    }

    /**
     * The caller picks the element view, e.g. items(Study.class), because the same wrapper serves
     * any item type.
     */
    default <T extends ApiResource> List<T> items(final Class<T> type) {
        return getList("items", type);
    }

    default Optional<StudyVersionSimple> studyVersion() {
        return getObject("study_version", StudyVersionSimple.class);
    }
}
