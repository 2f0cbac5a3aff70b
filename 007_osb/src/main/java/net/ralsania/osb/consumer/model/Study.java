/*
 * Read-only view of a study: the identifier keys come back as Optional strings, and versions comes
 * back as a list of StudyVersion views.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface Study extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<String> id() {
        return getString("id");
    }

    default Optional<String> idPrefix() {
        return getString("id_prefix");
    }

    /**
     * number is read as a string, not as an int.
     */
    default Optional<String> number() {
        return getString("number");
    }

    default Optional<String> acronym() {
        return getString("acronym");
    }

    default List<StudyVersion> versions() {
        return getList("versions", StudyVersion.class);
    }
}
